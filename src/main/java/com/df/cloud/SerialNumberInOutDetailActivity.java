/*
 * Collects serial numbers for the goods of one stock-in order (pageStatus 0) or stock-out order
 * (any other value) and submits them. The goods list arrives through the Intent. A scanned or
 * typed barcode, or a tap on a row, picks one goods row and opens SerialNumberDetailActivity with
 * request code 11. Its result writes the comma-joined serials back onto that row. mSelectGoods and
 * mSelectPosion are shared between the picking code and onActivityResult, so a result is only
 * meaningful after a launch that set them. goodsConfirm sends every collected serial in one
 * request, and when some are rejected it removes those serials from their rows so they can be
 * entered again.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SerialNumberGoodsAdapter;
import com.df.cloud.bean.SerialGoodsBean;
import com.df.cloud.bean.SerialGoodsReponseBean;
import com.df.cloud.bean.SerialNumberGoods;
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SerialNumberInOutDetailActivity extends BaseActivity implements OnClickListener{
	
	private ScanEditText et_barcode;
	private ListView lv_goods;
	private SerialNumberGoodsAdapter mAdapter;
	private Activity mContext;
	/**
	 * mOrderId is sent as StockIn_ID or StockOut_ID depending on pageStatus; mOrderno is only
	 * shown in the header.
	 */
	private String mOrderId = "", mOrderno = "";
	/**
	 * Replaced by the Intent list in onCreate and by the parsed server list in getOrderDetail.
	 * verify indexes this list while the row listeners index mAdapter.getList(), so both must hold
	 * the same rows in the same order.
	 */
	private List<SerialNumberGoods> mGoodsList = new ArrayList<SerialNumberGoods>();
	/**
	 * The row whose serials the detail screen edits, set by verify or by a row tap.
	 * onActivityResult writes into it without a null check.
	 */
	private SerialNumberGoods mSelectGoods;
	/**
	 * Index into mGoodsList, -1 when a scan matched nothing. Only verify sets it, so a row opened
	 * by tapping leaves the previous value for initSelectGoods.
	 */
	private int mSelectPosion;
	private String mBarCode;
	private ImageView iv_camera;
	/**
	 * Stays empty until the first non-empty barcode is accepted by either input path.
	 */
	private String mLastBarCode = "";
	private int sound_type;
	private TextView tv_OrderNO;
	private Button btn_save;

	/**
	 * 0 selects the stock-in requests and labels, anything else the stock-out ones. goodsConfirm
	 * sends it as OrderType pageStatus + 1, so 0 gives "1" and 1 gives "2".
	 */
	private int pageStatus;
	/**
	 * Filled by the picture click on a row just before getGoodspic reads them.
	 */
	private String picurl, picname, goods_name;
	//true 有未完成
	private boolean unFinish;
	/**
	 * Built on the first showMarkUpdateDialog call and reused afterwards, together with
	 * edt_new_mark.
	 */
	private Dialog markUpdateDialog;
	private ScanEditText edt_new_mark;

	// 重新登录后刷新单据明细
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 100) {
				getOrderDetail();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instock_detail);
		mContext = this;
		mOrderId = getIntent().getStringExtra("order_id");
		mOrderno = getIntent().getStringExtra("order_no");
		pageStatus = getIntent().getIntExtra("pageStatus", 0);
		// getParcelableArrayListExtra returns null when the extra is absent, which the check below
		// handles. initView runs after this line, so the adapter is built with this list.
		mGoodsList = getIntent().getParcelableArrayListExtra("SerialGoods");
		initView();
		initTitle();
		if(pageStatus == 0) {
			tv_OrderNO.setText("入库单号：" + mOrderno);
		}else {
			tv_OrderNO.setText("出库单号：" + mOrderno);
		}
		// With no rows there is nothing to submit, so the save button is hidden.
		if(mGoodsList != null && mGoodsList.size()>0){
			mAdapter.setList(mGoodsList);
		}else{
			CustomToast.showToast(mContext, "暂无数据");
			speak(2);
			btn_save.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reloads the order's goods from the server and keeps only rows whose bSN is "1", the same
	 * test verify and the row tap use to allow serial entry.
	 */
	private void getOrderDetail(){
		HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
		if(pageStatus == 0){
			requestMap.put("method", "wdgj.pda.stockin.detail");
			requestMap.put("StockIn_ID", mOrderId);
		}else{
			requestMap.put("method", "wdgj.pda.stockout.detail");
			requestMap.put("StockOut_ID", mOrderId);
		}
		RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				// optInt returns 0 when error_code is missing, so such a response takes the
				// success branch.
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				}else if(error_code == 0){
					String orders = response.optString("order_infos");
					// An empty order_infos leaves the current list and adapter untouched, with no
					// toast or sound.
					if(TextUtils.isEmpty(orders)){
						return;
					}
					speak(0);
					if(pageStatus == 0){
						tv_OrderNO.setText("入库单号：" + mOrderno);
					}else {
						tv_OrderNO.setText("出库单号：" + mOrderno);
					}
					// Non-serial rows are collected first and removed afterwards, because removing
					// inside the for-each would break the iteration. For example, bSN values
					// "1","0","1" leave two rows.
					mGoodsList = JSONArray.parseArray(orders, SerialNumberGoods.class);
					List<SerialNumberGoods> orderList = new ArrayList<SerialNumberGoods>();
					for(SerialNumberGoods item : mGoodsList){
						if(!"1".equals(item.getbSN())){
							orderList.add(item);
						}
					}
					if(orderList.size() > 0){
						mGoodsList.removeAll(orderList);
					}
					if(mGoodsList.size()>0){
						mAdapter.setList(mGoodsList);
					}else {
						btn_save.setVisibility(View.GONE);
						speak(2);
						CustomToast.showToast(mContext, "该入库单没有纳入序列号管理的货品！");
					}
				}else {
					String error_string = response.optString("error_info");
					CustomToast.showToast(mContext, error_string);
					speak(2);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				speak(2);
			}
		});
	}

	/**
	 * 初始化View
	 */
	private void initView(){
		et_barcode = findViewById(R.id.et_barcode);
		iv_camera = findViewById(R.id.iv_camera);
		btn_save = findViewById(R.id.btn_save);
		tv_OrderNO = findViewById(R.id.tv_OrderNO);
		lv_goods = findViewById(R.id.lv_goods);
		// Receives the Intent list, which may still be null here; onCreate replaces it through
		// setList only when the list is non-empty.
		mAdapter = new SerialNumberGoodsAdapter(mContext, mGoodsList,0);
		lv_goods.setAdapter(mAdapter);
		btn_save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// verifyNoneSerial returns the number of rows without any serial. If that equals
				// the row count (for example 3 of 3), nothing has been entered, so submitting is
				// refused.
				if(verifyNoneSerial() == mGoodsList.size()){
					CustomToast.showToast(mContext, "请先录入序列号");
					speak(2);
					return;
				}
				// unFinish was just refreshed by the verifyNoneSerial call above. Any row still
				// short of its quantity asks for confirmation before submitting.
				if(unFinish){
					showDialog();
					speak(2);
					return;
				}
				goodsConfirm();
			}
		});
		iv_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the scan listener, this path does not pass the text through
				// Util.getFiltrationBarcode before Util.barcodeIntercept.
				String text = et_barcode.getText().toString();
				Util.hideInput(mContext,et_barcode);
				mBarCode = Util.barcodeIntercept(text);
				if(TextUtils.isEmpty(mBarCode)){
					et_barcode.setText("");
					speak(2);
					return;
				}else{
					// mLastBarCode holds the previous scan. sound_type is 0 when they are equal
					// and 1 otherwise.
					if(TextUtils.isEmpty(mLastBarCode)){
						mLastBarCode = mBarCode;
						sound_type = 0;
					}else{
						if(mLastBarCode.equals(mBarCode)){
							sound_type = 0;
						}else{
							sound_type = 1;
							mLastBarCode = mBarCode;
						}
					}
				}
				verify();
			}
		});
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				String text = et_barcode.getText().toString();
				Util.hideInput(mContext, et_barcode);
				// The raw scanner text is filtered first, then cut by barcodeIntercept. An empty
				// result clears the field and stops without changing mLastBarCode.
				String scanText = Util.getFiltrationBarcode(text);
				mBarCode = Util.barcodeIntercept(scanText);
				if (TextUtils.isEmpty(mBarCode)) {
					et_barcode.setText("");
					speak(2);
					return false;
				} else {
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
				}
				verify();
				return false;
			}
		});
		lv_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows without serial support are rejected here too, because the list can still
				// hold them when it came straight from the Intent.
				mSelectGoods = mAdapter.getList().get(position);
				if(!"1".equals(mSelectGoods.getbSN())){
					CustomToast.showToast(mContext, "该货品不支持序列号！");
					speak(2);
					return;
				}
				Intent intent = new Intent(mContext, SerialNumberDetailActivity.class);
				intent.putExtra("serialGoods", mSelectGoods);
				intent.putExtra("pageStatus", pageStatus);
				// The cast needs mGoodsList to be an ArrayList at runtime, because Intent extras
				// only accept that type.
				intent.putParcelableArrayListExtra("serialGoodsList", (ArrayList<? extends Parcelable>) mGoodsList);
				startActivityForResult(intent, 11);
			}
		});
		mAdapter.setItemPicClick(new SerialNumberGoodsAdapter.ItemPicClick() {
			@Override
			public void setItemPicClick(int position) {
				SerialNumberGoods goods = mAdapter.getList().get(position);
				picname= goods.getPicname();
				picurl = goods.getPicurl();
				goods_name = goods.getGoodsName();
				getGoodspic();
			}
		});
		mAdapter.setItemGoodsMarkClick(new SerialNumberGoodsAdapter.ItemGoodsMarkClick() {
			@Override
			public void setGoodsMarkClick(int position) {
				SerialNumberGoods goods = mAdapter.getList().get(position);
				showMarkUpdateDialog(goods);
			}
		});
	}

	/**
	 * Matches mBarCode against the rows and opens the detail screen for the first match. The input
	 * is cleared first, so the field is ready for the next scan whatever the outcome.
	 */
	private void verify() {
		Util.hideInput(mContext, et_barcode);
		clear();
		if(TextUtils.isEmpty(mBarCode)){
			return;
		}else{
			mSelectPosion = -1;
			mSelectGoods = null;
			List<String> codeList ;
			for (int i = 0; i < mGoodsList.size(); i++) {
				// A null FzBarCode is stored as "" so split works. "".split(",") gives [""], which
				// never equals a non-empty barcode.
				if (null == mGoodsList.get(i).getFzBarCode()) {
					mGoodsList.get(i).setFzBarCode("");
				}
				codeList = Arrays.asList(mGoodsList.get(i).getFzBarCode().split(","));
				// The main barcode is compared case-insensitively, while alternate codes must
				// match exactly. For example, with FzBarCode "A1,B2" a scan of "B2" matches but
				// "b2" does not. The first matching row wins.
				if( mBarCode.equalsIgnoreCase(mGoodsList.get(i).getBarCode())||codeList.contains(mBarCode)){
					mSelectPosion = i;
					mSelectGoods = mGoodsList.get(i);
					break;
				}
			}
			if (mSelectGoods == null) {
				speak(2);
				CustomToast.showToast(mContext, "列表中不存在对应条码的货品");
				return;
			}
			if(!"1".equals(mSelectGoods.getbSN())){
				CustomToast.showToast(mContext, "该货品不支持序列号！");
				speak(2);
				return;
			}
			speak(0);
			Intent intent = new Intent(mContext, SerialNumberDetailActivity.class);
			intent.putExtra("serialGoods", mSelectGoods);
			intent.putExtra("pageStatus", pageStatus);
			intent.putParcelableArrayListExtra("serialGoodsList", (ArrayList<? extends Parcelable>) mGoodsList);
			startActivityForResult(intent, 11);
		}
	}

	/**
	 * The detail screen returns its serials as one comma-joined string. The count is the number of
	 * split parts, so "S1,S2,S3" gives 3 and an empty string gives 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(Activity.RESULT_OK == resultCode){
			if(requestCode == 11){
				String serialArray = data.getStringExtra("serialArray");
				mSelectGoods.setSerialArray(serialArray);
				mSelectGoods.setSerialScanCount(TextUtils.isEmpty(serialArray)? 0:(serialArray.split(",").length));
				// goodsCount is a string parsed as float, so "3" becomes 3.0 and equals a scan
				// count of 3. A value that is not numeric makes parseFloat throw.
				boolean isFinish = Float.parseFloat(mSelectGoods.getGoodsCount()) == mSelectGoods.getSerialScanCount();
				if (isFinish) {
					boolean allFinish = true;
					// Only when the edited row is complete are all rows checked, and the submit
					// prompt appears only when every row's count equals its quantity.
					for (SerialNumberGoods item : mGoodsList) {
						if(Float.parseFloat(item.getGoodsCount()) != item.getSerialScanCount()){
							allFinish = false;
							break;
						}
					}
					if (allFinish) {
						showFinishDialog();
					}
				}
				initSelectGoods();
			}
		}
	}
	
	private void initSelectGoods(){
		if(mAdapter != null){
			// Highlights and scrolls to mSelectPosion whether or not the finish dialog was shown.
			lv_goods.setSelection(mSelectPosion);
			lv_goods.smoothScrollToPosition(mSelectPosion);
			mAdapter.setSelectPosition(mSelectPosion);
		}
	}
	
	private void clear(){
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	/**
	 * Shown by the save button when some rows are incomplete; confirming submits anyway.
	 */
	private void showDialog(){
		Builder builder = new Builder(mContext);
		builder.setMessage("存在未登记货品，确认提交并退出？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goodsConfirm();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * Shown from onActivityResult once every row has exactly its quantity of serials.
	 */
	private void showFinishDialog(){
		Builder builder = new Builder(mContext);
		builder.setMessage("全部货品已登记序列号，确认提交并退出？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				goodsConfirm();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	private void initTitle() {
		TextView btnLeft = findViewById(R.id.top_btn_left);
		TextView title=findViewById(R.id.top_title);
		if(pageStatus == 0) {
			title.setText("序列号入库");
		}else{
			title.setText("序列号出库");
		}
		btnLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A synthetic key event has repeat count 0, so the title back button goes through
				// the same exit prompt as the hardware key.
				KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, down);
			}
		});
	}

	/**
	 * Turns every entered serial into one SerialGoodsBean carrying the row's goods id, spec id and
	 * mark. A row with "S1,S2" adds two beans, and rows without serials add none. The list is
	 * wrapped as {"goodlist":[...]} in the content field.
	 */
	private void goodsConfirm() {
		HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
		requestMap.put("method", "wdgj.pda.sninout.confirm");
		requestMap.put("OrderType", ""+(pageStatus + 1));
		requestMap.put("SearchType", "1");
		// The warehouse id comes from preferences, with 0 when none is stored.
		requestMap.put("WareHouse_ID",""+  PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		if(pageStatus == 0) {
			requestMap.put("StockIn_ID", mOrderId);
		}else{
			requestMap.put("StockOut_ID", mOrderId);
		}
		List<SerialGoodsBean> goodsBeans = new ArrayList<SerialGoodsBean>();
		for(SerialNumberGoods goods : mGoodsList){
			if(TextUtils.isEmpty(goods.getSerialArray())){
				continue;
			}
			String[] serialArr = goods.getSerialArray().split(",");
			for(String item : serialArr){
				SerialGoodsBean bean = new SerialGoodsBean(item,goods.getGoodsID(),goods.getSpecID(),goods.getMark());
				goodsBeans.add(bean);
			}
		}
		requestMap.put("content", "{\"goodlist\":" + JSONArray.toJSONString(goodsBeans) + "}");
		RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params , new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				int error_code = response.optInt("error_code");
				if(error_code == -2){
					LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
				}else if(error_code == 1){
					setResult(RESULT_OK);
					speak(0);
					int totalCount = 0;
					for (SerialNumberGoods item : mGoodsList) {
						totalCount += item.getSerialScanCount();
					}
					CustomToast.showToast(mContext, "本次成功出入库序列号" + totalCount + "条！");
					finish();
				}else if(error_code == 0){
					int totalSuccessCount = 0;
					int totalFailCount = 0;
					String result = response.optString("orders");
					if(!TextUtils.isEmpty(result)){
						List<SerialGoodsReponseBean> orderList = JSONArray.parseArray(result,SerialGoodsReponseBean.class);
						for(SerialGoodsReponseBean item : orderList){
							if(!item.getError_code().equals("0")){
								totalFailCount++;
								//移除提交失败的条码
								for(SerialNumberGoods goods : mGoodsList){
									// A rejected serial is removed only from rows whose goods id
									// and spec id both match. For example, "S1,S2,S3" with S2
									// rejected becomes "S1,S3" with a count of 2. Accepted serials
									// stay on their rows.
									if(!item.getGoods_id().equals(goods.getGoodsID()) || !item.getSpec_id().equals(goods.getSpecID())){
										continue;
									}
									List<String> serialAll = new ArrayList<String>(Arrays.asList(goods.getSerialArray().split(",")));
									// List.remove(Object) drops only the first entry equal to the
									// rejected id.
									serialAll.remove(item.getId());
									goods.setSerialArray(TextUtils.join(",", serialAll));
									goods.setSerialScanCount(serialAll.size());
								}
							}else{
								totalSuccessCount++;
							}
						}
						CustomToast.showToast(mContext,totalSuccessCount + "条序列号出入库成功，" + totalFailCount + "条序列号失败，请重新录入！");
					}
					speak(2);
				}else{
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
					speak(2);
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				speak(2);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				speak(2);
			}
		});
	}
	
	/**
	 * Uses the row's picurl directly when present (mode 2). Otherwise it fetches the picture by
	 * picname behind a progress dialog and, on success, passes error_info to showPicDialog with
	 * mode 1.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic(){
		if(!TextUtils.isEmpty(picurl)){
			showPicDialog(picurl, goods_name, 2);
		}else{
			final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...",
					true);
			HashMap<String, String> requestMap = HttpUtil.getBasicMap(mContext);
			requestMap.put("method", "wdgj.pda.picture.query");
			requestMap.put("picname", picname);
			// picflag is "2" for one particular stored login name and "1" for every other name.
			if (PreferenceUtils.getPrefString(mContext, "name", "")
					.equals("sampleuser01")){
				requestMap.put("picflag", "2");
			}else{
				requestMap.put("picflag", "1");
			}

			RequestParams params = HttpUtil.getMapToRequestParams(requestMap);
			RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params,new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Logger.json(response.toString());
					// The progress dialog is cancelled on every response path, but only while the
					// activity is alive, since touching a dialog of a destroyed activity fails.
					if (!isDestroyed ()&&dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					int error_code = response.optInt("error_code");
					if (error_code == -2) {
						LoginOutUtil.logout(mContext, mHandler, 200, dialog);
					}else if(error_code == 0){
						String error_string = response.optString("error_info");
						speak(0);
						showPicDialog(error_string,goods_name,1);
					}else {
						speak(2);
						String error_string = response.optString("error_info");
						CustomToast.showToast(mContext, error_string);
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					if (!isDestroyed ()&&dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					speak(2);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (!isDestroyed ()&&dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
					speak(2);
				}
			});
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// If any row holds serials (fewer zero-serial rows than rows), leaving would discard them,
		// so the user is asked first. Otherwise the screen closes at once. Both paths report
		// RESULT_OK.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(verifyNoneSerial() != mGoodsList.size()){
				showExitDialog();
			}else{
				setResult(RESULT_OK);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showExitDialog(){
		Builder builder = new Builder(mContext);
		builder.setMessage("返回将清除本次录入的所有数据，确认退出?");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setResult(RESULT_OK);
				finish();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog ad = builder.create();
		ad.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			default:
				break;
		}
	}

	/**
	 * Counts rows with no serials. It sets unFinish when any row has zero serials or a count
	 * different from its quantity. For example, quantity "2" with 1 scanned is unfinished, and
	 * quantity "0" with 0 scanned is both counted and unfinished. parseFloat throws on a
	 * goodsCount that is not numeric.
	 */
	private int verifyNoneSerial(){
		int count = 0;
		unFinish = false;
		for(SerialNumberGoods item : mGoodsList){
			if(item.getSerialScanCount() == 0){
				count++;
			}
			if(!(item.getSerialScanCount() != 0 && item.getSerialScanCount() == Float.parseFloat(item.getGoodsCount()))){
				unFinish = true;
			}
		}
		return count;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showMarkUpdateDialog(final SerialNumberGoods goods) {
        if (markUpdateDialog == null) {
            Builder builder = new Builder(this);
            View view = this.getLayoutInflater().inflate(
                    R.layout.dialog_update_mark, null);
            edt_new_mark = view.findViewById(R.id.edt_new_mark);
            // Cancel empties the input so the next opening starts blank unless the row already has
            // a mark.
            view.findViewById(R.id.tv_cancle).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
                	Util.hideInput(mContext,edt_new_mark);
					edt_new_mark.setText("");
					markUpdateDialog.cancel();
				}
			});
            view.findViewById(R.id.tv_sure).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The new mark is stored on the row and later sent with each of that row's
					// serials in goodsConfirm.
					String memo = edt_new_mark.getText().toString();
                    goods.setMark(memo);
                    mAdapter.notifyDataSetChanged();
                    Util.hideInput(mContext,edt_new_mark);
					markUpdateDialog.cancel();
				}
			});
            builder.setView(view);
            markUpdateDialog = builder.create();
        }
        if(!this.isDestroyed()){
            markUpdateDialog.show();
        }
        // An existing mark is prefilled. An empty one leaves whatever text the field already
        // holds.
        if(!TextUtils.isEmpty(goods.getMark())){
            edt_new_mark.setText(goods.getMark());
        }
        // Runs 300 ms after show() so the field is in the displayed dialog. It moves the cursor to
        // the end, takes focus and opens the keyboard.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (edt_new_mark != null) {
                    if(!TextUtils.isEmpty(edt_new_mark.getText().toString())){
                        edt_new_mark.setSelection(edt_new_mark.getText().toString().length());
                    }
                    edt_new_mark.setFocusable(true);
                    edt_new_mark.setFocusableInTouchMode(true);
                    edt_new_mark.requestFocus();
                    Util.showInput(edt_new_mark);
                }
            }
        }, 300);
    }
}

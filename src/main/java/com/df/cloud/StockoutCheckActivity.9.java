package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.adapter.PackageOperatorAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsPic;
import com.df.cloud.bean.Operater;
import com.df.cloud.bean.PicDataBean;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private List<TradeGoods> mGoodsList = new ArrayList<TradeGoods>();
	private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
	private ProgressDialog mPD_dialog;
	private Dialog blueTooth_dialog;
	private Dialog pickDialog;
	private boolean weightFlag = false;
	private boolean picGet;
	private String tradeid;
	private TextView tv_picker;
	private TextView tv_deliverier;
	private Activity mContext;
	private List<Operater> mOperator_Infos = new ArrayList<Operater>();
	
	private List<Operater> mDeliveriers = new ArrayList<Operater>();
	private List<Operater> mPickers = new ArrayList<Operater>();
	private PackageOperatorAdapter operaterAdapter;
	//对应打包员，或者拣货员，
	//0 --》 拣货员
	//1 -->打包员
	public int typeoperator;
	private ListView lv_operater;
	private String isChkGift;
	private AlertDialog.Builder builder;
	private View view;
	private EditText editGoodsWeight;
	private String mBarCode;
	private boolean limitManualInput;
	private int limitManualInputCount;
	
	private boolean goodsVerifyBySerial;
	private String tradeScanBarcode;
	private String warehouseid;
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions are offset by one: position 0 is skipped and only 1..size are used,
		// mapping to mGoodsList indexes 0..size-1.
		if(position > mGoodsList.size() || position < 1){
			return;
		}
		if(mGoodsList.size() > 0){
			if (limitManualInput) {	
				// With limitManualInput on, a row can only be edited when limitManualInputCount is
				// 0 or more and the row's goods count is above it; a count of -1 blocks every row.
				if(!(limitManualInputCount > -1 && mGoodsList.get(position -1).getGoods_count() > limitManualInputCount)){
					return;
				}
			}
			
			final TradeGoods goods = mGoodsList.get(position - 1);
			// Gift rows (bgit "1") cannot be edited when isChkGift is "0".
			if (!TextUtils.isEmpty(goods.getBgit()) && goods.getBgit().equals("1") && !TextUtils.isEmpty(isChkGift) && isChkGift.equals("0")) {
				return;
			}
			// Serial-numbered goods must be scanned when goodsVerifyBySerial is set, so typing a
			// quantity is refused with an error sound.
			if("1".equals(goods.getBsn())&&goodsVerifyBySerial){
				CustomToast.showToast(mContext, "序列号货品开启必须录入序列号，禁止手输数量！");
				speak(2);
				return;
			}
			TextView tv_num = (TextView) view.findViewById(R.id.et_goods_ChkNum);
			if (null != tv_num) {
				showDialog(position - 1, tv_num);
			}
		}
		
		
	}
	
	// 读取商品图片
	private void getPic() {
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.goodspic.list");
		List<GoodsPic> goodlist = new ArrayList<GoodsPic>();
		for (TradeGoods goods : mGoodsList) {
			goodlist.add(new GoodsPic(goods.getSpec_id(), goods.getGoods_id()));
		}
		params.put("content", "{\"goodlist\":" + JSONArray.toJSONString(goodlist) + "}");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
		
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);

					int errorCode = response.optInt("error_code");

					if (errorCode == 0) {
						String orders = response.optString("orders");
						// picGet is set on any error_code 0, even when "orders" is empty and no
						// picture was matched.
						picGet = true;

						if (!TextUtils.isEmpty(orders)) {
							List<PicDataBean> picDataBeans = JSONArray.parseArray(orders, PicDataBean.class);
							for (PicDataBean picDataBean : picDataBeans) {
								if (picDataBean.getPiclist() != null && picDataBean.getPiclist().size() > 0) {
									for (TradeGoods goods : mGoodsList) {
										// A picture is matched only when both goods_id and spec_id
										// agree, and only the first entry of its piclist is used.
										if (picDataBean.getGoods_id().equals(goods.getGoods_id())
												&& picDataBean.getSpec_id().equals(
												goods.getSpec_id())) {
											goods.setPicurl(picDataBean.getPiclist().get(0).getPicurl());
											goods.setPic(picDataBean.getPiclist().get(0).getPic());
										}
									}
								}
							}

							// The list is only redrawn, and errors only shown, when the
							// big_pic_show preference is on.
							if(PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false)) {
								mGoodsOutstockAdapter.notifyDataSetChanged();
							}
						}
					} else {
						if(PreferenceUtils.getPrefBoolean(mContext, "big_pic_show", false)) {
							CustomToast.showToast(mContext, response.optString("error_info"));
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					super.onFailure(statusCode, headers, responseString, throwable);
					picGet = false;
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					picGet = false;
				}
			});
	}
	
	/**
	 * 对话框
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public void showDialogs() {
		// The dialog and its ListView are built once and reused, while the adapter's names are
		// refreshed on every call.
		if (pickDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_commonlist, null);
			builder.setView(view);
			lv_operater = (ListView) view.findViewById(R.id.lv_operator);
			pickDialog = builder.create();
			lv_operater.setAdapter(operaterAdapter);
		}

		// tv_deliverier holds the picker name and tv_picker the packager name; the adapter and the
		// click handler below keep that pairing.
		operaterAdapter.setPickerName(tv_deliverier.getText().toString());
		operaterAdapter.setPackagerName(tv_picker.getText().toString());
		operaterAdapter.notifyDataSetChanged();

		// isDestroyed needs API 17, hence the TargetApi annotation.
		if(!this.isDestroyed()) {
			pickDialog.show();
		}

		// Setting the listener on every call replaces the earlier one, so typeoperator is read at
		// click time.
		lv_operater.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Operater item = operaterAdapter.getList().get(position);
				if (typeoperator == 0) {
					PreferenceUtils.setPrefString(mContext, "stock_out_picker", item.getName());
					tv_deliverier.setText(item.getName());
				} else if (typeoperator == 1) {
					PreferenceUtils.setPrefString(mContext, "stock_out_packager", item.getName());
					tv_picker.setText(item.getName());
				}

				pickDialog.cancel();
			}
		});

	}

	/**
	 * 获取操作人员列表
	 * 
	 * @param operater 用来作为区分到底是抓取打包员，还是拣货员
	 */
	private void getStaffList(final int operater) {
		// typeoperator is set before the request so that the dialog's click handler saves the
		// choice into the matching field.
		typeoperator = operater;
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.operater.list");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());
						int errorCode = response.optInt("error_code");

						// error_code -2 sends the user through logout instead of showing the list.
						if (errorCode == -2) {
							LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
						} else if (errorCode == 0) {
							if (null != mPD_dialog && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}

							mOperator_Infos.clear();
							String operaters = response.optString("operaters");
							if (!TextUtils.isEmpty(operaters)) {
								mOperator_Infos = JSONArray.parseArray(operaters, Operater.class);
							}

							// Each list starts with a "忽略" entry, so position 0 in the dialog is
							// never a real operator.
							mDeliveriers.add(new Operater("忽略", "0", "0"));
							mPickers.add(new Operater("忽略", "0", "0"));

							for (int i = 0; i < mOperator_Infos.size(); i++) {
								// The flags are compared with the exact string "True", so any
								// other casing leaves the operator out.
								if (mOperator_Infos.get(i).getIspicker().equals("True")) {
									mDeliveriers.add(new Operater(mOperator_Infos.get(i).getName(), "0", "0"));
								}
								if (mOperator_Infos.get(i).getIspackager().equals("True")) {
									mPickers.add(new Operater(mOperator_Infos.get(i).getName(), "0", "0"));
								}
							}

							// For 0 the adapter's current list is refreshed in place; for 1 it is
							// pointed at mPickers.
							if(operater == 0){
								operaterAdapter.notifyDataSetChanged();
							}else{
								operaterAdapter.setList(mPickers);
							}
							showDialogs();
						} else {
							if (null != mPD_dialog && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
							String errorinfo = response.optString("error_info");
							CustomToast.showToast(mContext, errorinfo);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						if (null != mPD_dialog) {
							mPD_dialog.cancel();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if (null != mPD_dialog) {
							mPD_dialog.cancel();
						}
					}
				});
	}
	
	/**
	 * 冻结订单
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void freezingOrder() {
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.com.freeze.order");
		params.put("Trade_ID", tradeid);
		params.put("OperationType", "1");
		params.put("Content", "PDA检测到退款冻结订单");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());

						// The progress dialog is closed before the result is handled, and only
						// while the activity is still alive.
						if (!isDestroyed() && null != mPD_dialog && mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}

						int errorCode = response.optInt("error_code");
						String errorinfo = response.optString("error_info");
						if (errorCode == -2) {
							// Session Id错误
							LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
						} else if (errorCode == 0) {
							CustomToast.showToast(mContext, "订单冻结成功");

							speak(0);
						} else {
							speak(2);

							// A rejected freeze clears the screen state and plays the error sound.
							clear();

							CustomToast.showToast(mContext, errorinfo);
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

	/**
	 * Holder for one goods line with its gift flag, record id and batch list.
	 */
	class Goods {
		private String goodsid;
		private String specid;
		private String bgift;
		private String recID;
		private List<GoodsBatch> batchlist;

		public Goods(String goodsid, String specid, String bgift, String recID, List<GoodsBatch> batchlist) {
			super();
			this.goodsid = goodsid;
			this.specid = specid;
			this.batchlist = batchlist;
			this.bgift = bgift;
			this.recID = recID;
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

		public String getBgift() {
			return bgift;
		}

		public void setBgift(String bgift) {
			this.bgift = bgift;
		}

		public List<GoodsBatch> getBatchlist() {
			return batchlist;
		}

		public void setBatchlist(List<GoodsBatch> batchlist) {
			this.batchlist = batchlist;
		}

		public String getRecID() {
			return recID;
		}

		public void setRecID(String recID) {
			this.recID = recID;
		}
	}
	/**
	 * Holder pairing a goods and spec id with one serial number.
	 */
	class SerialGoods {
		private String goodsid;
		private String specid;
		private String sn;

		public SerialGoods(String goodsid, String specid, String sn) {
			super();
			this.goodsid = goodsid;
			this.specid = specid;
			this.sn = sn;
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

		public String getSn() {
			return sn;
		}

		public void setSn(String sn) {
			this.sn = sn;
		}
	}

	/**
	 * 写日志
	 */
	private void getWriteLog(String info) {
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.writelog");
		params.put("OrderType", "订单");
		params.put("Trade_ID", tradeid);
		// The text is always logged with "，手动确认继续" appended; a success response is ignored and a
		// failure only plays the error sound.
		params.put("Content", info + "，手动确认继续");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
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
	 * 对指定用户，去掉条码末尾的“-1-1-”
	 */
	private void JDLogsitcNoSplitAsUserName() {
		String username = PreferenceUtils.getPrefString(mContext, "name", "");
		if(TextUtils.isEmpty(mBarCode)) {
			return;
		}

		// Only the trailing "-1-1-" is removed and only for two account names, compared ignoring
		// case, e.g. "ABC-1-1-" becomes "ABC".
		if (mBarCode.endsWith("-1-1-") && (username.equalsIgnoreCase("sample_user_a") || username
				.equalsIgnoreCase("sample_user_b"))) {
			int index = mBarCode.lastIndexOf("-1-1-");
			mBarCode = mBarCode.substring(0, index);
		}
	}

	/**
	 * 判断有批次信息的商品数量是否 大于 总数量
	 */
	private boolean judgeBatchCountIsMore(TradeGoods good) {
		double total = 0;
		for (BatchinfoBean bean : good.getBatchinfoList()) {
			total = total + bean.getBatchCount();
		}
		// The check is strictly greater: batches of 2 and 3 against a count of 5 give false and
		// against 4 give true; an empty batch list gives 0 and so false.
		if (total > good.getGoods_count()) {
			return true;
		}
		return false;
	}

	/**
	 * 获取仓库id
	 */
	private String getWarehouseId() {
		if (TextUtils.isEmpty(warehouseid)) {
			// When no warehouse id is set, the stored preference is used, falling back to "0".
			return PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"";
		}
		return warehouseid;
	}

	private void save() {
		// After the bulk save each row is saved again once tradeScanBarcode is set on it, so the
		// stored rows carry the scanned barcode.
		DataSupport.saveAll(mGoodsList);

		for (int i = 0; i < mGoodsList.size(); i++) {
			TradeGoods tradeGoods = mGoodsList.get(i);
			tradeGoods.setTrade_scan_barcode(tradeScanBarcode);
			tradeGoods.save();
		}
	}
	
	/**
	 * Holder for one batch number and its quantity for a goods and spec id.
	 */
	class GoodsBatch {
		private String goodsid;
		private String specid;
		private String batchno;
		private double goodscount;

		public GoodsBatch(String goodsid, String specid, String batchno, double goodscount) {
			super();
			this.goodsid = goodsid;
			this.specid = specid;
			this.batchno = batchno;
			this.goodscount = goodscount;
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

		public String getBatchno() {
			return batchno;
		}

		public void setBatchno(String batchno) {
			this.batchno = batchno;
		}

		public double getGoodscount() {
			return goodscount;
		}

		public void setGoodscount(double goodscount) {
			this.goodscount = goodscount;
		}

	}

	/**
	 * 蓝牙广播接受器
	 */
	private class MyBroadcast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast, including a disconnect, closes the Bluetooth dialog and calls
			// clear() before the action is checked.
			if (blueTooth_dialog != null && blueTooth_dialog.isShowing()) {
				blueTooth_dialog.cancel();
			}

			clear();

			String action = intent.getAction();
			if (action.equals(BluetoothUtil.BLUETOOTH_DISCONNECT)) {
				CustomToast.showToast(mContext, "蓝牙连接失败");
				BluetoothUtil.getInstance().clear();
			} else {
				// weightFlag is cleared on the first reply, so only one broadcast is read as a
				// weight per request.
				if (weightFlag) {// 接受读取重量数据
					weightFlag = false;

					String bluetooth = intent.getStringExtra("bluetooth_msg");
					if (TextUtils.isEmpty(bluetooth)) {
						CustomToast.showToast(mContext, "没有接收到数据");

						speak(2);
					} else {
						if (!Util.isNumeric(bluetooth)) {
							CustomToast.showToast(mContext,
									String.format(getResources().getString(
											R.string.blooth_data_error), bluetooth));

							speak(2);
						} else {
							// 重量为0时只提示，不自动确认
							if (NumberUtil.parseDouble(bluetooth) == 0){
								// A zero reading is rejected here, before any unit or sign is
								// stripped, so the scale reading is only accepted once it is
								// non-zero.
								CustomToast.showToast(mContext,
										"重量为0，请确认是否已将货品放到电子秤上!");

								speak(2);
							}else{

								if(bluetooth.replace("\\s", "").contains("kg")){
									bluetooth = bluetooth.substring(0,bluetooth.lastIndexOf("kg"));
								}

								if(bluetooth.contains("+")){
									bluetooth = bluetooth.replace("+","");
									bluetooth = bluetooth.trim();
								}

								// The reading is scaled by 1000 and formatted to two decimals,
								// e.g. "1.25" becomes 1250 and then "1250.00" before
								// Util.removeZero.
								Float valueF = Float.valueOf(bluetooth)*1000f;

								String value = new DecimalFormat("##0.00").format(valueF);
								if (!TextUtils.isEmpty(bluetooth) && valueF > 0 ) {
									CustomToast.showToast(mContext, "数据获取成功");
									editGoodsWeight.setText(Util.removeZero(value));
									// A weight reading goes straight on to confirm the outbound
									// check, but only when GoodsCountCHK passes.
									if (GoodsCountCHK()) {
										StockOutCHKConfirm();
									}

								}
							}


						}
					}
				}
			}
		}
	}
}

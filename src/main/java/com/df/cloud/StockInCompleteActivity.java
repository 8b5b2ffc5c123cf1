/*
 * Runs a two-stage scanning screen for stock-in of finished production. The first scan looks up a
 * production order and stores its first entry in mGoods. Later scans check goods barcodes against
 * that entry and raise the checked quantity shown in tv_goods_ChkNum. status_tag selects the
 * stage: getOrderInfo or an accepted insufficient-picking dialog moves it to goods, and Reset
 * moves it back. Non-batch goods add a server-returned conversion amount per scan, while batch
 * goods add one to an unlocked batch or open a chosen one. Confirm posts the count, location and
 * counted batches, and a warning dialog guards counts above the order quantity.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.adapter.HwAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.CompleteGoods;
import com.df.cloud.bean.PositionInfo;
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

/**
 * 完工入库
 */
public class StockInCompleteActivity extends BaseActivity implements
		OnClickListener {
	private Activity mContext;
	private SpinerPopWindow mSpinerPopWindow;
	private HwAdapter hwAdapter;
	private HwAdapter positionAdapter;
	private TextView top_btn_right;
	/**
	 * mLastBarCode holds the previous scan, and nothing in this class clears it. Every later scan
	 * is therefore compared against the one before it.
	 */
	private String mBarCode, mLastBarCode = "";
	private ScanEditText et_barcode;
	private ImageView iv_camera;
	private Button btn_confirm;
	private TextView tv_OrderNO, tv_goods_name, tv_goods_spec, tv_goods_unit,
			tv_production_no, tv_production_principal, tv_stockin_position,
			tv_position_update,
			tv_goods_num, tv_goods_ChkNum, tv_check_pic;
	private ProgressDialog mPD_dialog;
	/**
	 * 0 means the next scan is sent as a production order number; 1 means it is checked as a goods
	 * barcode against mGoods. setToGoodsStatus sets 1 and Reset sets 0.
	 */
	public int status_tag = 0;
	/**
	 * tradeNo holds the loaded order's produce id and is sent as ID on confirm. picname and picurl
	 * feed getGoodspic, and goods_name titles the picture dialog.
	 */
	private String tradeNo, picname, goods_name, picurl;

	/**
	 * Null until an order loads. Both load paths replace it with the first list entry, and every
	 * goods step reads and changes this one object.
	 */
	private CompleteGoods mGoods;
	private LinearLayout ll_order_panel,ll_batch;
	private RecyclerView rl_batch;
	private BaseQuickAdapter adapter;
	/**
	 * Quantity added per non-batch scan. It comes back as a string from the conversion call and
	 * starts at "1". With a returned "12", one scan moves
	 * the checked count from 0 to 12.
	 */
	private String convertCode = "1";// 换算值

	/**
	 * Runs after LoginOutUtil signs in again. 100 repeats the order lookup, 99 repeats the
	 * goods check and 98 repeats the batch-list fetch. Any other code does nothing here.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case 100:
					getOrderInfo();
					break;
				case 99:
					verify();
					break;
				case 98:
					getGoodsInfo();
					break;

				default:
					break;
			}
		}
	};
	private LinearLayout ll_hpcx_barcode_panel;
	private ScanEditText et_hw_barcode;
	private Dialog thisDialog;
	private ListView lv_hw;
	/**
	 * Replaced in initSelectGoods by parsing mGoods' position JSON. Typed or scanned location
	 * names are matched against it before any server check, and the location popup lists it.
	 */
	private List<PositionInfo> pList = new ArrayList<PositionInfo>();
	private Dialog hwDialog;
	/**
	 * False until the user accepts an over-count in showWarningDialog. After that, counts above
	 * the order quantity are applied without asking again until Reset clears it.
	 */
	private boolean allowMoreCount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stockin_complete);
		mContext = this;
		// Read once at creation. In precise mode an unknown location name is checked on the
		// server, the recommended location becomes the default, and confirm refuses an empty
		// location.
		preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open",
				false);
		InitTitle();
		InitView();
		Util.setModuleUseNum("完工入库");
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
		tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
		tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
		tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);
		tv_production_no = (TextView) findViewById(R.id.tv_production_no);
		tv_production_principal = (TextView) findViewById(R.id.tv_production_principal);
		tv_stockin_position = (TextView) findViewById(R.id.tv_stockin_position);
		tv_position_update = (TextView) findViewById(R.id.tv_position_update);
		tv_goods_num = (TextView) findViewById(R.id.tv_goods_num);
		tv_goods_ChkNum = (TextView) findViewById(R.id.tv_goods_ChkNum);
		ll_order_panel = (LinearLayout) findViewById(R.id.ll_order_panel);
		ll_batch = (LinearLayout) findViewById(R.id.ll_batch);
		rl_batch = (RecyclerView) findViewById(R.id.rl_batch);
		tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);

		et_barcode.setHint("请扫描生产单号/货品条码");

		iv_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mBarCode = et_barcode.getText().toString();
				// sound_type is 0 when this barcode is the first or equals the previous scan, and 1
				// otherwise. It picks the success sound passed to speak.
				if (TextUtils.isEmpty(mLastBarCode)) {// 之前的条码为空，则为第一次扫描
					mLastBarCode = mBarCode;
					sound_type=0;
				} else {
					if (mLastBarCode.equals(mBarCode)) {// 与上次扫描的条码相同
						sound_type=0;
					} else {
						sound_type=1;
						mLastBarCode = mBarCode;
					}
				}
				if (!TextUtils.isEmpty(mBarCode)) {
					if (status_tag == 0) {
						// In the order stage the raw text is sent unchanged as the order number.
						getOrderInfo();
					} else if (status_tag == 1) {
						// The camera path applies only barcodeIntercept, while the scan listener
						// first applies getFiltrationBarcode too. If nothing is left after
						// interception, the scan is rejected with sound 2 before any lookup.
						mBarCode = Util.barcodeIntercept(mBarCode);
						if (TextUtils.isEmpty(mBarCode)) {
							et_barcode.setText("");
							speak(2);
							return;
						}
						verify();
					}
				}
			}
		});

		et_barcode.setOnScanListener(new OnScanListener() {

			@Override
			public boolean onScan() {
				// Same last-barcode and sound bookkeeping as the camera click, so both entry
				// points pick the success sound the same way.
				mBarCode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)) {// 之前的条码为空，则为第一次扫描
					mLastBarCode = mBarCode;
					sound_type=0;
				} else {
					if (mLastBarCode.equals(mBarCode)) {// 与上次扫描的条码相同
						sound_type=0;
					} else {
						sound_type=1;
						mLastBarCode = mBarCode;
					}
				}
				if (!TextUtils.isEmpty(mBarCode)) {
					if (status_tag == 0) {
						getOrderInfo();
					} else if (status_tag == 1) {
						mBarCode= Util.getFiltrationBarcode(mBarCode);
						mBarCode = Util.barcodeIntercept(mBarCode);
						if (TextUtils.isEmpty(mBarCode)) {
							et_barcode.setText("");
							speak(2);
							return false;
						}
						verify();
					}
				}
				return false;
			}

		});

		btn_confirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String count = tv_goods_ChkNum.getText().toString();
				// An empty or zero checked count stops confirm before any request is made.
				if (TextUtils.isEmpty(count) || Double.valueOf(count) == 0) {
					CustomToast.showToast(mContext, "验货量不能为空或0");
					return;
				}
				// true sends OperationType 1. If the server replies that picking is insufficient
				// and the user accepts, the request is sent again with false.
				StockOutCHKConfirm(true);
			}
		});

		tv_goods_ChkNum.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// For batch goods, the quantity dialog needs at least one scanned batch and one
				// unlocked batch. The dialog puts the difference between the typed total and the
				// locked counts into the open batch.
				if (mGoods.getbBatch() == 1) {
					if (mGoods.getInBatchlist().size() == 0) {
						CustomToast.showToast(mContext, "批次货品，请先扫描条码确认批次！");
						speak(2);
						return;
					}
					boolean lockFlag = true;
					// lockFlag stays true only when every scanned batch is locked.
					for (BatchinfoBean batch : mGoods.getInBatchlist()) {
						if (!batch.isBatchLocking()) {
							lockFlag=false;
							break;
						}
					}
					if (lockFlag) {
						CustomToast.showToast(mContext, "批次货品，请先打开某个批次的锁！");
						speak(2);
						return;
					}
				}
				showDialog(tv_goods_ChkNum);
			}
		});

		tv_position_update.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showUpdatePosition();
			}
		});

	}

	private void initBatchAdapter(){
		// The adapter is given mGoods' in-batch list. Code that adds to or changes that list calls
		// notifyDataSetChanged afterwards to redraw the rows.
		adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch, mGoods.getInBatchlist()) {

			@Override
			protected void convert(BaseViewHolder helper, BatchinfoBean item) {
				helper.setText(R.id.tv_batch_no,"( "+item.getBatchNo()+" ) x "+ Util.removeZero(item.getBatchCount() + ""));
				helper.setText(R.id.tv_batch_no,item.getBatchNo()+"x"+ Util.removeZero(item.getBatchCount() + ""));

				if (item.isBatchLocking()) {
					helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
				} else {
					helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
				}
				TextView tv_batch_tag = helper.getView(R.id.tv_batch_tag);
				// Only the row at adapter position 0 shows the tag view; every other row keeps its
				// space but hides it.
				if(helper.getAdapterPosition() == 0){
					tv_batch_tag.setVisibility(View.VISIBLE);
				}else{
					tv_batch_tag.setVisibility(View.INVISIBLE);
				}

				helper.setOnClickListener(R.id.iv_batch_lock, new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping a locked batch locks every batch and then unlocks this one, so
						// exactly one batch is open afterwards. Tapping an open batch only locks
						// it, which can leave every batch locked.
						if (item.isBatchLocking()) {
							for (BatchinfoBean bi : mGoods.getInBatchlist()) {
								bi.setBatchLocking(true);
							}
							item.setBatchLocking(false);
							notifyDataSetChanged();
						} else {
							item.setBatchLocking(true);
							// Only this row's icon is changed, so the list is not refreshed on
							// this path.
							helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
						}
					}
				});
			}
		};

	}

	/**
	 * The chosen stock-in location name, sent as positionsname on confirm. Empty means none is
	 * chosen, which lets initSelectGoods fill in a default.
	 */
	private String positon = "";
	private boolean preciseFlag;// 精确收货
	/**
	 * Set by each goods or order scan: 0 when the code is the first or repeats the previous one, 1
	 * otherwise. Later success sounds play it.
	 */
	private int sound_type;

	private void showUpdatePosition() {
		// The dialog is built once and reused. Its cancel, sure and pull-down views send clicks to
		// this activity's onClick.
		if (hwDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater
					.inflate(R.layout.dialog_update_position, null);
			ll_hpcx_barcode_panel = (LinearLayout) layout
					.findViewById(R.id.ll_hpcx_barcode_panel);
			et_hw_barcode = (ScanEditText) layout.findViewById(R.id.et_barcode);
			layout.findViewById(R.id.tv_cancle).setOnClickListener(this);
			layout.findViewById(R.id.tv_sure).setOnClickListener(this);
			layout.findViewById(R.id.iv_pull_down).setOnClickListener(this);
			et_hw_barcode.setOnScanListener(new OnScanListener() {

				@Override
				public boolean onScan() {
					String positionName = et_hw_barcode.getText().toString();
					if (!TextUtils.isEmpty(positionName)) {
						// A name already in pList is accepted locally: the dialog closes and the
						// location label updates without a request.
						if (pList != null && pList.size() > 0) {
							for (PositionInfo position : pList) {
								if (position.getPosition_name().equals(positionName)) {
									hwDialog.cancel();
									et_hw_barcode.setText("");
									positon = positionName;
									tv_stockin_position.setText("入库货位：" + positon);
									return false;
								}
							}
						}
						// Only precise mode sends an unknown name on to the server check and the
						// bind step. Otherwise the name is refused with sound 2.
						if (preciseFlag) {
							getGoodsPosition(positionName);
						} else {
							CustomToast.showToast(mContext, "该货位不包含该货品");
							speak(2);
						}
					}
					return false;
				}

			});
			builder.setView(layout);
			hwDialog = builder.create();
		}

		hwDialog.show();
	}

	private void showSpinWindow() {

		// A new popup is made on every call. hwAdapter is created once with type 2 and then given
		// the current pList, so a list replaced by initSelectGoods is shown.
		mSpinerPopWindow = new SpinerPopWindow(mContext);
		mSpinerPopWindow.setOnItemListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The tapped index points into pList, the same list the adapter was given just
				// below.
				positon = pList.get(position).getPosition_name();
				mSpinerPopWindow.dismiss();
				hwAdapter.setPosition(positon);
				tv_stockin_position.setText("入库货位：" + positon);
				hwDialog.cancel();
			}
		});
		if (hwAdapter == null) {
			hwAdapter = new HwAdapter(mContext, pList);
			hwAdapter.setType(2);
		}
		hwAdapter.setList(pList);
		mSpinerPopWindow.setAdapter(hwAdapter);
		// The popup takes the width of the location dialog's barcode panel and drops below it, so
		// that dialog's layout must already be inflated.
		mSpinerPopWindow.setWidth(ll_hpcx_barcode_panel.getWidth());
		mSpinerPopWindow.showAsDropDown(ll_hpcx_barcode_panel);
	}

	/**
	 * Asks the server's location list call about this name for the current warehouse. error_code 0
	 * goes on to bindGoodsPosition; any other reply or a failure clears the input and plays sound
	 * 2.
	 */
	private void getGoodsPosition(final String positionName) {
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.position.list");
		params.put(
				"WareHouse_ID",
				PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		params.put("PostionName", positionName);

		final RequestParams rp = HttpUtil.getMapToRequestParams(params);

		String baseUrl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient
				.post(baseUrl, rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());

						Util.hideInput(mContext, et_hw_barcode);

						int error_code = response.optInt("error_code");
						if (error_code == 0) {
							et_hw_barcode.setText("");
							bindGoodsPosition(positionName);
						} else {
							speak(2);

							String error_info = response
									.optString("error_info");
							CustomToast.showToast(mContext, error_info);
							et_hw_barcode.setText("");
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						et_hw_barcode.setText("");
						speak(2);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						et_hw_barcode.setText("");
						speak(2);
					}
				});

	}

	/**
	 * Binds mGoods' barcode value to the named location. On success the name becomes positon, the
	 * label updates and the dialog closes; on a failure reply the dialog stays open with its input
	 * cleared.
	 */
	private void bindGoodsPosition(final String positionName) {
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.position.update");
		params.put(
				"WareHouse_ID",
				PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		params.put("PostionName", positionName);
		params.put("BarCode", mGoods.getBarcode());
		params.put("OperationType", null);

		final RequestParams rp = HttpUtil.getMapToRequestParams(params);

		String baseUrl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient
				.post(baseUrl, rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());

						Util.hideInput(mContext, et_hw_barcode);

						int error_code = response.optInt("error_code");
						if (error_code == 0) {
							positon = positionName;
							tv_stockin_position.setText("入库货位：" + positon);
							hwDialog.cancel();
							speak(sound_type);
							CustomToast.showToast(mContext, "绑定成功！");
						} else {
							et_hw_barcode.setText("");
							speak(2);

							String error_info = response
									.optString("error_info");
							CustomToast.showToast(mContext, error_info);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						et_hw_barcode.setText("");
						speak(2);
						CustomToast.showToast(mContext, "绑定失败");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						et_hw_barcode.setText("");
						speak(2);
						CustomToast.showToast(mContext, "绑定失败");
					}
				});

	}

	/**
	 * Empties the scan field and gives it focus so the next scan lands there.
	 */
	private void clear() {
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	/**
	 * Moves to the goods stage; later scans are run through verify instead of the order lookup.
	 */
	private void setToGoodsStatus() {
		status_tag = 1;
		et_barcode.setHint("请扫描产品条码");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Callbacks that arrive after destruction find null here, so their null checks skip
		// cancelling the progress dialog.
		mPD_dialog = null;
	}

	/**
	 * The isDestroyed checks below need API 17, which is why the method is marked for that level.
	 * error_code -2 signs in again and retries through handler code 100. 0 loads the order, 1 asks
	 * whether to go on despite insufficient picking, and any other code shows the server's
	 * message.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {
		// The field is cleared before the request, while mBarCode still holds the order number
		// that is sent.
		et_barcode.setText("");
		mPD_dialog = DialogUtil.showProgressDialog(mContext,
				R.string.dialog_loading, true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.process.list");
		params.put("TradeNO", mBarCode);
		params.put(
				"WareHouse_ID",
				PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

		final RequestParams rp = HttpUtil.getMapToRequestParams(params);

		String baseUrl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient
				.post(baseUrl, rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Util.hideInput(mContext, et_barcode);

						if (!isDestroyed() && mPD_dialog != null
								&& mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}

						Logger.json(response.toString());

						int error_code = response.optInt("error_code");
						if (error_code == -2) {
							LoginOutUtil.logout(mContext, mHandler, 100,
									mPD_dialog);
						} else if (error_code == 0) {
							clear();
							List<CompleteGoods> mGoodsList = JSONArray
									.parseArray(response.optString("list"),
											CompleteGoods.class);
							if (mGoodsList != null && mGoodsList.size() > 0) {
								ll_order_panel.setVisibility(View.VISIBLE);
								setToGoodsStatus();

								// Only the first entry is used, even if the list holds several.
								mGoods = mGoodsList.get(0);
								tv_OrderNO.setText("生产单号："
										+ mGoods.getProduceid());
								tradeNo = mGoods.getProduceid();
								btn_confirm.setVisibility(View.VISIBLE);

								if(mGoods.getbBatch()==1){//批次货品
									ll_batch.setVisibility(View.VISIBLE);

									// The layout manager and a new adapter are set on each
									// batch-order load, so the list shows the new mGoods' in-batch
									// list rather than the previous order's.
									LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
									rl_batch.setLayoutManager(linearLayoutManager);
									initBatchAdapter();
									rl_batch.setAdapter(adapter);
								}else{
									ll_batch.setVisibility(View.GONE);
								}

								initSelectGoods();

								speak(sound_type);
							} else {
								String error_info = response
										.optString("error_info");
								if (!TextUtils.isEmpty(error_info)) {
									CustomToast.showToast(mContext, error_info);
								}
								btn_confirm.setVisibility(View.GONE);
								speak(2);
							}
						} else if (error_code == 1) {// 领料不足
							List<CompleteGoods> mGoodsList = JSONArray
									.parseArray(response.optString("list"),
											CompleteGoods.class);
							// The parsed list is kept for the dialog. If the user accepts, the
							// dialog loads it the same way the success branch above does.
							showInsufficientPickingDialog(mGoodsList);
						} else {
							speak(2);
							btn_confirm.setVisibility(View.GONE);

							clear();

							String error_info = response
									.optString("error_info");
							CustomToast.showToast(mContext, error_info);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						if (!isDestroyed() && mPD_dialog != null
								&& mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}
						speak(2);
						btn_confirm.setVisibility(View.GONE);
						et_barcode.setText("");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (!isDestroyed() && mPD_dialog != null
								&& mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}
						speak(2);
						btn_confirm.setVisibility(View.GONE);
						et_barcode.setText("");
					}
				});
	}

	/**
	 * Shared by the add and minus handlers of the latest quantity dialog. Numbers are truncated to
	 * int, so a field holding 2.7 becomes 2, and add then shows 3.
	 */
	private int count = 0;

	private void showDialog(final TextView ed) {
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_count);
		// Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the EditText in this
		// custom AlertDialog content.
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		// 点击确定按钮事件
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);

		TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
		TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
		String tempCount = ed.getText().toString().trim();
		final EditText et_count = ((EditText) window.findViewById(R.id.et_count));
		et_count.setText(tempCount);
		if (TextUtils.isEmpty(tempCount) || "0".equals(tempCount)) {
			count = 0;
		} else {
			// The cast truncates, so a current count of 5.5 starts the counter at 5.
			count = (int) Double.parseDouble(tempCount);
		}
		et_count.setSelection(et_count.length());
		tv_add.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String typed = et_count.getText().toString().trim();
				// Text that is not numeric leaves count at its previous value, so add continues
				// from there.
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
				// Minus stops at 0 and never produces a negative count.
				if (count <= 0) {
					return;
				}
				count--;
				et_count.setText(count + "");
				et_count.setSelection(et_count.length());
			}
		});
		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = et_count.getText().toString().trim();
				if (!TextUtils.isEmpty(text) && Util.isNumeric(text)) {
					// Going above the order quantity without prior approval hands the text and
					// this field to showWarningDialog. Either way the input dialog closes after
					// this check.
					if (Double.parseDouble(text) > Double.parseDouble(mGoods.getGoodscount())&&!allowMoreCount) {
						showWarningDialog(text, et_count);
					} else {
						if(mGoods.getbBatch()==1){
							// With several batches, locked batches keep their counts and the open
							// batch takes the rest. For example, a total of 10 with locked counts
							// 3 and 4 sets the open batch to 3. If several batches are open, the
							// last one found is used.
							if(mGoods.getInBatchlist().size()>1){
								double lockedCount = 0;
								BatchinfoBean openBatch = null;
								for (BatchinfoBean batch : mGoods.getInBatchlist()) {
									if(!batch.isBatchLocking()){
										openBatch=batch;
									}else{
										lockedCount = Util.doubleAdd(lockedCount,batch.getBatchCount());
									}
								}
								// For example, entering 5 while locked batches sum to 7 is
								// refused, and the dialog stays open.
								if(lockedCount>Double.parseDouble(text)){//锁定的批次数量之和大于手工输入的数量
									CustomToast.showToast(mContext,"手动输入数量不能小于锁定批次的数量之和！");
									speak(2);
									return;
								}else{
									openBatch.setBatchCount(Util.sub(Double.parseDouble(text), lockedCount));
								}
							}
							// A single batch simply takes the whole entered value.
							if(mGoods.getInBatchlist().size()==1){
								mGoods.getInBatchlist().get(0).setBatchCount(Double.valueOf(text));
							}

							adapter.notifyDataSetChanged();
						}
						tv_goods_ChkNum.setText(Util.removeZero(Double.parseDouble(text) + ""));
					}
					Util.hideInput(mContext, et_count);
					dlg.cancel();
				} else {
					CustomToast.showToast(mContext, "请输入数量");
					speak(2);
				}
			}
		});
		((Button) window.findViewById(R.id.btn_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Util.hideInput(mContext, et_count);
						dlg.cancel();
					}
				});

	}

	/**
	 * mBarCode must exactly match one entry of mGoods' comma-separated barcode value. With
	 * "A1,A2", A2 is accepted but A or a1 is refused. Batch goods then add one unit locally; other
	 * goods ask the server for a conversion amount.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void verify() {
		Util.hideInput(mContext, et_barcode);
		et_barcode.setText("");
		List<String> barCodeList = Arrays.asList(mGoods.getBarcode().split(","));
		if (TextUtils.isEmpty(mBarCode) || !barCodeList.contains(mBarCode)) {
			CustomToast.showToast(mContext, "该完工入库单不包含此商品");
			speak(2);
			return;
		}

		if(mGoods.getbBatch()==1){//批次货品
			// The new total is checked before anything changes. With an order quantity of 10, a
			// count of 9 becomes 10 without a prompt, while a count of 10 would reach 11 and
			// prompts.
			double count = Double.valueOf(tv_goods_ChkNum.getText().toString())+1;
			if(count>Double.parseDouble(mGoods.getGoodscount())&&!allowMoreCount){
				// A null field tells showWarningDialog that a scan caused the prompt, so its OK
				// runs dealGoodsBatch.
				showWarningDialog(count+"",null);
			}else{
				dealGoodsBatch();
			}
			return;
		}

		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.com.quantity.conversion");
		params.put(
				"WareHouse_ID",
				PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		params.put("barcode", mBarCode);

		final RequestParams rp = HttpUtil.getMapToRequestParams(params);

			String baseUrl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient
				.post(baseUrl, rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());

						Util.hideInput(mContext, et_barcode);

						if (!isDestroyed() && dialog != null
								&& dialog.isShowing()) {
							dialog.cancel();
						}

						// -2 signs in again and repeats verify through handler code 99.
						int error_code = response.optInt("error_code");
						if (error_code == -2) {
							LoginOutUtil.logout(mContext, mHandler, 99, dialog);
						} else if (error_code == 0) {
							clear();
							// On success the server returns the conversion factor in error_info,
							// not an error text. It is kept in convertCode.
							convertCode = response.optString("error_info");
							double c = Double.valueOf(tv_goods_ChkNum.getText()
									.toString());
							// For example, a checked count of 8, a factor of 6 and an order
							// quantity of 12 give 14 > 12. The prompt appears and the count stays
							// 8 unless the user accepts, which sets it to 14.
							if (c + Double.valueOf(convertCode) > Double
									.parseDouble(mGoods.getGoodscount())) {
								if (!allowMoreCount) {
									showWarningDialog((c + Double.valueOf(convertCode)) + "", null);
									return;
								}
							}
							tv_goods_ChkNum.setText(Util.removeZero((c + Double.valueOf(convertCode)) + ""));
							// This branch always plays sound 0, not sound_type.
							speak(0);
						} else {
							String error_info = response
									.optString("error_info");
							CustomToast.showToast(mContext, error_info);
						}

					}

					// Transport failures here only close the progress dialog; no sound or message
					// is given.
					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						if (!isDestroyed() && dialog != null
								&& dialog.isShowing()) {
							dialog.cancel();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (!isDestroyed() && dialog != null
								&& dialog.isShowing()) {
							dialog.cancel();
						}
					}
				});
	}
	/**
	 * Adds one to the first unlocked scanned batch. If no batch is scanned or none is open, the
	 * user must pick one: from the dialog when a batch list is known, otherwise after fetching
	 * goods data.
	 */
	private void dealGoodsBatch() {

		if (mGoods.getInBatchlist().size() > 0) {//已扫描过
			for (BatchinfoBean batch : mGoods.getInBatchlist()) {
				if(!batch.isBatchLocking()){//找到一个开着的批次，将其数量加1
					batch.setBatchCount(Util.doubleAdd(batch.getBatchCount(), 1));
					String countStr = tv_goods_ChkNum.getText().toString();
					tv_goods_ChkNum.setText(Util.removeZero((Double.valueOf(countStr)+1.0)+""));
					speak(0);//扫描货品成功提示
					adapter.notifyDataSetChanged();
					// Refreshes the goods labels and the location default after the count change.
					initSelectGoods();
					return;
				}
			}
		}
		if(mGoods.getBatchlist().size()>0){//有批次
			showBatchSelectDialog();
		}else{//无批次
			getGoodsInfo();
		}
	}


	/**
	 * Created once for the activity with the batch list known at that moment. Later calls hand it
	 * the current mGoods batch list before showing it.
	 */
	private BatchSelectDialog batchSelectDialog;
	private void showBatchSelectDialog(){
		if(batchSelectDialog==null){
			batchSelectDialog = new BatchSelectDialog(mGoods.getBatchlist(),this);
			batchSelectDialog.initPope();
			batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
				@Override
				public void itemClick(BatchinfoBean batch) {
					// Choosing a batch opens it and locks all others. An unseen batch is added
					// with count 1, and the checked total rises by one.
					boolean flag = false;//是否已扫描过
					// Batch numbers are compared exactly here, while onActivityResult compares
					// them ignoring case.
					for (BatchinfoBean b : mGoods.getInBatchlist()) {
						if (batch.getBatchNo().equals(b.getBatchNo())) {//找到这个批次，开锁
							b.setBatchLocking(false);
							b.setBatchCount(Util.doubleAdd(b.getBatchCount(), 1));
							flag=true;
						}else{
							b.setBatchLocking(true);
						}
					}
					if(!flag){//未扫描过，则扫描框中增加一条
						List<BatchinfoBean> batchList = mGoods.getInBatchlist();
						batch.setBatchCount(1);
						batch.setBatchLocking(false);
						batchList.add(batch);
						mGoods.setInBatchlist(batchList);
					}

					String countStr = tv_goods_ChkNum.getText().toString();
					tv_goods_ChkNum.setText(Util.removeZero((Double.valueOf(countStr)+1.0)+""));
					adapter.notifyDataSetChanged();
					initSelectGoods();
					speak(sound_type);//扫描货品成功提示
				}
			});
			batchSelectDialog.getAddBatchView().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The add view opens the new-batch screen with request code 199 and mGoods'
					// goods, spec and shelf-life values; onActivityResult handles the result.
					Intent intent = new Intent(mContext,InstockBatchAddActivity.class);
					intent.putExtra("goodsId", mGoods.getGoodsid());
					intent.putExtra("specId", mGoods.getSpecid());
					intent.putExtra("shelfLife", mGoods.getShelfLife());
					intent.putExtra("shelfLiftUnit", mGoods.getShelfLifeType());
					intent.putExtra("isPeriodManage", mGoods.getbShelfLife());
					startActivityForResult(intent, 199);
					batchSelectDialog.cancleDialog();
				}
			});
		}else{
			batchSelectDialog.setBatchList(mGoods.getBatchlist());
		}

		batchSelectDialog.show();
	}

	/**
	 * Fetches goods data by barcode to get shelf-life fields and a batch list, then shows the
	 * batch dialog. A null batch list keeps the existing one. An empty goods list ends without a
	 * dialog or sound. -2 retries through handler code 98.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodsInfo(){
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.positiongoods.list");
		String warehouseid = PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"";
		params.put("WareHouse_ID", warehouseid);
		// This sends mGoods' barcode value, which may hold several comma-separated codes, not the
		// scanned mBarCode.
		params.put("BarCode", mGoods.getBarcode());
		params.put("SearchType", "0");

		final RequestParams rp = HttpUtil.getMapToRequestParams(params);

		String baseUrl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(baseUrl, rp, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());

				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}

				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 98,dialog);
				} else if (error_code == 0) {
					List<StockInOutGoods> dataList = JSONArray.parseArray(
							response.optString("goods_list"), StockInOutGoods.class);
					if(dataList!=null&&dataList.size()>0){
						mGoods.setShelfLife(dataList.get(0).getShelfLife());
						mGoods.setShelfLifeType(dataList.get(0).getShelfLifeType());
						mGoods.setbShelfLife(dataList.get(0).getbShelfLife());
						if(dataList.get(0).getBatchList()!=null){
							mGoods.setBatchlist(dataList.get(0).getBatchList());
						}

						showBatchSelectDialog();
					}
				} else {
					speak(2);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for request 199 is handled; other codes and cancelled results change
		// nothing.
		if(resultCode== Activity.RESULT_OK&&requestCode==199){
			String batchNo = data.getStringExtra("batchNo");
			String creatDate = data.getStringExtra("creatDate");
			String expirationDate = data.getStringExtra("expirationDate");
			boolean scanFlag = false;//是否已扫描过
			BatchinfoBean batchinfoBean = null;
			for (BatchinfoBean b : mGoods.getInBatchlist()) {
				// A batch number already scanned, matched without regard to case, is unlocked and
				// counted again; every other batch is locked.
				if (batchNo.equalsIgnoreCase(b.getBatchNo())) {//找到这个批次，开锁
					b.setBatchLocking(false);
					b.setBatchCount(Util.doubleAdd(b.getBatchCount(), 1));
					scanFlag=true;
					batchinfoBean = b;
				}else{
					b.setBatchLocking(true);
				}
			}

			if(!scanFlag){//未扫描过，则扫描框中增加一条
				// A new batch starts unlocked with count 1, and its first constructor argument is
				// an empty string.
				batchinfoBean = new BatchinfoBean("",batchNo,creatDate,expirationDate);
				batchinfoBean.setBatchLocking(false);
				batchinfoBean.setBatchCount(1);
				List<BatchinfoBean> batchList = mGoods.getInBatchlist();
				batchList.add(batchinfoBean);
				mGoods.setInBatchlist(batchList);
				boolean exitFlag = false;
				// The new batch is also added to the selectable list unless a matching number is
				// already there, so the batch dialog offers it next time.
				for (BatchinfoBean b : mGoods.getBatchlist()) {
					if (batchNo.equalsIgnoreCase(b.getBatchNo())) {//找到这个批次
						exitFlag=true;
						break;
					}
				}
				if(!exitFlag){//批次列表中没有，则加入批次列表
					List<BatchinfoBean> batchList1 = mGoods.getBatchlist();
					batchList1.add(batchinfoBean);
					mGoods.setBatchlist(batchList1);
				}
			}

			// The checked total rises by one in both the new and the repeated case.
			String countStr = tv_goods_ChkNum.getText().toString();
			tv_goods_ChkNum.setText(Util.removeZero((Double.valueOf(countStr)+1.0)+""));
			speak(sound_type);//扫描货品成功提示

			initSelectGoods();
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Fills the goods labels and, when no location is set yet, picks a default location. Without
	 * precise mode, the last position
	 * with status "1" wins; with it, the recommended position is used. An empty position list
	 * hides the location row and leaves positon as it was.
	 */
	private void initSelectGoods() {
		tv_goods_name.setText(mGoods.getGoodsname());
		tv_goods_spec.setText("规格：" + mGoods.getSpecname());
		tv_goods_unit.setText("单位：" + mGoods.getUnit());
		tv_goods_num.setText("数量：" + Util.removeZero(mGoods.getGoodscount()));
		tv_production_principal.setText("负责人：" + mGoods.getStaffname());
		tv_production_no.setText("产品编号：" + mGoods.getGoodsno());

		// pList is replaced on every call and can be null, so the code below checks it before use.
		pList = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
		boolean positonSet = !TextUtils.isEmpty(positon);
		if (TextUtils.isEmpty(mGoods.getPositionlist())) {
			tv_position_update.setVisibility(View.GONE);
			tv_stockin_position.setVisibility(View.GONE);
		} else if (!preciseFlag) {
			if (pList != null) {
				for (PositionInfo p : pList) {
					if (!positonSet && p.getPosition_status().equals("1")) {
						positon = p.getPosition_name();
					}
				}
				tv_position_update.setVisibility(View.VISIBLE);
			}
		} else {
			if (!positonSet) {
				positon = mGoods.getRecommendpostion();
			}
			tv_position_update.setVisibility(View.VISIBLE);
		}
		tv_stockin_position.setText("入库货位：" + (TextUtils.isEmpty(positon) ? "" : positon));
		// Tapping the label copies the text after the location prefix. "入库货位：A-01" copies A-01,
		// and an empty location gives fewer than two parts, so nothing is copied.
		tv_stockin_position.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String str = tv_stockin_position.getText().toString();
				if (str.split("入库货位：").length > 1) {
					ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
					cm.setText(tv_stockin_position.getText().toString().split("入库货位：")[1]);
				}

			}
		});

		picname = mGoods.getPicname();
		goods_name = mGoods.getGoodsname();
		picurl = mGoods.getPicurl();
		// The picture button shows when either a picture name or a picture URL is present.
		if (TextUtils.isEmpty(mGoods.getPicname())
				&& TextUtils.isEmpty(mGoods.getPicurl())) {
			tv_check_pic.setVisibility(View.GONE);
		} else {
			tv_check_pic.setVisibility(View.VISIBLE);
		}

		tv_check_pic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getGoodspic();
			}
		});

	}

	/**
	 * Forwards to the base dialog with the goods name and mode 1; the URL path in getGoodspic uses
	 * mode 2.
	 */
	protected void showPicDialog(String picinfo) {
		super.showPicDialog(picinfo, goods_name, 1);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {

		// A known URL is shown directly without a server request.
		if (!TextUtils.isEmpty(picurl)) {
			showPicDialog(picurl, goods_name, 2);
			return;
		}

		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
				"加载中...", true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.picture.query");
		params.put("picname", picname);
		// picflag is 2 for one specific stored user name and 1 for every other name.
		if(PreferenceUtils.getPrefString(mContext,"name","").equals("sample_user01")){
			params.put("picflag", "2");
		}else{
			params.put("picflag", "1");
		}

		final RequestParams rp = HttpUtil.getMapToRequestParams(params);

		String baseUrl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient
				.post(baseUrl, rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());

						if (!isDestroyed() && dialog != null
								&& dialog.isShowing()) {
							dialog.cancel();
						}

						int error_code = response.optInt("error_code");
						if (error_code == -2) {
							// Handler code 200 has no case in mHandler, so signing in again does
							// not repeat this request.
							LoginOutUtil.logout(mContext, mHandler, 200, dialog);
						} else if (error_code == 0) {
							// On success the picture data arrives in error_info.
							String picinfo = response.optString("error_info");
							speak(0);
							showPicDialog(picinfo);
						} else {
							speak(2);
							String error_info = response
									.optString("error_info");
							CustomToast.showToast(mContext, error_info);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						if (!isDestroyed() && dialog != null
								&& dialog.isShowing()) {
							dialog.cancel();
						}
						speak(2);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (!isDestroyed() && dialog != null
								&& dialog.isShowing()) {
							dialog.cancel();
						}
						speak(2);
					}
				});
	}

	/**
	 * In precise mode an empty location stops the request. The count, location and counted batches
	 * are posted. Success resets the screen, and code 1 asks whether to resend with OperationType
	 * 0. Handler code 199 has no case, so re-login does not repeat it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void StockOutCHKConfirm(boolean lockFlag) {
		if (preciseFlag && TextUtils.isEmpty(positon)) {
			CustomToast.showToast(mContext, "入库货位不能为空");
			return;
		}
		mPD_dialog = DialogUtil.showProgressDialog(mContext,
				R.string.dialog_loading, true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.process.confirm");
		params.put("ID", tradeNo);
		params.put("Goods_ID", mGoods.getGoodsid());
		params.put("goods_count", tv_goods_ChkNum.getText().toString());
		params.put(
				"WareHouse_ID",
				PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		params.put("Spec_ID", mGoods.getSpecid());
		params.put("positionsname", positon);
		// Only batches with a count above zero go into Content, wrapped as a JSON object with a
		// batchlist array.
		if(mGoods.getInBatchlist().size()>0){//扫描框中有值
			List<BatchinfoBean> beans = new ArrayList<BatchinfoBean>();
			for (BatchinfoBean bean : mGoods.getInBatchlist()) {
				if(bean.getBatchCount()>0){
					beans.add(bean);
				}
			}
			String Content = "{\"batchlist\":" + JSONArray.toJSONString(beans) + "}";
			params.put("Content", Content);
		}
		if (lockFlag) {
			params.put("OperationType", "1");
		} else {
			params.put("OperationType", "0");
		}

		final RequestParams rp = HttpUtil.getMapToRequestParams(params);

		String baseUrl = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient
				.post(baseUrl, rp, new JsonHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());

						if (!isDestroyed() && mPD_dialog != null
								&& mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}

						int error_code = response.optInt("error_code");
						if (error_code == -2) {
							LoginOutUtil.logout(mContext, mHandler, 199,
									mPD_dialog);
						} else if (error_code == 0) {
							CustomToast.showToast(mContext, "入库成功");
							speak(0);
							// Reset clears the screen state and returns to the order stage for the
							// next order.
							Reset();
						} else if (error_code == 1) {// 领料不足
							showInsufficientPickingDialog(null);

						} else {
							String error_info = response
									.optString("error_info");
							CustomToast.showToast(mContext, error_info);
						}

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						if (!isDestroyed() && mPD_dialog != null
								&& mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}
						speak(2);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (!isDestroyed() && mPD_dialog != null
								&& mPD_dialog.isShowing()) {
							mPD_dialog.cancel();
						}
						speak(2);
					}
				});
	}

	public void InitTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);

		top_btn_right.setText("重置");
		top_btn_right.setVisibility(View.VISIBLE);
		top_title.setText("完工入库");
		top_btn_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		top_btn_right.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Reset();
			}

		});
	}

	/**
	 * Returns to order scanning. mGoods and the batch lists stay until the next order load
	 * replaces them; positon is cleared.
	 */
	public void Reset() {
		et_barcode.setHint("请扫描生产单号/货品条码");

		btn_confirm.setVisibility(View.GONE);
		tv_OrderNO.setText("");
		tradeNo = "";
		mBarCode = "";
		status_tag = 0;
		ll_order_panel.setVisibility(View.GONE);
		// The count is set back to "0" rather than cleared, so later Double.valueOf calls on this
		// text still parse.
		tv_goods_ChkNum.setText("0");
		allowMoreCount = false;
		positon = "";
	}

	/**
	 * Handles the location dialog's controls. Sure repeats the scan listener's logic for a typed
	 * name, and an empty name is refused with a message only.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_pull_down:
				showSpinWindow();
				break;
			case R.id.tv_cancle:
				hwDialog.cancel();
				break;
			case R.id.tv_sure:
				String positionName = et_hw_barcode.getText().toString();
				if (TextUtils.isEmpty(positionName)) {
					CustomToast.showToast(mContext, "货位不能为空");
					break;
				}
				if (pList != null && pList.size() > 0) {
					for (PositionInfo position : pList) {
						if (position.getPosition_name().equals(positionName)) {
							hwDialog.cancel();
							et_hw_barcode.setText("");
							positon = positionName;
							tv_stockin_position.setText("入库货位：" + positon);
							return;
						}
					}
				}
				if (preciseFlag) {
					getGoodsPosition(positionName);
				} else {
					CustomToast.showToast(mContext, "该货位不包含该货品");
					speak(2);
				}
				break;
		}
	}

	/**
	 * text is the proposed new total; a null et_count means a scan triggered the prompt. On OK,
	 * batch scans go to dealGoodsBatch, manual batch totals are split as in showDialog, and
	 * non-batch goods take the value as the checked count.
	 */
	private void showWarningDialog(final String text, final EditText et_count) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("请确认入库量大于生产数量?");

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if(mGoods.getbBatch()==1){
							if (et_count == null) {
								dealGoodsBatch();
							} else {
								if(mGoods.getInBatchlist().size()>1){
									double lockedCount = 0;
									BatchinfoBean openBatch = null;
									for (BatchinfoBean batch : mGoods.getInBatchlist()) {
										if(!batch.isBatchLocking()){
											openBatch=batch;
										}else{
											lockedCount = Util.doubleAdd(lockedCount,batch.getBatchCount());
										}
									}
									openBatch.setBatchCount(Util.sub(Double.parseDouble(text), lockedCount));
								}
								if(mGoods.getInBatchlist().size()==1){
									mGoods.getInBatchlist().get(0).setBatchCount(Double.valueOf(text));
								}

								tv_goods_ChkNum.setText(Util.removeZero(Double.parseDouble(text)+""));
								adapter.notifyDataSetChanged();
							}
						}else{
							// For non-batch goods the confirmed value becomes the checked quantity,
							// whether it came from a scan or from the manual dialog.
							if (et_count == null) {
								tv_goods_ChkNum.setText(Util.removeZero(Double.parseDouble(text)+""));
							} else {
								et_count.setText(Util.removeZero(Double.parseDouble(text)+""));
								et_count.setSelection(et_count.length());
								tv_goods_ChkNum.setText(Util.removeZero(Double.parseDouble(text)+""));
							}
						}
						//第一次点击继续生产后，第二次生产无需再次提示
						allowMoreCount = true;
					}
				});

		// Cancel leaves every count and allowMoreCount unchanged.
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * A null list means the prompt came from confirm, so OK resends it. A list means it came from
	 * the order lookup, so OK loads the order as a successful lookup would.
	 */
	private void showInsufficientPickingDialog(final List<CompleteGoods> mGoodsList) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("生产订单领料不足，确认继续?");

		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mGoodsList == null) {
							StockOutCHKConfirm(false);
						}else{
							ll_order_panel.setVisibility(View.VISIBLE);
							setToGoodsStatus();

							// As in the normal lookup, only the first returned entry becomes
							// mGoods.
							mGoods = mGoodsList.get(0);
							tv_OrderNO.setText("生产单号："
									+ mGoods.getProduceid());
							tradeNo = mGoods.getProduceid();
							btn_confirm.setVisibility(View.VISIBLE);

							if(mGoods.getbBatch()==1){//批次货品
								ll_batch.setVisibility(View.VISIBLE);

								LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
								rl_batch.setLayoutManager(linearLayoutManager);
								initBatchAdapter();
								rl_batch.setAdapter(adapter);
							}else{
								ll_batch.setVisibility(View.GONE);
							}

							initSelectGoods();

							speak(sound_type);
						}
					}
				});

		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
}

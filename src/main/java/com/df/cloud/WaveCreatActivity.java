/*
 * Lets the user pick a logistics option, an order type and a wave generation mode, then posts them
 * to the server address stored in preferences to generate waves and shows how many were made. The
 * order-type and mode pickers share one dialog and one adapter, and the `type` field records which
 * picker is open when an item is tapped. In the modes "按指定货品生成" and "区域配货", each scanned code goes
 * to getGoodsInfo or getHWInfo, and the row found is added to goodsAdapter or alloAdapter;
 * creatWave then sends that list. Each request shows a progress dialog and closes it on reply. On
 * error_code -2 each request passes a retry code to LoginOutUtil.logout together with mHandler.
 * Goods behind a successful "按指定货品生成" wave are stored with LitePal under an increasing batch
 * number so they can be reloaded later.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.LogisticsAdapter;
import com.df.cloud.adapter.WaveAllocationGoodsAdapter;
import com.df.cloud.adapter.WaveCreatAdapter;
import com.df.cloud.adapter.WaveGoodsAdapter;
import com.df.cloud.bean.BaseResponseBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.LogisticsCollectingInfo;
import com.df.cloud.bean.LogisticsInfo;
import com.df.cloud.bean.OrderInfos;
import com.df.cloud.bean.WaveCreatRes;
import com.df.cloud.bean.WaveStorageGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Acts as the click listener for the form rows and the confirm button, as the item listener for
 * both the picker and the order summary dialogs, and as the long-click listener for the selected
 * goods or shelf list.
 */
public class WaveCreatActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	private TextView tv_logistics_type;
	private TextView tv_order_type;
	private TextView tv_creat_type;
	private Button btn_sure;
	private Dialog thisDialog;
	private Dialog logisticsDialog;
	private ListView lv_pick;
	private XListView lv_collecting;
	private TextView tv_limit_des;
	private WaveCreatAdapter adapter;
	private LogisticsAdapter logisticsAdapter;
	private ScanEditText edt_goods_code;
	private ListView lv_goods;
	private TextView tv_selection;
	private ImageView iv_camera;

	private Context mContext;
	/**
	 * Logistics options with "不限" at the front. The picker fetches them from the server only while
	 * this list is empty, and reuses them after that.
	 */
	private List<LogisticsInfo> lInfos = new ArrayList<LogisticsInfo>();
	/**
	 * Shared list that getList clears and refills with the order-type or mode labels whenever one
	 * of those pickers opens.
	 */
	private List<LogisticsInfo> logTypes = new ArrayList<LogisticsInfo>();
	private GoodsWarehouse mGoods;
	/**
	 * Goods chosen for "按指定货品生成". getGoodsInfo rebinds this field to goodsAdapter's own list, so
	 * later additions go to the list the adapter shows.
	 */
	private List<GoodsWarehouse> waveGoodses = new ArrayList<GoodsWarehouse>();
	/**
	 * Order summary rows from getOrderCollecting. They are reused by the title's right button
	 * instead of being fetched again.
	 */
	private List<LogisticsCollectingInfo> list = new ArrayList<LogisticsCollectingInfo>();
	/**
	 * Sent as logistic_no. It is set only by picking a logistics option and is not persisted, so
	 * it is null after a restart until the user picks again.
	 */
	private String logistic_id;
	/**
	 * creatWave matches these labels by text and maps them to the OrderType codes "0", "1" and
	 * "2".
	 */
	private String[] orderTypes = { "一单多品", "一单一品", "不限" };
	/**
	 * creatWave matches these labels by text and maps them to the OperationType codes "0" to "3",
	 * in this order.
	 */
	private String[] creatTypes = { "订单上限", "货品上限", "按指定货品生成", "区域配货" };
	/**
	 * Tells onItemClick which list was tapped: 1 logistics, 2 order type, 3 generation mode, 4
	 * order summary.
	 */
	private int type = 1;
	private EditText edit_wavegoods_limit;
	private EditText edit_wave_limit;
	// 上次标准码
	private String mLastBarCode = "";
	// 商品上次标准循码
	private String mGoodsLastCode = "";
	/**
	 * Holds the genwavetotal value of the reply, which is shown as the number of waves generated;
	 * empty or "0" means none.
	 */
	private String waveId;
	private Dialog noticeDialog;
	/**
	 * OperationType code for the current mode. onResume prunes stored goods only when this is "2".
	 */
	private String waveType = "0";
	private WaveGoodsAdapter goodsAdapter;

	/**
	 * Mirrors the "single_no" preference. save() increments it before each stored batch.
	 */
	private int single_no = 0;// 批次

	/**
	 * Code taken from the last scan or camera entry; both getGoodsInfo and getHWInfo send it.
	 */
	private String goods_code;
	// 提示音
	private int sound_type;

	/**
	 * Shared by the summary, logistics and wave-creation requests. Each call replaces it, so a
	 * reply closes whichever dialog was shown last.
	 */
	private ProgressDialog mPD_dialog;

	/**
	 * Codes 100 to 500 are the ones handed to LoginOutUtil.logout when a reply carries error_code
	 * -2. A message with code 100 reruns the goods lookup; 200 reruns wave creation; 300 the order
	 * summary; 400 the logistics list; 500 the shelf lookup.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 100:
				getGoodsInfo();
				break;
			case 200:
				creatWave();
				break;
			case 300:
				getOrderCollecting();
				break;
			case 400:
				getLogisticInfo();
				break;
			case 500:
				getHWInfo();
				break;
			}
		}
	};
	private TextView tv_examine_orders;
	private TextView tv_last_goods;
	private LinearLayout ll_wave_num;
	private LinearLayout ll_goods;
	private WaveAllocationGoodsAdapter alloAdapter;
	/**
	 * OrderType code sent by creatWave: "0", "1" or "2".
	 */
	private String orderType = "0";
	/**
	 * Shelves returned by WaveAllocationMapActivity; after a successful area wave it is cleared
	 * and pushed back into alloAdapter.
	 */
	private List<WaveStorageGoods> wList = new ArrayList<WaveStorageGoods>();

	/**
	 * mContext must be set before initView, which reads preferences and builds adapters with it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wave_creat);
		mContext = this;
		initView();
		initTitle();
	}

	/**
	 * Finds the views, restores the last limits and choices from preferences, and sets up the
	 * goods panel and its adapter for the saved generation mode.
	 */
	private void initView() {
		tv_logistics_type = (TextView) findViewById(R.id.tv_logistics_type);
		tv_order_type = (TextView) findViewById(R.id.tv_order_type);
		tv_creat_type = (TextView) findViewById(R.id.tv_creat_type);
		tv_limit_des = (TextView) findViewById(R.id.tv_limit_des);
		edit_wavegoods_limit = (EditText) findViewById(R.id.edit_wavegoods_limit);
		btn_sure = (Button) findViewById(R.id.btn_confirm);
		ll_goods = (LinearLayout) findViewById(R.id.ll_goods);
		edt_goods_code = (ScanEditText) findViewById(R.id.edt_goods_code);
		lv_goods = (ListView) findViewById(R.id.lv_goods);
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		edit_wave_limit = (EditText) findViewById(R.id.edit_wave_limit);
		tv_selection = (TextView) findViewById(R.id.tv_selection);
		tv_examine_orders = (TextView) findViewById(R.id.tv_examine_orders);
		tv_last_goods = (TextView) findViewById(R.id.tv_last_goods);
		ll_wave_num = (LinearLayout) findViewById(R.id.ll_wave_num);

		btn_sure.setOnClickListener(this);
		findViewById(R.id.ll_logistics_type).setOnClickListener(this);
		findViewById(R.id.ll_order_type).setOnClickListener(this);
		findViewById(R.id.ll_wave_creat_type).setOnClickListener(this);
		findViewById(R.id.tv_examine_orders).setOnClickListener(this);
		findViewById(R.id.tv_last_goods).setOnClickListener(this);
		// These two values are written back only after a wave is generated, so the fields show the
		// limits of the last successful run.
		edit_wavegoods_limit.setText(PreferenceUtils.getPrefString(mContext, "limit_num", ""));
		edit_wave_limit.setText(PreferenceUtils.getPrefString(mContext, "waveNum", ""));
		tv_order_type.setText(PreferenceUtils.getPrefString(mContext, "order_type", "一单多品"));
		tv_creat_type.setText(PreferenceUtils.getPrefString(mContext, "create_type", "按指定货品生成"));
		adapter = new WaveCreatAdapter(mContext, lInfos);
		logisticsAdapter = new LogisticsAdapter(mContext, list);

		goodsAdapter = new WaveGoodsAdapter(mContext, waveGoodses);
		// Starts with no list; shelves arrive later from getHWInfo or from the heat-map result.
		alloAdapter = new WaveAllocationGoodsAdapter(mContext, null);

		lv_goods.setAdapter(goodsAdapter);
		goodsAdapter.setList(waveGoodses);
		lv_goods.setOnItemLongClickListener(this);

		// The saved mode decides which adapter the list shows and what the panel labels say;
		// waveType is set as well, so onResume knows whether to prune stored goods.
		if (PreferenceUtils.getPrefString(mContext, "create_type", "按指定货品生成").equals("按指定货品生成")) {
			ll_goods.setVisibility(View.VISIBLE);
			tv_examine_orders.setVisibility(View.VISIBLE);
			tv_last_goods.setText("引用上次的货品");
			waveType = "2";
		} else if (PreferenceUtils.getPrefString(mContext, "create_type", "按指定货品生成").equals("区域配货")) {
			ll_goods.setVisibility(View.VISIBLE);
			tv_selection.setText("选择货架");
			tv_examine_orders.setVisibility(View.GONE);
			ll_wave_num.setVisibility(View.GONE);
			tv_last_goods.setText("引用配货热度图");
			edt_goods_code.setHint("扫描货位条码选择货架");
			lv_goods.setAdapter(alloAdapter);
			waveType = "3";
		} else {
			ll_goods.setVisibility(View.GONE);
			tv_examine_orders.setVisibility(View.GONE);
			ll_wave_num.setVisibility(View.VISIBLE);
		}

		// A hardware scan filters the raw text with getFiltrationBarcode and then extracts the
		// code with barcodeIntercept. An empty result clears the field and plays sound 2. The
		// method returns false in every case.
		edt_goods_code.setOnScanListener(new ScanEditText.OnScanListener() {

			@Override
			public boolean onScan() {
				String mBarcode = Util.getFiltrationBarcode(edt_goods_code.getText().toString());
				// 标准码
				goods_code = Util.barcodeIntercept(mBarcode);
				if (TextUtils.isEmpty(goods_code)) {
					edt_goods_code.setText("");
					speak(2);
					return false;
				}

				if (TextUtils.isEmpty(mGoodsLastCode)) {
					mGoodsLastCode = goods_code;
					sound_type = 0;
				} else {
					if (mGoodsLastCode.equals(goods_code)) {
						sound_type = 0;
					} else {
						sound_type = 1;
					}
				}

				// Any mode text other than "按指定货品生成" treats the code as a shelf position and calls
				// getHWInfo.
				if (!TextUtils.isEmpty(goods_code)) {
					if (tv_creat_type.getText().toString().equals("按指定货品生成")) {

						getGoodsInfo();
					} else {
						getHWInfo();
					}

				}
				return false;
			}
		});

		// Does the same as the scan listener, but passes the field text straight to
		// barcodeIntercept without getFiltrationBarcode.
		iv_camera.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String mBarcode = edt_goods_code.getText().toString();
				// 标准码
				goods_code = Util.barcodeIntercept(mBarcode);
				if (TextUtils.isEmpty(goods_code)) {
					edt_goods_code.setText("");
					speak(2);
					return;
				}

				if (TextUtils.isEmpty(mGoodsLastCode)) {
					mGoodsLastCode = goods_code;
					sound_type = 0;
				} else {
					if (mGoodsLastCode.equals(goods_code)) {
						sound_type = 0;
					} else {
						sound_type = 1;
					}
				}

				if (!TextUtils.isEmpty(goods_code)) {
					if (tv_creat_type.getText().toString().equals("按指定货品生成")) {
						getGoodsInfo();
					} else {
						getHWInfo();
					}
				}
			}
		});

	}

	/**
	 * Reloads single_no because save() may have advanced the stored value; pruning needs the
	 * latest batch number.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		single_no = PreferenceUtils.getPrefInt(mContext, "single_no", 0);
		if (waveType.equals("2")) {
			// 批次数达到5后，删除当前批次之前的商品记录
			del();
		}
	}

	/**
	 * Sets up the title bar. The left button closes the screen; the right button opens the order
	 * summary from cache or fetches it first.
	 */
	private void initTitle() {
		TextView btnLeft = (TextView) findViewById(R.id.top_btn_left);
		TextView btnRight = (TextView) findViewById(R.id.top_btn_right);
		TextView tvTitle = (TextView) findViewById(R.id.top_title);
		tvTitle.setText("生成波次");
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setText("订单汇总");
		btnLeft.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (list != null && list.size() > 0) {
					showLogisticsDialog();
				} else {
					getOrderCollecting();
				}

				// Set after the call, but the dialog opens only when the async reply arrives, so
				// type is already 4 and taps in the summary dialog only close it.
				type = 4;
			}
		});

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// The dialog opens before the list is ready; when lInfos is empty, getLogisticInfo fills
		// the shared adapter once its reply arrives.
		case R.id.ll_logistics_type:
			type = 1;
			showMyDialog();
			adapter.setType(1);
			if (lInfos.size() == 0) {
				getLogisticInfo();
			} else {
				adapter.setList(lInfos);
			}

			break;
		case R.id.ll_order_type:
			type = 2;
			adapter.setType(2);
			showMyDialog();
			adapter.setList(getList(type));
			break;
		case R.id.ll_wave_creat_type:
			type = 3;
			adapter.setType(3);
			showMyDialog();
			adapter.setList(getList(type));
			break;
		// Checks run in order: order type, mode, upper limit, then the mode's own needs. "按指定货品生成"
		// needs a wave count and at least one goods item, and "区域配货" needs at least one shelf. The
		// first failure shows a toast and stops.
		case R.id.btn_confirm:
			// 检验上限参数是否有误
			String limit_num = edit_wavegoods_limit.getText().toString();
			String waveNum = edit_wave_limit.getText().toString();

			if (TextUtils.isEmpty(tv_order_type.getText().toString())) {
				CustomToast.showToast(mContext, "请选择订单类型");
				return;
			}
			if (TextUtils.isEmpty(tv_creat_type.getText().toString())) {
				CustomToast.showToast(mContext, "请选择波次生成方式");
				return;
			}
			if (TextUtils.isEmpty(limit_num)) {
				CustomToast.showToast(mContext, "上限数量不能为空");
				return;
			}
			if (tv_creat_type.getText().toString().equals("按指定货品生成")) {
				if (TextUtils.isEmpty(waveNum)) {
					CustomToast.showToast(mContext, "波次上限数不能为空");
					return;
				}
				if (goodsAdapter.getList().size() < 1) {
					CustomToast.showToast(mContext, "请先扫描货品条码");
					return;
				}
			}
			if (tv_creat_type.getText().toString().equals("区域配货")) {
				if (alloAdapter.getList().size() < 1) {
					CustomToast.showToast(mContext, "请先扫描货位号");
					return;
				}
			}
			// 执行创建波次
			creatWave();
			break;
		// The result comes back in onActivityResult under request code 199.
		case R.id.tv_examine_orders://审核订单
			startActivityForResult(new Intent(mContext, CheckOrderSelectActivity.class), 199);
			break;
		// In goods mode this reloads the goods stored with the current batch number. Because
		// save() increments before storing, that is the latest saved batch; for example, after two
		// waves single_no is 2 and rows tagged "2" load. Other modes open the heat map under
		// request code 198.
		case R.id.tv_last_goods:
			if (tv_creat_type.getText().toString().equals("按指定货品生成")) {
				List<GoodsWarehouse> oList = DataSupport.where("single_no = ? ", "" + single_no).find(GoodsWarehouse.class);
				if (oList != null && oList.size() > 0) {
					goodsAdapter.setList(oList);
				} else {
					CustomToast.showToast(mContext, "没有上次的货品记录");
				}
			} else {
				startActivityForResult(new Intent(mContext, WaveAllocationMapActivity.class), 198);
			}
			
			break;

		default:
			break;
		}
	}

	/**
	 * Handles taps in both dialogs. For types 1 to 3 the row is a LogisticsInfo whose name holds
	 * the label, including the plain labels built by getList.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LogisticsInfo lInfo = null;
		String selectedName = "";
		if (type != 4) {
			lInfo = adapter.getList().get(position);
			selectedName = lInfo.getLogistic_name();
		}

		switch (type) {
		case 1:
			tv_logistics_type.setText(lInfo.getLogistic_name());
			logistic_id = lInfo.getLogistic_id();
			// The chosen index is stored on the adapter as a string, per picker type.
			adapter.setLogPosition(position + "");
			break;
		case 2:
			tv_order_type.setText(lInfo.getLogistic_name());
			adapter.setOrdPosition(position + "");
			// Only the order type and the mode are persisted; the logistics choice lives in
			// memory.
			PreferenceUtils.setPrefString(mContext, "order_type", selectedName);
			break;
		case 3:
			// Rebuilds the panel for the new mode and swaps the list adapter, so the goods list
			// and the shelf list each keep their contents across switches.
			tv_creat_type.setText(selectedName);
			if (selectedName.equals("订单上限")) {
				tv_limit_des.setText("波次订单数上限");
				ll_goods.setVisibility(View.GONE);
				ll_wave_num.setVisibility(View.VISIBLE);
			} else if (selectedName.equals("货品上限")) {
				tv_limit_des.setText("波次货品数上限");
				ll_goods.setVisibility(View.GONE);
				ll_wave_num.setVisibility(View.VISIBLE);
			} else if (selectedName.equals("按指定货品生成")) {
				tv_limit_des.setText("波次订单数上限");
				ll_goods.setVisibility(View.VISIBLE);
				ll_wave_num.setVisibility(View.VISIBLE);
				tv_selection.setText("选择货品");
				tv_examine_orders.setVisibility(View.VISIBLE);
				tv_last_goods.setText("引用上次的货品");
				edt_goods_code.setHint("扫描货品条码");
				lv_goods.setAdapter(goodsAdapter);
			} else { // 区域配货
				tv_limit_des.setText("波次订单数上限");
				ll_goods.setVisibility(View.VISIBLE);
				tv_selection.setText("选择货架");
				tv_examine_orders.setVisibility(View.GONE);
				ll_wave_num.setVisibility(View.GONE);
				tv_last_goods.setText("引用配货热度图");
				edt_goods_code.setHint("扫描货位条码选择货架");
				lv_goods.setAdapter(alloAdapter);
			}
			PreferenceUtils.setPrefString(mContext, "create_type", selectedName);
			break;
		case 4:
			logisticsDialog.cancel();
			break;

		default:
			break;
		}

		// The picker is closed here for types 1 to 3; the summary dialog is closed in case 4.
		if (type != 4) {
			if (thisDialog.isShowing()) {
				thisDialog.cancel();
			}
		}

	}

	/**
	 * Only RESULT_OK results are used; a cancel leaves both lists unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 199) {
				if (data != null) {
					Bundle extras = data.getExtras();
					// Replaces the current goods with one GoodsWarehouse per checked order, built
					// from its goods and spec IDs as strings, its names and its barcode.
					List<OrderInfos> orderList = extras.getParcelableArrayList("checkorder_no");
					waveGoodses.clear();
					for (OrderInfos oInfos : orderList) {
						waveGoodses.add(new GoodsWarehouse(oInfos.getGoodsID() + "", oInfos.getSpecID() + "", oInfos.getGoodsName(), oInfos.getSpecName(),
								oInfos.getBarCode()));
					}
					goodsAdapter.setList(waveGoodses);
				}
			} else if (requestCode == 198) {
				CustomToast.showToast(mContext, "引用配货热度图");
				if (data != null) {
					Bundle extras = data.getExtras();
					// The returned list replaces wList and becomes alloAdapter's content.
					wList = extras.getParcelableArrayList("waveAllocations");
					alloAdapter.setList(wList);
				}
				
			}
		}
	}

	/**
	 * Requests the order summary for the stored warehouse ID and opens the summary dialog only
	 * when the reply has at least one row.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderCollecting() {

		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.com.tradecollect.query");
		params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);

				// isDestroyed needs API 17, hence the TargetApi mark; it stops the dialog being
				// closed on a destroyed screen.
				if (!isDestroyed()) {
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				Logger.json(response.toString());
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					LoginOutUtil.logout(mContext, mHandler, 300, mPD_dialog);
				} else if (errorCode == 0) {
					String collecting = response.optString("tradecollect");
					// list is replaced even when the result is null or empty; initTitle's null
					// check then triggers a fresh fetch.
					list = JSON.parseArray(collecting, LogisticsCollectingInfo.class);
					if (list != null && list.size() > 0) {
						showLogisticsDialog();
					}
				} else {
					speak(2);
					String errorString = response.optString("error_info");
					CustomToast.showToast(mContext, errorString);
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
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed()) {
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				speak(2);
			}
		});

	}

	/**
	 * Loads the logistics options into lInfos for the first picker. On a server error or a failed
	 * request, the confirm button is hidden.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getLogisticInfo() {

		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.erp.logistic.list");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed()) {
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					LoginOutUtil.logout(mContext, mHandler, 400, mPD_dialog);
				} else if (errorCode == 0) {
					String logisticList = response.optString("logistic_list");
					if (!TextUtils.isEmpty(logisticList)) {
						List<LogisticsInfo> parseArray = JSON.parseArray(logisticList, LogisticsInfo.class);
						// "不限" is added first, so it is always option 0 in the picker.
						lInfos.add(new LogisticsInfo("不限"));
						for (LogisticsInfo info : parseArray) {
							// Keeps only entries whose bBlockUp text is exactly "False".
							if (info.getbBlockUp().equals("False")) {
								lInfos.add(info);
							}
						}

						if (lInfos != null && lInfos.size() > 0) {
							adapter.setList(lInfos);
						} else {
							btn_sure.setVisibility(View.GONE);
						}
					}
				} else {
					speak(2);
					btn_sure.setVisibility(View.GONE);
					String errorString = response.optString("error_info");
					CustomToast.showToast(mContext, errorString);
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
				btn_sure.setVisibility(View.GONE);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed()) {
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				speak(2);
				btn_sure.setVisibility(View.GONE);
			}
		});

	}

	/**
	 * Translates the form labels into request codes and posts the wave-generation request. For
	 * "按指定货品生成" it attaches the goods as XML, and for "区域配货" it attaches the shelf IDs.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void creatWave() {

		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_handle, false);

		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.com.trade.collect");
		final String goodslimit = edit_wavegoods_limit.getText().toString();
		final String waveNum = edit_wave_limit.getText().toString();
		params.put("logistic_no", logistic_id);

		// Example: "一单一品" maps to "1", "一单多品" to "0", and "不限" or any other text to "2".
		if (tv_order_type.getText().toString().equals("一单一品")) {
			orderType = "1";
		} else if (tv_order_type.getText().toString().equals("一单多品")) {
			orderType = "0";
		} else {
			orderType = "2";
		}
		if (tv_creat_type.getText().toString().equals("订单上限")) {
			waveType = "0";
		} else if (tv_creat_type.getText().toString().equals("货品上限")) {
			waveType = "1";
		} else if (tv_creat_type.getText().toString().equals("按指定货品生成")) {
			waveType = "2";
		} else {
			waveType = "3";
		}

		params.put("OrderType", orderType);
		// inventory_count takes the value of edit_wavegoods_limit and goods_count the value of
		// edit_wave_limit.
		params.put("inventory_count", goodslimit);
		params.put("OperationType", waveType);
		params.put("goods_count", waveNum);
		params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		// 指定商品生成方式需上传xml文件格式
		String contentXml = null;
		// Goods mode sends the goods list as XML and sets format to "xml". The reply is then not
		// JSON, and JsonHttpResponseHandler routes non-JSON replies to the String onFailure
		// overload, which parses the XML below.
		if (waveType.equals("2")) {
			contentXml = HttpUtil.listXml(goodsAdapter.getList());
			params.remove("format");
			params.put("format", "xml");
		}
		// 区域配货生成方式需要上传编号
		String ids = null;
		// Joins shelf IDs with commas; for example, shelves with IDs 7 and 9 give "7,9".
		if (waveType.equals("3")) {
			for (WaveStorageGoods ws : alloAdapter.getList()) {
				if (TextUtils.isEmpty(ids)) {
					ids = ws.getId();
				}else {
					ids += "," + ws.getId();
				}
			}
			params.put("ID", ids);
		}
		
		// content stays null in every mode except goods mode.
		params.put("content", contentXml);
		
		
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!isDestroyed()) {
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
				} else if (errorCode == 0) {
					waveId = response.optString("genwavetotal");
					String clientName = response.optString("client");
					if (!TextUtils.isEmpty(waveId) && !waveId.equals("0")) {
						PreferenceUtils.setPrefString(mContext, "limit_num", goodslimit);
						PreferenceUtils.setPrefString(mContext, "waveNum", waveNum);
						CustomToast.showToast(mContext, "波次生成成功");
						
						// Area mode clears the shelf list without showing a dialog. The other
						// modes show the count dialog and clear the goods list.
						if (waveType.equals("3")) {
							//清空区域配货商品列表
							wList.clear();
							alloAdapter.setList(wList);
						}else {
							showWaveDialog(waveId, clientName);
							if (waveType.equals("2")) {
								//下次使用上次的商品
								//保存此次生成波次所用的商品
								List<GoodsWarehouse> goodsList = new ArrayList<GoodsWarehouse>();
								goodsList.addAll(goodsAdapter.getList());
								save(goodsList);
							}
							//清空指定商品列表
							waveGoodses.clear();
							goodsAdapter.setList(waveGoodses);
						}
						
					} else {
						CustomToast.showToast(mContext, "没有符合条件的订单生成波次");
					}
				} else {
					String errorString = response.optString("error_info");
					CustomToast.showToast(mContext, errorString);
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
				// Handles the XML reply in the same way as the JSON branch, but has no separate
				// area-mode path. A parse error plays sound 2 and shows a generic failure toast.
				if (!TextUtils.isEmpty(responseString)) {
					try {
						int errorCode;
						String errorString;
						BaseResponseBean<WaveCreatRes> res = HttpUtil.xml2obj(responseString, new TypeToken<BaseResponseBean<WaveCreatRes>>() {
						});
						errorCode = res.getResponse().getError_code();
						if (errorCode == -2) {
							LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
						} else if (errorCode == 0) {
							waveId = String.valueOf(res.getResponse().getGenwavetotal());
							String clientName = res.getResponse().getClient();
							if (!TextUtils.isEmpty(waveId) && !waveId.equals("0")) {
								CustomToast.showToast(mContext, "波次生成成功");
								PreferenceUtils.setPrefString(mContext, "limit_num", goodslimit);
								PreferenceUtils.setPrefString(mContext, "waveNum", waveNum);
								showWaveDialog(waveId, clientName);
								if (waveType.equals("2")) {
									//保存此次生成波次所用的商品
									List<GoodsWarehouse> goodsList = new ArrayList<GoodsWarehouse>();
									goodsList.addAll(goodsAdapter.getList());
									save(goodsList);
								}
								//清空指定商品列表
								waveGoodses.clear();
								goodsAdapter.setList(waveGoodses);
							} else {
								CustomToast.showToast(mContext, "没有符合条件的订单生成波次");
							}
						} else {
							errorString = res.getResponse().getError_info();
							CustomToast.showToast(mContext, errorString);
						}
					} catch (Exception e) {
						e.printStackTrace();
						speak(2);
						CustomToast.showToast(mContext, "波次生成失败");
					}
				}
			}

			// A JSON error body only closes the progress dialog; no message or sound follows.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed()) {
					if (mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
				}
			}
		});

	}

	/**
	 * 获取商品信息
	 */
	@SuppressWarnings("unchecked")
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodsInfo() {
		edt_goods_code.setText("");
		// A local dialog, so each lookup closes only its own progress dialog.
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.positiongoods.list");
		params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		params.put("BarCode", goods_code);

		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, dialog);
				} else if (errorCode == 0) {
					clear();
					String goodsListStr = response.optString("goods_list");
					if (!TextUtils.isEmpty(goodsListStr)) {
						List<GoodsWarehouse> parseArray = JSON.parseArray(goodsListStr, GoodsWarehouse.class);
						if (parseArray != null && parseArray.size() > 0) {
							// Only the first returned row is used.
							mGoods = parseArray.get(0);
							if (mGoods != null) {
								speak(sound_type);
							}
						} else {
							speak(2);
							return;
						}

						boolean isList = false;
						waveGoodses = goodsAdapter.getList();
						for (GoodsWarehouse wareHouse : waveGoodses) {
							// Duplicates are detected by barcode; a repeat shows a toast, plays
							// sound 2 and is not added.
							if (wareHouse.getBarcode().equals(mGoods.getBarcode())) {
								isList = true;
								break;
							}
						}
						if (isList) {
							CustomToast.showToast(mContext, "已添加该商品");
							speak(2);
							return;
						}

						// The first item is added through setList and later ones through the
						// adapter's add.
						if (waveGoodses.size() < 1) {
							waveGoodses.add(mGoods);
							goodsAdapter.setList(waveGoodses);
						} else {
							goodsAdapter.add(mGoods);
						}
					}
				} else {
					speak(2);
					clear();
					String errorString = response.optString("error_info");
					CustomToast.showToast(mContext, errorString);
					mLastBarCode = "";
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
				clear();
				mLastBarCode = "";
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
				clear();
				mLastBarCode = "";
			}
		});
	}
	
	/**
	 * 获取货位信息
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getHWInfo() {
		edt_goods_code.setText("");
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.com.shelf.goodscount");
		params.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		params.put("positionsname", goods_code);
		params.put("OperationType", "1");
		params.put("ID", "0");

		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == -2) {
					LoginOutUtil.logout(mContext, mHandler, 500, dialog);
				} else if (errorCode == 0) {
					clear();
					String goodsListStr = response.optString("goods_list");
					if (!TextUtils.isEmpty(goodsListStr)) {
						List<WaveStorageGoods> parseArray = JSON.parseArray(goodsListStr, WaveStorageGoods.class);
						WaveStorageGoods mGoods = null;
						if (parseArray != null && parseArray.size() > 0) {
							mGoods = parseArray.get(0);
						}
						if (mGoods == null) {
							speak(2);
							return;
						}

						boolean isList = false;
						List<WaveStorageGoods> list = alloAdapter.getList();
						for (WaveStorageGoods good : list) {
							// Duplicates are detected by shelf ID.
							if (good.getId().equals(mGoods.getId())) {
								isList = true;
								break;
							}
						}
						if (isList) {
							CustomToast.showToast(mContext, "已添加该货架");
							speak(2);
							return;
						}

						if (list.size() < 1) {
							list.add(mGoods);
							alloAdapter.setList(list);
						} else {
							alloAdapter.add(mGoods);
						}
						// The success sound plays only after the shelf has been added.
						speak(sound_type);
					}
				} else {
					speak(2);
					clear();
					String errorString = response.optString("error_info");
					CustomToast.showToast(mContext, errorString);
					mLastBarCode = "";
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
				clear();
				mLastBarCode = "";
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				speak(2);
				clear();
				mLastBarCode = "";
			}
		});
	}


	/**
	 * Empties the input and returns focus to it so the next scan goes there.
	 */
	private void clear() {
		edt_goods_code.setText("");
		edt_goods_code.requestFocus();
	}

	/**
	 * Builds the picker once and reuses it; what it shows depends on the adapter's type and list
	 * set by the caller.
	 */
	private void showMyDialog() {

		if (thisDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			View layout = getLayoutInflater().inflate(R.layout.dialog_picker, null);
			builder.setView(layout);
			lv_pick = (ListView) layout.findViewById(R.id.lv_pick);
			lv_pick.setOnItemClickListener(this);
			thisDialog = builder.create();
			lv_pick.setAdapter(adapter);
		}

		thisDialog.show();
	}
	
	/**
	 * Example: with single_no 3, the batch becomes 4 and is saved to preferences. Each goods row
	 * is then stored with single_no "4". The rows are saved with saveAll and saved again after the
	 * batch number is set.
	 */
	private void save(List<GoodsWarehouse> goodsList) {
		single_no ++;
		PreferenceUtils.setPrefInt(mContext, "single_no", single_no);
		DataSupport.saveAll(goodsList);
		//更新商品列表 批次
		for (int i = 0; i < goodsList.size(); i++) {
			GoodsWarehouse goodsWarehouse = goodsList.get(i);
			goodsWarehouse.setSingle_no("" + single_no);
			goodsWarehouse.save();
		}
	}
	
	/**
	 * Once the stored batch count reaches 5, deletes rows whose batch is below single_no. onResume
	 * loads the field from the same preference just before this call; for example, with 6, batches
	 * 1 to 5 are removed.
	 */
	private void del() {
		int singleNo = PreferenceUtils.getPrefInt(mContext, "single_no", 0);
		if (singleNo >= 5) {
			DataSupport.deleteAll(GoodsWarehouse.class, "single_no < ? ", "" + single_no);
		}
	}

	/**
	 * Builds the summary dialog once, with pull-to-refresh and load-more turned off, then
	 * refreshes its rows from list on every call before showing it.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showLogisticsDialog() {

		if (logisticsDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			View layout = getLayoutInflater().inflate(R.layout.dialog_order_collecting, null);
			builder.setView(layout);
			lv_collecting = (XListView) layout.findViewById(R.id.lv_collecting);
			logisticsDialog = builder.create();
			lv_collecting.setAdapter(logisticsAdapter);
			lv_collecting.setPullLoadEnable(false);
			lv_collecting.setPullRefreshEnable(false);
			lv_collecting.setOnItemClickListener(this);
		}
		logisticsAdapter.setList(list);
		if (!isDestroyed()) {
			logisticsDialog.show();
		}

	}

	/**
	 * Refills the shared logTypes list with one LogisticsInfo per label: order types for 2 and
	 * modes for 3. The same list instance is returned each time.
	 */
	private List getList(int type) {
		logTypes.clear();
		String[] strings = null;
		switch (type) {
		case 2:
			strings = orderTypes;
			break;
		case 3:
			strings = creatTypes;
			break;

		default:
			break;
		}

		for (int i = 0; i < strings.length; i++) {
			logTypes.add(new LogisticsInfo(strings[i]));
		}

		return logTypes;

	}

	/**
	 * Returning false leaves the long press unconsumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

		showDelDialog(position);
		return false;
	}

	/**
	 * Whether goods or shelves are affected is decided from the mode text, both for the message
	 * and again when OK is pressed.
	 */
	private void showDelDialog(final int position) {

		String message = "";
		if (tv_creat_type.getText().toString().equals("按指定货品生成")) {
			message = "是否从列表中删除该货品";
		}else {
			message = "是否从列表中删除该货架";
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (tv_creat_type.getText().toString().equals("按指定货品生成")) {
					goodsAdapter.remove(position);
				}else {
					alloAdapter.remove(position);
				}
				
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

	/**
	 * OK closes this screen. "波次配货" opens WavesRelevanceVanActivity with the client name as
	 * waveLogo and keeps this screen open. noticeDialog is replaced on every call.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showWaveDialog(final String waveCount, final String waveLogo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("已成功生成" + waveCount + "个波次");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				noticeDialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton("波次配货", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mContext, WavesRelevanceVanActivity.class);
				intent.putExtra("waveLogo", waveLogo);
				startActivity(intent);
				noticeDialog.dismiss();
			}
		});
		noticeDialog = builder.create();
		if (!isDestroyed()) {
			noticeDialog.show();
		}
	}

	
}

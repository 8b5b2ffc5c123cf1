/*
 * Runs the pick-by-order screen. A scanned or typed order, logistics or original number is sent to
 * the server. The goods list that comes back is merged with any rows stored locally through
 * LitePal, shown in an XListView, and saved again under the order number. Starting work first runs
 * a refund check, then posts a log entry and either uploads the operator for the scanned code or
 * goes straight to the item-by-item or list picking screen, passing the goods and order ids as
 * extras and finishing this screen. Fields such as mBarCode, tradeno, tradeID, mOrders and
 * mPD_dialog are shared by these asynchronous callbacks, so each request reads whatever the last
 * scan or response left there. Server calls post a method name plus a basic map to the stored
 * address, and most of them treat error_code -2 as a logout.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.TradeAdapter;
import com.df.cloud.bean.PicRegister;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.bean.TradePackageBean;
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

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

/**
 * The listener interface serves the refund-notice buttons and the two overflow-menu entries, all
 * dispatched by view id in onClick.
 */
public class TradeActivity extends BaseActivity implements View.OnClickListener {
	private Context mContext;
	private View view;

	private TextView tv_des, tv_car;

	/**
	 * 订单号物流单号列表
	 */
	private TextView tv_list;
	private ScanEditText et_barcode;
	private Button btn_pick;
	private XListView lv_instock_order;
	private TextView tv_right;
	private ImageView iv_camera;
	/**
	 * 客户备注
	 */
	private TextView tv_customer_remark;
	/**
	 * 客服备注
	 */
	private TextView tv_customer_servicer_remark;
	/**
	 * 追加备注
	 */
	private TextView tv_add_to_remark;

	private LinearLayout ll_remark;

	/**
	 * Goods list parsed from the latest server response; setData merges saved pick counts into it
	 * and then makes it the shown list, so mOrders and orderGoods point at the same list
	 * afterwards.
	 */
	private List<TradeGoods> orderGoods;
	/**
	 * Rows shown by the adapter and passed to the picking screens; it is replaced by reference in
	 * several places, so each replacement is followed by mInstockOrderAdapter.setList to keep the
	 * adapter on the same list.
	 */
	private List<TradeGoods> mOrders = new ArrayList<TradeGoods>();
	private boolean scanVoice;
	/**
	 * Progress dialog shared by getOrderInfo and getRefund; tradeRegister opens none of its own
	 * and only cancels the one left by the refund check.
	 */
	private ProgressDialog mPD_dialog;

	private AlertDialog.Builder builder;
	private TradeAdapter mInstockOrderAdapter;
	private Dialog noticeDialog;
	/**
	 * Server trade id and number from the last order response; startOperation falls back to the
	 * first row's values when tradeID is still empty.
	 */
	private String tradeID;
	private String tradeno;
	/**
	 * Last scanned code; sent as TradeNO, used as the code in the operator upload, and compared
	 * with tradeno to choose the header label. Empty after reset.
	 */
	private String mBarCode = "";

	private String picname;

	private String goods_name;

	private String picurl;

	private String customer_remark;

	private String customer_servicer_remark;

	private String add_to_remark;

	private PopupWindow mPopupWindow;

	private View popView;

	/**
	 * Index into mOrders, taken from a list position minus one; the refund check passes it on to
	 * the picking screen.
	 */
	private int mSelectPosition = 0;

	/**
	 * True when the scanned code equals the returned order number; sent to the picking screens as
	 * "isorder".
	 */
	private boolean isOrderType = true;

	
	private boolean order_split;
	private String mLastBarCode = "";
	/**
	 * Passed to speak after a successful order lookup.
	 */
	private int sound_type;

	/**
	 * Bound to the main looper so the re-fetch runs on the UI thread. Only message 100 does
	 * anything here: it repeats the order lookup with the current mBarCode. The order lookup and
	 * the operator upload pass 100 to LoginOutUtil.logout, while the picture query and the refund
	 * check pass 200, which this handler ignores.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 收到100时重新获取订单
			if (msg.what == 100) {
				getOrderInfo();
			}
		}
	};

	/**
	 * Reads the split and voice settings once; order_split is read again on every resume so a
	 * changed setting applies to the next lookup.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade);
		mContext = this;
		initView();
		initTitle();
		Util.setModuleUseNum("按单拣货");
		order_split = PreferenceUtils.getPrefBoolean(mContext, "order_split", false);
		scanVoice = PreferenceUtils.getPrefBoolean(mContext, "scan_voice", false);
		// Shows the stored login name as a toast each time the screen is created.
		CustomToast.showToast(mContext, "当前登录账户：" + PreferenceUtils.getPrefString(mContext, "loginname", null));
	}

	/**
	 * Acts only when the intent this screen was started with carries isFinshed true: it shows
	 * which order or logistics number finished picking and speaks a completion phrase when scan
	 * voice is on.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (getIntent() != null && getIntent().getBooleanExtra("isFinshed", false)) {
			String orderNo = getIntent().getStringExtra("order_no");
			boolean isorder = getIntent().getBooleanExtra("isorder", true);
			tv_list.setVisibility(View.VISIBLE);
			String msg = isorder ? "订单号 " + orderNo + " 的配货已完成" : "物流单号 " + orderNo + " 的配货已完成";
			CustomToast.showToast(mContext, msg);
			if (scanVoice) {
				speak("配货已完成！");
			}
		}
		order_split = PreferenceUtils.getPrefBoolean(mContext, "order_split", false);
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		// The list has both pull-to-refresh and load-more turned off, so its rows change only
		// through setList calls in this class.
		tv_list = (TextView) findViewById(R.id.tv_list);
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		et_barcode.setHint("订单号/物流单号/原始单号");
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		btn_pick = (Button) findViewById(R.id.btn_confirm);
		lv_instock_order = (XListView) findViewById(R.id.lv_order);

		tv_customer_remark = (TextView) findViewById(R.id.tv_customer_remark);
		tv_customer_servicer_remark = (TextView) findViewById(R.id.tv_customer_servicer_mark);
		tv_add_to_remark = (TextView) findViewById(R.id.tv_add_to_mark);
		ll_remark = (LinearLayout) findViewById(R.id.ll_remark);

		// 禁止加载更多
		lv_instock_order.setPullLoadEnable(false);
		// 禁止下拉刷新
		lv_instock_order.setPullRefreshEnable(false);
		mInstockOrderAdapter = new TradeAdapter(mContext, mOrders);
		// Text size comes from the goods_by_trade_text_size string preference, defaulting to "12".
		mInstockOrderAdapter.setTextSize(PreferenceUtils.getPrefString(mContext, "goods_by_trade_text_size", "12"));
		mInstockOrderAdapter.setType(2);
		lv_instock_order.setAdapter(mInstockOrderAdapter);
		iv_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera icon acts as a manual submit. An empty field does nothing, and unlike
				// the scan path the typed code is sent without Util.getFiltrationBarcode.
				if ("".equals(et_barcode.getText().toString())) {
					return;
				}
				mBarCode = et_barcode.getText().toString();
				
				// mLastBarCode holds the previous code scanned; each code is compared with it,
				// giving sound 0 for the same code and 1 for a different one.
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				
				if (!TextUtils.isEmpty(mBarCode)) {
					InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					m.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
					// getGoodsInfos clears the field and then runs the lookup with mBarCode, which
					// already holds the code.
					getGoodsInfos();
				}
			}
		});

		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {

			@Override
			public boolean onScan() {
				// Scanner path: the raw field text decides the sound type before any filtering.
				mBarCode = et_barcode.getText().toString();
				
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarCode;
					sound_type = 0;
				} else if (mLastBarCode.equals(mBarCode)) {
					sound_type = 0;
				} else {
					sound_type = 1;
					mLastBarCode = mBarCode;
				}
				
				if (!TextUtils.isEmpty(mBarCode)) {
					// mBarCode is replaced by the filtered code that is actually sent, while the
					// repeat check above compared unfiltered text.
					mBarCode = Util.getFiltrationBarcode(mBarCode);
					InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					m.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0);
					getGoodsInfos();
				}
				return false;
			}
		});

		lv_instock_order.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list's first position is not a goods row, so positions shift by one; a tap
				// is ignored when nothing is loaded.
				if (position > 0 && mOrders.size() > 0) {
					mSelectPosition = position - 1;
					TradeGoods tradeGoods = mOrders.get(mSelectPosition);
					// A row counts as done when its picked count reaches the ordered count or is
					// negative, e.g. count 3 with downcount 3 stops here, while downcount 1 goes
					// on to the refund check.
					if (tradeGoods.getGoods_count() <= tradeGoods.getGoods_downcount() || tradeGoods.getGoods_downcount() < 0) {
						CustomToast.showToast(mContext, "当前货品已经配货完成");
						return;
					}
					// The tap only sets mSelectPosition; the refund check then starts picking at
					// that index, always passing the first row as the goods.
					getRefund();
				}
			}
		});

		// Copies the row's picture name, goods name and url into fields that getGoodspic reads.
		// The adapter reports a direct mOrders index here, without the minus-one shift used for
		// list clicks.
		mInstockOrderAdapter.setOnItemPicClick(new TradeAdapter.ItemPicClick() {

			@Override
			public void setOnItemPicClick(int position) {
				picname = mOrders.get(position).getPicname();
				goods_name = mOrders.get(position).getGoods_name();
				picurl = mOrders.get(position).getPicurl();
				getGoodspic();
			}
		});

		lv_instock_order.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the long press, so the normal item click does not also
				// fire.
				if (position > 0) {
					mSelectPosition = position - 1;
					showMyDialog();
				}
				return true;
			}
		});

		// Goes through the same refund check as a row tap, using whatever mSelectPosition was last
		// set, 0 until a row is tapped or long-pressed.
		btn_pick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 退款检测
				getRefund();
			}
		});
	}

	private void getGoodsInfos() {
		clear();
		getOrderInfo();
	}

	/**
	 * 商品标记已拣货对话框
	 */
	private void showMyDialog() {
		// The custom layout is set on the window after show(), once the dialog has built its own
		// content, so it replaces that content.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_mark);
		TextView tv_mark = (TextView) window.findViewById(R.id.tv_mark);
		final TradeGoods info = mOrders.get(mSelectPosition);
		boolean flag = false;
		// Fully picked rows (downcount at least count) offer to clear the mark; the rest offer to
		// mark everything picked.
		if (info.getGoods_count() <= info.getGoods_downcount()) {
			flag = true;
		}
		if (flag) {
			tv_mark.setText("取消拣货标记");
		} else {
			tv_mark.setText("标记为已拣货");
		}
		final boolean isOver = flag;
		tv_mark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.cancel();
				// Clearing sets downcount to 0, and marking sets it to goods_count, e.g. count 5
				// becomes downcount 5. save() writes the row through LitePal so a later setData
				// merge restores it, and the adapter is then told the changed index.
				if (isOver) {
					info.setGoods_downcount(0);
					info.save();
				} else {
					info.setGoods_downcount(info.getGoods_count());
					info.save();
				}

				mInstockOrderAdapter.setSelectPosition(mSelectPosition);
			}
		});
	}

	/**
	 * 开始拣货操作
	 */
	private void startOperation(TradeGoods mSelectGoods, int mSelectPosition) {
		// The first row's trade id and number, stamped there by setData, are used when no lookup
		// filled tradeID; this needs mOrders to be non-empty.
		if (TextUtils.isEmpty(tradeID)) {
			tradeID = mOrders.get(0).getTrade_id();
			tradeno = mOrders.get(0).getTradeNo();
		}

		// The log request is fired and not awaited; picking continues whatever its outcome.
		getWriteLog();

		// 判断是否是PDA自动登记 true
		if (PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false)) {
			// 物流登记
			tradeRegister(PreferenceUtils.getPrefString(mContext, "loginname", ""), mSelectGoods, mSelectPosition);
			return;
		}
		// 判断是逐件拣货还是列表拣货 true为逐件拣货 false列表拣货
		Intent intent;
		// With autorelatedeliverier on, tradeRegister opens the picking screen itself after a
		// successful upload, which is why the method returns above. Otherwise
		// trade_scaned_goods_picking, default true, selects the item-by-item screen and false the
		// list screen.
		if (PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_goods_picking", true)) {
			// 逐件拣货跳转
			intent = new Intent(mContext, TradeOperationActivity.class);
		} else {
			// 列表拣货跳转
			intent = new Intent(mContext, TradeListPickingActivity.class);
		}
		// Extras shared by both picking screens: the goods list under "checkorder_no" plus order
		// number, trade id, selected index and whether the scan was an order number. tradeRegister
		// builds the same set.
		Bundle bundle = new Bundle();
		intent.putExtra("postion", mSelectGoods.getPosition_name());
		intent.putExtra("order_no", tradeno);
		intent.putExtra("selectposition", mSelectPosition);
		intent.putExtra("intent_tradeid", tradeID);
		intent.putExtra("intent_tradeno", tradeno);
		intent.putExtra("isorder", isOrderType);
		// The cast requires mOrders to be an ArrayList of Parcelable rows; any other List
		// implementation would throw ClassCastException here.
		bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) mOrders);
		intent.putExtras(bundle);
		startActivity(intent);
		// This screen ends once picking starts; its completion message in onResume depends on the
		// intent it is later started with.
		finish();
	}

	/**
	 * 加入日志记录
	 */
	private void getWriteLog() {
		// Posts a fixed start-of-picking log entry for tradeID. A non-zero error_code or a failed
		// request only produces the error sound, plus a toast of error_info on a non-zero code.
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.writelog");
		map.put("OrderType", "订单");
		map.put("Trade_ID", tradeID);
		map.put("Content", "开始按单拣货（PDA）");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				int error_code = response.optInt("error_code");
				if (error_code != 0) {
					speak(2);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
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
	 * A row that already has picurl is shown directly in mode 2; otherwise the picture is queried
	 * by picname and shown in mode 1. The progress dialog here is a local variable, separate from
	 * the mPD_dialog field.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {
		if (!TextUtils.isEmpty(picurl)) {
			showPicDialog(picurl, goods_name, 2);
		} else {
			final ProgressDialog mPD_dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
			HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
			map.put("method", "wdgj.pda.picture.query");
			map.put("picname", picname);
			// picflag is 2 when the stored "name" preference equals one fixed value and 1 for
			// every other name.
			if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_tenant_a")) {
				map.put("picflag", "2");
			} else {
				map.put("picflag", "1");
			}
			RequestParams params = HttpUtil.getMapToRequestParams(map);
			RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
					int error_code = response.optInt("error_code");
					// -2 ends the session with message 200, which mHandler does not act on. On 0,
					// the error_info text is passed to showPicDialog as the picture if it is
					// non-empty; any other code speaks an error and toasts error_info.
					if (error_code == -2) {
						LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
					} else if (error_code == 0) {
						String error_info = null;
						try {
							error_info = response.optString("error_info");
						} catch (Exception e) {
							CustomToast.showToast(mContext, "图片过大，无法显示！");
							speak(2);
						}
						if (!TextUtils.isEmpty(error_info)) {
							speak(0);
							showPicDialog(error_info, goods_name, 1);
						}
					} else {
						speak(2);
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
					speak(2);
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
						mPD_dialog.cancel();
					}
					speak(2);
				}
			});
		}
	}

	/**
	 * 按单拣货，物流登记
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void tradeRegister(final String operator, final TradeGoods info, final int mSelectPosition) {
		// Uploads one operator record for the scanned code. The content becomes
		// {"packageoperators":[...]} with a single PicRegister built from mBarCode, the operator,
		// an empty string and "1"; e.g. operator "op" and code "123" give one array entry for code
		// 123.
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.operator.upload");
		List<PicRegister> listRegister = new ArrayList<PicRegister>();
		listRegister.add(new PicRegister(mBarCode, operator, "", "1"));
		
		String operList = JSONArray.toJSONString(listRegister);
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		builder.append("\"packageoperators\":");
		builder.append(operList);
		builder.append("}");
		Logger.d(builder.toString());
		map.put("content", builder.toString());
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				// Cancels the progress dialog left by the refund check.
				if (mPD_dialog != null && mPD_dialog.isShowing() && !isDestroyed()) {
					mPD_dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					// -2 logs out with message 100, which makes mHandler repeat the order lookup.
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				} else if (error_code == 0) {
					// Success clears the input, opens the same picking screen startOperation would
					// with the same extras, then finishes.
					clear();
					speak(0);
					CustomToast.showToast(mContext, "登记成功");
					// 判断是逐件拣货还是列表拣货 true为逐件拣货 false列表拣货
					Intent intent;
					if (PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_goods_picking", true)) {
						// 逐件拣货跳转
						intent = new Intent(mContext, TradeOperationActivity.class);
					} else {
						// 列表拣货跳转
						intent = new Intent(mContext, TradeListPickingActivity.class);
					}
					Bundle bundle = new Bundle();
					intent.putExtra("postion", info.getPosition_name());
					intent.putExtra("order_no", tradeno);
					intent.putExtra("selectposition", mSelectPosition);
					intent.putExtra("intent_tradeid", tradeID);
					intent.putExtra("intent_tradeno", tradeno);
					intent.putExtra("isorder", isOrderType);
					bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) mOrders);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else {
					// A server refusal keeps the user here with the input cleared and error_info
					// shown.
					clear();
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
					speak(2);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Unlike onSuccess, this cancels without checking isShowing.
				if (mPD_dialog != null && !isDestroyed()) {
					mPD_dialog.cancel();
				}
				// A failed call may still carry an XML body; it is parsed, and error_code 0 there
				// counts as a successful registration and opens the picking screen as in onSuccess.
				if (!TextUtils.isEmpty(responseString)) {
					TradePackageBean packageBean = null;
					try {
						packageBean = HttpUtil.xml2obj(responseString, new TypeToken<TradePackageBean>() {
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If parsing failed, packageBean stays null and nothing further happens: no
					// sound and no clearing of the input.
					if (packageBean != null) {
						int mErrorcode = packageBean.getResponse().getError_code();
						if (mErrorcode == -2) {
							LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
						} else if (mErrorcode == 0) {
							clear();
							speak(0);
							CustomToast.showToast(mContext, "登记成功");
							Intent intent;
							if (PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_goods_picking", true)) {
								intent = new Intent(mContext, TradeOperationActivity.class);
							} else {
								intent = new Intent(mContext, TradeListPickingActivity.class);
							}
							Bundle bundle = new Bundle();
							intent.putExtra("postion", info.getPosition_name());
							intent.putExtra("order_no", tradeno);
							intent.putExtra("selectposition", mSelectPosition);
							intent.putExtra("intent_tradeid", tradeID);
							intent.putExtra("intent_tradeno", tradeno);
							intent.putExtra("isorder", isOrderType);
							bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) mOrders);
							intent.putExtras(bundle);
							startActivity(intent);
							finish();
						} else {
							clear();
							String error_info = packageBean.getResponse().getError_info();
							speak(2);
							CustomToast.showToast(mContext, error_info);
						}
					}
				} else {
					// An empty body counts as a plain failure: the input is cleared and the error
					// sound plays.
					clear();
					speak(2);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (mPD_dialog != null && !isDestroyed()) {
					mPD_dialog.cancel();
				}
				// JSON error responses are not inspected; the input is cleared and the error sound
				// plays.
				clear();
				speak(2);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 顶部标题栏
	 */
	private void initTitle() {
		TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
		tv_right = (TextView) findViewById(R.id.top_btn_right);
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_right.setText("• • •");
		tv_right.setVisibility(View.VISIBLE);
		tv_title.setText("按单拣货");
		tv_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popUpMyOverflow();
			}
		});
	}

	/**
	 * 初始化运单号录入框
	 */
	private void clear() {
		// Only empties and focuses the input field; mBarCode keeps the code, so callbacks that run
		// after clear() still see it.
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	/**
	 * Looks up the scanned code. With order_split on, OperationType follows the two split
	 * settings: both on give 1, simple only 2, complex only 3, and neither leaves it out. With
	 * order_split off it is never sent. WareHouse_ID is the stored warehouse id, or 0 when unset.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {
		// Kept in the field so the callbacks can cancel it and pass it to LoginOutUtil.logout on
		// -2; each lookup overwrites the reference.
		mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.trade.get");
		map.put("TradeNO", mBarCode);
		if (order_split) {
			// 简单拆分
			boolean simple = PreferenceUtils.getPrefBoolean(mContext, "order_simple_split", false);
			// 复杂拆分
			boolean complet = PreferenceUtils.getPrefBoolean(mContext, "order_complet_split", false);
			if (simple && complet) {// 按单拣货参数OperationType :1 （简单拆分、复杂拆分）
				map.put("OperationType", "1");
			} else {
				if (simple) {// 按单拣货参数OperationType :2（简单拆分）
					map.put("OperationType", "2");

				} else {
					if (complet) {// 复杂拆分OperationType:3
						map.put("OperationType", "3");
					}
				}
			}
		}
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Util.hideInput(mContext, et_barcode);
				Logger.json(response.toString());
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
				} else if (error_code == 0) {
					// The raw goods_list is appended to the local trade log, tagged with the
					// scanned code, before it is parsed.
					clear();
					String goods_list = response.optString("goods_list");
					writeData("单号===" + mBarCode + ">>>" + goods_list);
					String stockout = response.optString("bstockout");
					// 1表示已经出库
					if (!TextUtils.isEmpty(stockout) && stockout.equals("1") && !"sample_tenant_b".equals(PreferenceUtils.getPrefString(mContext, "name", ""))) {
						speak(2);
						CustomToast.showToast(mContext, "订单已出库");
						return;
					}
					// speak receives the repeat-or-new value worked out when the code was scanned.
					speak(sound_type);
					// Parsed with fastjson. Order number, id and the three remarks are kept in
					// fields for customerRemarkHideOrShow, setData and later requests.
					orderGoods = JSONArray.parseArray(goods_list, TradeGoods.class);
					// 订单号
					tradeno = response.optString("tradeno");
					// 订单id
					tradeID = response.optString("tradeid");
					customer_remark = response.optString("CustomerRemark");
					customer_servicer_remark = response.optString("remark");
					add_to_remark = response.optString("AppendRemark");
					String ispickup = response.optString("ispickup");
					// ispickup "1" with goods asks before showing the list; cancelling leaves the
					// rows on screen as they were.
					if (!TextUtils.isEmpty(ispickup) && ispickup.equals("1") && orderGoods != null && orderGoods.size() > 0) {
						showTradePickedDialog();
						return;
					}

					// An empty goods list only hides the confirm button, and the old rows stay
					// shown.
					if (orderGoods != null && orderGoods.size() > 0) {
						setData();
					} else {
						btn_pick.setVisibility(View.GONE);
					}

				} else {
					speak(2);
					btn_pick.setVisibility(View.GONE);
					clear();
					if (mInstockOrderAdapter != null) {
						// On an error response a fresh empty list replaces mOrders and is handed
						// to the adapter, so the screen empties.
						mOrders = new ArrayList<TradeGoods>();
						mInstockOrderAdapter.setList(mOrders);
					}
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Transport failures hide the confirm button and clear the text, but leave the
				// current rows and order ids in place.
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				speak(2);
				btn_pick.setVisibility(View.GONE);
				et_barcode.setText("");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				speak(2);
				btn_pick.setVisibility(View.GONE);
				et_barcode.setText("");
			}
		});
	}

	/**
	 * Remarks show only when SHOW_TRADE_REMARK is on. Each line hides when its text is empty, and
	 * the block hides when all three are empty; e.g. with only an appended remark, one line shows
	 * inside the block.
	 */
	private void customerRemarkHideOrShow() {
		// 显示备注
		if (PreferenceUtils.getPrefBoolean(mContext, "SHOW_TRADE_REMARK", false)) {
			if (TextUtils.isEmpty(customer_remark)) {
				tv_customer_remark.setVisibility(View.GONE);
			} else {
				tv_customer_remark.setText("客户备注：" + customer_remark);
				tv_customer_remark.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(customer_servicer_remark)) {
				tv_customer_servicer_remark.setVisibility(View.GONE);
			} else {
				tv_customer_servicer_remark.setText("客服备注：" + customer_servicer_remark);
				tv_customer_servicer_remark.setVisibility(View.VISIBLE);
			}

			if (TextUtils.isEmpty(add_to_remark)) {
				tv_add_to_remark.setVisibility(View.GONE);
			} else {
				tv_add_to_remark.setText("追加备注：" + add_to_remark);
				tv_add_to_remark.setVisibility(View.VISIBLE);
			}
			if (TextUtils.isEmpty(customer_remark) && TextUtils.isEmpty(customer_servicer_remark) && TextUtils.isEmpty(add_to_remark)) {
				ll_remark.setVisibility(View.GONE);
			} else {
				ll_remark.setVisibility(View.VISIBLE);
			}
		} else {
			ll_remark.setVisibility(View.GONE);
		}
	}

	/**
	 * OK continues into setData with the freshly parsed goods, and cancel just closes. The dialog
	 * is not shown once the activity is destroyed.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showTradePickedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("当前订单已拣货，是否继续？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setData();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		if (!isDestroyed()) {
			noticeDialog.show();
		}
	}

	/**
	 * 显示并保存拣货数据
	 */
	private void setData() {
		// Precondition: orderGoods is non-empty, which both callers check, since the first row is
		// read before any size test.
		btn_pick.setVisibility(View.VISIBLE);
		tv_list.setVisibility(View.VISIBLE);
		tv_right.setVisibility(View.VISIBLE);

		// 是否显示备注
		customerRemarkHideOrShow();

		// The first row is stamped with the trade id and number, which startOperation reads back
		// when tradeID is empty.
		TradeGoods tradeGoods = orderGoods.get(0);
		tradeGoods.setTrade_id(tradeID);
		tradeGoods.setTradeNo(tradeno);
		orderGoods.set(0, tradeGoods);
		boolean flag = false;
		StringBuilder mInvalid = new StringBuilder();
		// mOrders stays null unless a saved copy of this order is found, and the merge loop below
		// treats null as nothing saved.
		mOrders = null;
		List<String> mOrderIDS = null;
		try {
			// getAllOrderid returns one trade_no per saved row, so duplicates are normal and
			// contains needs only one match. A database exception counts as not saved.
			mOrderIDS = getAllOrderid();
			if (mOrderIDS != null && mOrderIDS.size() > 0) {
				if (mOrderIDS.contains(tradeno)) {
					// 单据从本地获取
					mOrders = DataSupport.where("trade_no = ? ", tradeno).find(TradeGoods.class);
					flag = true;
				} else {
					flag = false;
				}
			}
		} catch (Exception e) {
			flag = false;
		}

		if (mOrders != null) {
			// Merge by barcode: a saved row's picked count is copied onto the new row with the
			// same barcode, and saved rows with no match are listed as removed goods. Example:
			// saved A with 2 picked and B, server returns A and C: A shows 2 picked, C keeps the
			// server value, and B is reported as 【code,spec】.
			for (TradeGoods instock : mOrders) {
				boolean iscontain = false;
				for (TradeGoods scan : orderGoods) {
					if (instock.getBarcode().equals(scan.getBarcode())) {
						iscontain = true;
						scan.setGoods_downcount(instock.getGoods_downcount());
						break;
					}
				}
				if (!iscontain) {
					// Entries are joined with commas, the first without a leading comma.
					if (TextUtils.isEmpty(mInvalid.toString())) {
						mInvalid.append("【" + instock.getGoods_code() + "," + instock.getSpec_name() + "】");
					} else {
						mInvalid.append(",");
						mInvalid.append("【" + instock.getGoods_code() + "," + instock.getSpec_name() + "】");
					}
				}
			}
		}
		// From here the shown list is the server list, carrying the merged counts.
		mOrders = orderGoods;
		if (mOrders.size() == 0) {
			CustomToast.showToast(mContext, "单据不存在数据，请尝试重新扫描");
			speak(2);
			btn_pick.setVisibility(View.GONE);
			return;
		}
		// With no scan, the header shows tradeno and isOrderType is left as it was. A scan equal
		// to the returned order number gets the order-number label and isOrderType true; any other
		// scan gets the generic number label and false.
		if (TextUtils.isEmpty(mBarCode)) {
			tv_list.setText("订单号：" + tradeno);
		} else {
			if (!TextUtils.isEmpty(tradeno) && tradeno.equals(mBarCode)) {
				tv_list.setText("订单号：" + mBarCode);
				isOrderType = true;
			} else {
				tv_list.setText("单号：" + mBarCode);
				isOrderType = false;
			}
		}

		mInstockOrderAdapter.setList(mOrders);

		// 订单未保存
		if (!flag) {
			// Not saved before: every row is written and tagged with tradeno.
			save();
		}
		// When the order was already saved, the saved rows for this order are deleted and the
		// current list is saved again, so the shown rows carry the trade number and removed goods
		// stop being merged in.
		if (flag) {
			DataSupport.deleteAll(TradeGoods.class, "trade_no = ? ", tradeno);
			save();
		}
		// With trade_scaned_picking on, the refund check and picking start at once, and removed
		// goods only get a toast; otherwise they get a dialog to dismiss.
		if (PreferenceUtils.getPrefBoolean(mContext, "trade_scaned_picking", false)) {
			getRefund();
			if (!TextUtils.isEmpty(mInvalid.toString())) {
				CustomToast.showToast(mContext, mInvalid.toString() + "货品已从订单中删除，请确认！");
			}
		} else {
			if (!TextUtils.isEmpty(mInvalid.toString())) {
				showGoodsChangeDialog(mInvalid.toString());
			}
		}
	}

	/**
	 * Asks the server about refund or other blocking states before picking. 0 starts picking with
	 * the first row and mSelectPosition. A positive code shows the server text in the notice
	 * dialog and, with voice on, speaks a word by code: 1 refund, 2 shipped, 3 both, 4 frozen, and
	 * any other code a generic word. The input is cleared after every response.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getRefund() {
		dialogFlag = true;
		mPD_dialog = DialogUtil.showProgressDialog(mContext, "退款检测中...", true);
		HashMap<String, String> map_pro = HttpUtil.getBasicMap(mContext);
		map_pro.put("method", "wdgj.pda.new.checkreturnorder");
		map_pro.put("tradeno", tradeno);
		map_pro.put("SearchType", "1");
		RequestParams params = HttpUtil.getMapToRequestParams(map_pro);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && mPD_dialog != null) {
					mPD_dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				System.out.print(response);
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 200, mPD_dialog);
				} else if (error_code == 0) {
					// Skipped when nothing is loaded, e.g. after an error lookup emptied the list.
					if (mOrders.size() > 0) {
						TradeGoods tradeGoods = mOrders.get(0);
						startOperation(tradeGoods, mSelectPosition);
					}
				} else if (error_code > 0) {
					String mString = response.optString("error_info");
					showNoticeDialog(mString);
					// 是否播报
					if (scanVoice) {
						String string = "异常";
						switch (error_code) {
						case 1:
							string = "退款";
							break;
						case 2:
							string = "发货";
							break;
						case 3:
							string = "退款和发货";
							break;
						case 4:
							string = "冻结";
							break;
						}
						speak(string);
					} else {
						speak(2);
					}
				} else {
					speak(2);
				}
				clear();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && mPD_dialog != null) {
					mPD_dialog.cancel();
				}
				speak(2);
				clear();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && mPD_dialog != null) {
					mPD_dialog.cancel();
				}
				speak(2);
				clear();
			}
		});
	}

	/**
	 * The layout and builder are made once and kept. Each call detaches the stored view from its
	 * previous dialog's container, because a view that still has a parent cannot be added again,
	 * then creates a new dialog from the same builder. Its buttons route to onClick.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showNoticeDialog(String mString) {
		if (noticeDialog == null) {
			builder = new AlertDialog.Builder(this);
			view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
			tv_des = (TextView) view.findViewById(R.id.tv_order_des);
			view.findViewById(R.id.tv_cancle).setOnClickListener(this);
			view.findViewById(R.id.tv_sure).setOnClickListener(this);
			builder.setView(view);
		}
		ViewGroup mGroup = (ViewGroup) view.getParent();
		if (mGroup != null) {
			mGroup.removeAllViews();
		}
		// The server message is followed by a question asking whether to continue.
		tv_des.setText(mString + "确认继续吗？");
		noticeDialog = builder.create();
		if (!isDestroyed()) {
			noticeDialog.show();
		}
	}

	/**
	 * The local dialog variable shadows the noticeDialog field, so it does not affect the refund
	 * notice.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showGoodsChangeDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(message + "货品已从订单中删除，请确认！");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		if (!isDestroyed()) {
			noticeDialog.show();
		}
	}

	/**
	 * Places the menu below the status bar and title button: yMove is the visible frame's top plus
	 * tv_right's height, e.g. 50 + 120 = 170 px down from the top-right corner.
	 */
	private void popUpMyOverflow() {
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int yMove = statusBarHeight + tv_right.getHeight();

		if (mPopupWindow == null) {
			popView = getLayoutInflater().inflate(R.layout.pw_wave_select, null);
			// Created once and reused; it is focusable, and the background drawable together with
			// outside touch lets a tap outside close it.
			mPopupWindow = new PopupWindow(popView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
			mPopupWindow.setBackgroundDrawable(new ColorDrawable());
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			popView.findViewById(R.id.ll_sort).setOnClickListener(this);
			popView.findViewById(R.id.ll_picking_car).setOnClickListener(this);
			tv_car = (TextView) popView.findViewById(R.id.tv_car);
		}
		// With rows loaded, the menu offers sorting and a reset entry; with none, sorting is
		// hidden and the second entry opens the configuration screen.
		if (mOrders.size() > 0) {
			popView.findViewById(R.id.ll_sort).setVisibility(View.VISIBLE);
			popView.findViewById(R.id.iv_car).setVisibility(View.VISIBLE);
			tv_car.setText("重置");
		} else {
			popView.findViewById(R.id.ll_sort).setVisibility(View.GONE);
			popView.findViewById(R.id.iv_car).setVisibility(View.GONE);
			tv_car.setText("配置");
		}
		mPopupWindow.showAtLocation(tv_right, Gravity.TOP | Gravity.RIGHT, 0, yMove);
	}

	/**
	 * 保存单号和商品
	 */
	private void save() {
		// saveAll first stores the rows; each row then gets trade_no and is saved again, which
		// updates the stored LitePal row so the column is filled.
		DataSupport.saveAll(mOrders);
		for (int i = 0; i < mOrders.size(); i++) {
			TradeGoods instock = mOrders.get(i);
			instock.setTrade_no(tradeno);
			instock.save();
		}
	}

	/**
	 * Raw query on the tradegoods table; the cursor is closed before returning.
	 */
	private List<String> getAllOrderid() {
		Cursor cursor = Connector.getDatabase().rawQuery("select trade_no from tradegoods", null);
		List<String> mList = new ArrayList<String>();
		while (cursor.moveToNext()) {
			mList.add(cursor.getString(cursor.getColumnIndex("trade_no")));
		}
		cursor.close();
		return mList;
	}

	/**
	 * noticeDialog is set whenever its two buttons exist, because those views are created only in
	 * showNoticeDialog.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_cancle:
			// Cancelling the refund notice empties the screen.
			noticeDialog.cancel();
			reset();
			break;
		case R.id.tv_sure:
			noticeDialog.cancel();
			// 立即配货
			if (mOrders.size() == 0) {
				return;
			}
			// Continuing despite the notice starts picking with the first row at index 0, with no
			// new refund check.
			startOperation(mOrders.get(0), 0);
			break;
		case R.id.ll_sort:
			// Label cycle: plain sort goes to up, up to down, down to up. The title button starts
			// as the overflow dots, which match none of these, so its label stays as it is, while
			// the list is reversed in every case.
			if (tv_right.getText().equals("排序")) {
				tv_right.setText("排序↑");
			} else if (tv_right.getText().equals("排序↓")) {
				tv_right.setText("排序↑");
			} else if (tv_right.getText().equals("排序↑")) {
				tv_right.setText("排序↓");
			}
			if (mOrders.size() > 0) {
				Collections.reverse(mOrders);
				mInstockOrderAdapter.notifyDataSetChanged();
			}
			mPopupWindow.dismiss();
			break;
		case R.id.ll_picking_car:
			// With rows loaded, this entry removes the order's saved rows so the next scan starts
			// from server counts, then empties the screen.
			if (mOrders.size() > 0) {
				if (!TextUtils.isEmpty(tradeno)) {
					// Saved rows are deleted using the order number as trade_no before the screen
					// is reset.
					DataSupport.deleteAll(TradeGoods.class, "trade_no = ? ", tradeno);
				}
				reset();
			} else {
				startActivity(new Intent(mContext, TradeInstallActivity.class));
			}
			mPopupWindow.dismiss();
			break;
		}
	}

	/**
	 * Clears mOrders in place, which also empties orderGoods when setData made them the same list.
	 * tradeno, tradeID and mSelectPosition keep their values.
	 */
	private void reset() {
		mOrders.clear();
		mInstockOrderAdapter.setList(mOrders);
		tv_list.setVisibility(View.GONE);
		tv_list.setText("");
		et_barcode.setText("");
		mBarCode = "";
		btn_pick.setVisibility(View.GONE);
		ll_remark.setVisibility(View.GONE);
	}

	/**
	 * Appends a timestamped line to download/trade.txt on external storage: the time, a space,
	 * then the given text, ending with CRLF.
	 */
	private void writeData(String info) {
		String root = Environment.getExternalStorageDirectory() + "/";
		String filepath = root + "download";
		String filename = "trade.txt";
		File file = new File(filepath, filename);
		// Once the file passes 500 KB (512,000 bytes) it is deleted and writing starts a new one;
		// a missing file has length 0, so it passes this check.
		if (file.length() > 1024 * 500) {
			file.delete();
			file = new File(filepath, filename);
		}
		FileWriter out = null;
		try {
			SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String timestamp = time.format(new Date());
			out = new FileWriter(filepath + "/" + filename, true);
			out.write(timestamp + " " + info + "\r\n");
			out.flush();
		} catch (IOException e) {
			// Write errors are only printed, and the lookup continues.
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}

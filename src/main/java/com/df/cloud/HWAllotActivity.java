/*
 * Runs a warehouse screen that moves stock from one storage position to another through a chain of
 * asynchronous POST requests to the server address kept in preferences. A source scan runs
 * getGoodsPosition, which loads that position's goods into mGoodsList and the adapter. Goods scans
 * then add to each row's move quantity through verify and countConvertion, or the quantity dialog
 * sets it directly. The save button either opens the target dialog, whose confirm runs
 * getInGoodsPosition and then goodsAllot, or in fast mode allots straight to a fixed target,
 * binding the goods to it first when needed. When a code is not a known position, getGoodsInfo
 * resolves it as a goods barcode, and hwSelectType tells the shared position-list dialog which
 * step to continue.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.HWAllotGoodsAdapter;
import com.df.cloud.adapter.HwListAdapter;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.HwGoods;
import com.df.cloud.bean.Position;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.model.Goods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/***
 * 货位调拨
 */
public class HWAllotActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Last code scanned in either barcode field, compared with the next scan to choose sound_type;
	 * a failed countConvertion sets it back to "" so the next scan counts as a first one.
	 */
	private String mLastBarCode = "";
	private ListView lv_hw_goods;
	private Button btn_save;
	private ImageView iv_camera1;
	private ImageView iv_camera2;
	private Context mContext;
	/**
	 * Goods on the current source position. getGoodsPosition replaces it with a new list, and each
	 * row's moveNum is what goodsAllot sends.
	 */
	private List<HwGoods> mGoodsList = new ArrayList<>();
	private HWAllotGoodsAdapter adapter;
	private ScanEditText et_barcode1; //调出货位/货品条码
	private ScanEditText et_barcode2;  //货品条码
	private EditText et_count;
	/**
	 * Working whole-number value of the quantity dialog, shared by its plus and minus buttons.
	 */
	private int count = 0;
	/**
	 * Rebuilt from scratch on each goodsAllot call from the rows whose moveNum is above zero, then
	 * serialized as order_infos.
	 */
	private List<HWGoods> AllotGoods = new ArrayList<>();
	private String mBarcode1; //调出货位
	private String mBarcode2;// 货品条码
	private int type; //搜索哪个货位的标识
	private TextView tv_list;
	/**
	 * Target position name, filled from the target dialog, from fixed_hw in fast mode, or from a
	 * pick in the position list.
	 */
	private String hwBarcode;
	private String goods_name;
	private String picname;
	private String picurl;
	/**
	 * Tells the shared position-list dialog what a pick means: 1 reloads it as the source, 2
	 * allots to it as the target, and 0 only shows the list with the title hidden.
	 */
	private int hwSelectType;
	private LinearLayout ll_goods_position_panel;
	private LinearLayout ll_goods_barcode_panel;
	private LinearLayout ll_bind;
	/**
	 * Fast-mode settings, read in onCreate and read again in onResume so changes made on the
	 * settings screen apply on return.
	 */
	private boolean fast_down_shelf;
	private String fixed_hw;
	private String fixed_sourceHw;
	/**
	 * Row chosen by getMoveNum, the last row with a positive move quantity; the fast path, the
	 * release check and ReleaseHW all read it.
	 */
	private HwGoods mGoods;

	boolean isFirsetSoft = false;
	boolean isAfterSoft = false;
	/**
	 * Target-position input dialog, built once by showMyDialog and reused on later opens.
	 */
	private Dialog thisDialog;
	private ScanEditText et_barcode;  //调入货位
	private Dialog bingDialog;
	private Dialog hwDialog;
	private HwListAdapter hwListAdapter;
	private TextView hwdialog_title;
	/**
	 * Tone passed to speak on success: 0 when the scan repeats the previous code, 1 when it
	 * differs; errors always use speak(2).
	 */
	private int sound_type;

	//重新登录后重发对应请求
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Codes 99 to 102 are what LoginOutUtil.logout is handed. 99 re-runs the picture
			// query, 100 the source-position query, 101 the target-position query and 102 the
			// position release. Any other code, such as the 200 that goodsAllot passes, falls into
			// default and nothing is re-sent.
			switch (msg.what) {
				case 99:
					getGoodspic();
					break;
				case 100:
					getGoodsPosition();
					break;
				case 101:
					getInGoodsPosition();
					break;
				case 102:
					ReleaseHW();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hw_allot);
		mContext = this;
		// Preferences are read before initView because it uses fast_down_shelf for the button
		// label and fixed_sourceHw to prefill the source field.
		fast_down_shelf = PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false);
		fixed_hw = PreferenceUtils.getPrefString(mContext, "fast_down_fixed_hw", "");
		fixed_sourceHw = PreferenceUtils.getPrefString(mContext, "fast_down_source_hw", "");
		initView();
		initTitle();
		Util.setModuleUseNum("货位调拨");
	}

	private void initView() {
		ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
		ll_goods_barcode_panel = (LinearLayout) findViewById(R.id.ll_goods_barcode_panel);
		ll_bind = (LinearLayout) findViewById(R.id.ll_bind);
		lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
		btn_save = (Button) findViewById(R.id.btn_save);
		tv_list = (TextView) findViewById(R.id.tv_list);
		iv_camera1 = (ImageView) findViewById(R.id.iv_camera1);
		iv_camera2 = (ImageView) findViewById(R.id.iv_camera2);
		et_barcode1 = (ScanEditText) findViewById(R.id.et_barcode1);
		et_barcode2 = (ScanEditText) findViewById(R.id.et_barcode2);
		// The adapter starts on mGoodsList, and clearing it leaves an empty list until a source
		// position loads.
		adapter = new HWAllotGoodsAdapter(mContext, mGoodsList);
		adapter.getList().clear();
		lv_hw_goods.setAdapter(adapter);

		et_barcode1.setHint("扫描调出货位/货品条码");
		et_barcode1.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				// sound_type is 0 for the first scan or a repeat of the remembered code, and 1 for
				// a different code. mLastBarCode then takes the current code, so each scan is
				// compared with the one before it. A failed request resets it to "".
				mBarcode1 = et_barcode1.getText().toString();
				//判断是否连续相同
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarcode1;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarcode1)) {
						sound_type = 0;
					} else {
						sound_type = 1;
					}
				}
				// Unlike the goods field, this handler always stores the current code, even when
				// it is empty.
				mLastBarCode = mBarcode1;
				// Nothing is sent for an empty field, but sound_type and mLastBarCode are still
				// updated.
				if (!TextUtils.isEmpty(mBarcode1)) {
					type = 1;
					getGoodsPosition();
				}
				return false;
			}
		});

		et_barcode2.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				String barCode = et_barcode2.getText().toString();
				Util.hideInput(mContext, et_barcode2);
				// The raw scan is filtered and then cut down; if nothing is left, the field is
				// cleared and an error tone plays.
				barCode = Util.getFiltrationBarcode(barCode);
				mBarcode2 = Util.barcodeIntercept(barCode);
				if (TextUtils.isEmpty(mBarcode2)) {
					et_barcode2.setText("");
					speak(2);
					return false;
				} else {
					//判断是否连续相同
					if (TextUtils.isEmpty(mLastBarCode)) {
						mLastBarCode = mBarcode2;
						sound_type = 0;
					} else {
						if (mLastBarCode.equals(mBarcode2)) {
							sound_type = 0;
						} else {
							sound_type = 1;
							mLastBarCode = mBarcode2;
						}
					}
					if (!TextUtils.isEmpty(mBarcode2)) {
						verify();
					}
					return false;
				}
			}
		});


		// Lets a code typed by hand into the source field be submitted with the same logic as a
		// scan.
		iv_camera1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBarcode1 = et_barcode1.getText().toString();
				//判断是否连续相同
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarcode1;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarcode1)) {
						sound_type = 0;
					} else {
						sound_type = 1;
					}
				}
				mLastBarCode = mBarcode1;
				if (!TextUtils.isEmpty(mBarcode1)) {
					type = 1;
					getGoodsPosition();
				}
			}
		});

		// Same as the goods scan handler, except the text skips Util.getFiltrationBarcode and goes
		// straight to barcodeIntercept.
		iv_camera2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String barCode = et_barcode2.getText().toString();
				Util.hideInput(mContext, et_barcode2);
				mBarcode2 = Util.barcodeIntercept(barCode);
				if (TextUtils.isEmpty(mBarcode2)) {
					et_barcode2.setText("");
					speak(2);
					return;
				} else {
					//判断是否连续相同
					if (TextUtils.isEmpty(mLastBarCode)) {
						mLastBarCode = mBarcode2;
						sound_type = 0;
					} else {
						if (mLastBarCode.equals(mBarcode2)) {
							sound_type = 0;
						} else {
							sound_type = 1;
							mLastBarCode = mBarcode2;
						}
					}
					if (!TextUtils.isEmpty(mBarcode2)) {
						verify();
					}
				}
			}
		});


		// Tapping a row opens the quantity dialog, seeded from the text shown in that row's count
		// view.
		lv_hw_goods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView tv_goods_ChkNum = (TextView) view.findViewById(R.id.tv_goods_ChkNum);
				showDialog(position, tv_goods_ChkNum);
			}
		});

		if (fast_down_shelf) {
			btn_save.setText("快捷调拨");
		} else {
			btn_save.setText("选择调入货位");
		}
		btn_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Fast path: the target is the fixed position from preferences and only one goods
				// row may carry a quantity.
				if (fast_down_shelf) {
					hwBarcode = fixed_hw;
					type = 3;
					// getMoveNum must run first: besides counting rows with a quantity, it sets
					// mGoods, which the lines below read.
					int move = getMoveNum();
					if (move <= 0) {
						CustomToast.showToast(mContext, "调拨数量不能为0");
						return;
					}

					// Example: rows with move quantities 2, 0 and 4 give move = 2, so a toast and
					// error tone appear and no request is sent.
					if (move > 1) {
						CustomToast.showToast(mContext, "快捷调拨货品种类不能大于1");
						speak(2);
					} else {

						//货品已绑定调入货位则直接调拨，否则先绑定
						List<Position> positionhw = JSONArray.parseArray(mGoods.getPositionlist(), Position.class);
						if (positionhw != null) {
							for (Position hwinfo : positionhw) {
								if (hwinfo.getPosition_name().equals(hwBarcode)) {
									goodsAllot();
									return;
								}
							}
						}
						bindGoodsPosition();
					}
				} else {
					showMyDialog();
				}

			}
		});
		// Built on the initial empty hwList; showHwListDialog later replaces the adapter's data
		// through setList.
		hwListAdapter = new HwListAdapter(mContext, hwList);

		adapter.setOnItemHwClick(new HWAllotGoodsAdapter.ItemHwClick() {
			@Override
			public void setOnHwClick(int position) {
				// Mode 0 shows this row's positions for information only, so a pick just closes
				// the dialog.
				hwSelectType = 0;

				hwList = JSONArray.parseArray(mGoodsList.get(position).getPositionlist(), PositionInfo.class);
				showHwListDialog(hwList);
			}
		});


		//查看货品图片
		adapter.setItemPicClick(new HWAllotGoodsAdapter.ItemPicClick() {
			@Override
			public void setItemPicClick(int position) {
				// Picture name, URL and goods name are kept in fields so getGoodspic, and its
				// re-run after login, can use them.
				HwGoods goodsInfos = adapter.getList().get(position);
				picname = goodsInfos.getPicname();
				goods_name = goodsInfos.getGoodsname();
				picurl = goodsInfos.getPicurl();
				getGoodspic();
			}
		});

		// Only fills the source field with the fixed source position; the query still comes from a
		// scan or the camera icon.
		if (fast_down_shelf && !TextUtils.isEmpty(fixed_sourceHw)) {
			et_barcode1.setText(fixed_sourceHw);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		fast_down_shelf = PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false);
		fixed_hw = PreferenceUtils.getPrefString(mContext, "fast_down_fixed_hw", "");
		fixed_sourceHw = PreferenceUtils.getPrefString(mContext, "fast_down_source_hw", "");
		if (fast_down_shelf && btn_save != null) {
			btn_save.setText("快捷调拨");
		} else {
			btn_save.setText("选择调入货位");
		}

		if (fast_down_shelf && !TextUtils.isEmpty(fixed_sourceHw)) {
			// Prefills only while no goods are loaded, so coming back in the middle of an allot
			// keeps the current source code.
			if (mGoodsList == null || mGoodsList.size() == 0) {
				et_barcode1.setText(fixed_sourceHw);
			}
		}
	}

	private List<PositionInfo> hwList = new ArrayList<>();

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showHwListDialog(List<PositionInfo> data) {
		// The dialog is built once. Its click listener reads hwSelectType when a row is clicked,
		// so later calls can change what a pick does without rebuilding it.
		if (hwDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_order_collecting, null);
			builder.setView(dialogView);
			XListView mLvOrder = (XListView) dialogView.findViewById(R.id.lv_collecting);
			TextView tv_hw = (TextView) dialogView.findViewById(R.id.tv_hw);
			TextView tv_hw_type = (TextView) dialogView.findViewById(R.id.tv_hw_type);
			TextView tv_hw_stock = (TextView) dialogView.findViewById(R.id.tv_hw_stock);
			hwdialog_title = (TextView) dialogView.findViewById(R.id.tv_title);
			tv_hw.setText("货位名");
			tv_hw_type.setText("货位类型");
			tv_hw_stock.setText("货位库存");
			hwDialog = builder.create();
			mLvOrder.setAdapter(hwListAdapter);
			mLvOrder.setPullLoadEnable(false);
			mLvOrder.setPullRefreshEnable(false);

			mLvOrder.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (hwSelectType == 1) {
						// The click position is reduced by one before indexing the adapter list,
						// so row 1 maps to entry 0.
						mBarcode1 = hwListAdapter.getList().get(position - 1).getPosition_name();
						getGoodsPosition();
					} else if (hwSelectType == 2) {
						hwBarcode = hwListAdapter.getList().get(position - 1).getPosition_name();
						// A target picked here goes straight to goodsAllot without the
						// getInGoodsPosition check.
						goodsAllot();
					}
					hwDialog.cancel();
				}
			});
		}
		if (hwSelectType == 1) {
			hwdialog_title.setText("选择调出货位");
		} else if (hwSelectType == 2) {
			hwdialog_title.setText("选择调入货位");
		}
		hwdialog_title.setVisibility(hwSelectType == 0 ? View.GONE : View.VISIBLE);
		hwListAdapter.setList(data);
		// Showing a dialog for an activity that is already destroyed fails, and these calls can
		// arrive from network callbacks after the screen has closed.
		if (!isDestroyed())
			hwDialog.show();
	}

	private void showDialog(final int position, final TextView tv_goods_ChkNum) {
		// show() runs before the window content is set, so the custom layout replaces the default
		// dialog content instead of being overwritten by it.
		final AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		isFirsetSoft = true;
		isAfterSoft = true;
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_count);
		// AlertDialog windows block the soft keyboard by default; clearing this flag lets it open
		// for et_count.
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		Button btn_ok = (Button) window.findViewById(R.id.btn_ok);
		TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
		TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
		String text = tv_goods_ChkNum.getText().toString().trim();
		et_count = (EditText) window.findViewById(R.id.et_count);
		et_count.setText(text);

		// Seeds the counter from the row text: "" or "0" gives 0, and "3.5" is truncated to 3.
		if (TextUtils.isEmpty(text) || "0".equals(text)) {
			count = 0;
		} else {
			count = (int) (Double.parseDouble(text));
		}

		et_count.setSelection(et_count.length());

		// Selecting all text on touch makes a typed number replace the old one.
		et_count.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				et_count.selectAll();
				return false;
			}
		});

		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A numeric typed value overrides the counter before it is increased: typing "4"
				// and pressing plus gives 5.
				String typed = et_count.getText().toString().trim();
				if (Util.isNumeric(typed)) {
					count = (int) NumberUtil.parseDouble(typed);
				}
				count++;
				et_count.setText(count + "");
				et_count.setSelection(et_count.length());

			}
		});

		tv_minus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String typed = et_count.getText().toString().trim();
				if (Util.isNumeric(typed)) {
					count = (int) NumberUtil.parseDouble(typed);
				}
				// Minus never goes below 1; from 1 it stays at 1, and from 0 it stays at 0.
				if (count <= 1) {
					return;
				}
				count--;
				et_count.setText(count + "");
				et_count.setSelection(et_count.length());
			}
		});


		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typed value replaces the row's moveNum instead of adding to it. It must be
				// numeric and no greater than the row's stock; with stock "10", entering "12" is
				// refused and "10" is accepted.
				HwGoods goodsInfos = mGoodsList.get(position);
				String count = et_count.getText().toString().trim();

				if (!TextUtils.isEmpty(count) && Util.isNumeric(count)) {
					Double inCountt = Double.parseDouble(count);
					if (inCountt > Double.parseDouble(goodsInfos.getGoods_count())) {
						CustomToast.showToast(mContext, "调拨数量不能大于货位库存");
						return;
					}
				} else {
					CustomToast.showToast(mContext, "请输入数量");
					return;
				}
				goodsInfos.setMoveNum(Double.parseDouble(count));
				adapter.setSelectPosition(position);
				lv_hw_goods.setSelection(position);
				goodsInfos.setInputType(1);
				lv_hw_goods.smoothScrollToPosition(position);
				adapter.notifyDataSetChanged();
				Util.hideInput(mContext, et_count);
				dlg.cancel();

			}
		});

		// Cancel keeps the row highlighted and scrolled into view but leaves its move quantity
		// unchanged.
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideInput(mContext, et_count);
				lv_hw_goods.setSelection(position);
				lv_hw_goods.smoothScrollToPosition(position);
				adapter.setSelectPosition(position);
				dlg.cancel();
			}
		});
	}

	private void verify() {
		// The field is cleared before matching so the next scan starts empty, whatever the
		// outcome.
		et_barcode2.setText("");
		HwGoods mGoodsInfos = null;
		for (int i = 0; i < mGoodsList.size(); i++) {
			// A null auxiliary barcode becomes "" so the split below cannot fail.
			if (mGoodsList.get(i).getFzbarcode() == null) {
				mGoodsList.get(i).setFzbarcode("");
			}
			List fzList = Arrays.asList(mGoodsList.get(i).getFzbarcode().split(","));
			// The main barcode matches case-insensitively; auxiliary codes are a comma list
			// matched exactly, so with "A1,B2" a scan of "B2" matches and "b2" does not. Only the
			// first matching row is used.
			if (mGoodsList.get(i).getBarcode().equalsIgnoreCase(mBarcode2) || fzList.contains(mBarcode2)) {
				mGoodsInfos = mGoodsList.get(i);
				countConvertion(mBarcode2, i);
				break;
			}
		}
		if (mGoodsInfos == null) {
			speak(2);
			CustomToast.showToast(mContext, "当前货位不包含该货品");
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void countConvertion(String barCode, final int position) {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.com.quantity.conversion");
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		map.put("barcode", barCode);
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}

				int result = response.optInt("error_code");
				if (result == -2) {
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (result == 0) {
					// On success, error_info carries the quantity; an empty value counts as 1
					// unit.
					String data = response.optString("error_info");
					if (TextUtils.isEmpty(data)) {
						data = "1";
					}

					HwGoods goods = mGoodsList.get(position);
					Double moveNum = goods.getMoveNum();
					// Example: moveNum 2 plus 6 units against stock "10" gives 8 and is accepted;
					// moveNum 5 plus 6 gives 11, which is refused and leaves moveNum at 5.
					if (Util.doubleAdd(moveNum, NumberUtil.parseDouble(data)) > Double.parseDouble(mGoodsList.get(position).getGoods_count())) {
						CustomToast.showToast(mContext, "调拨数量不能大于库存");
						speak(2);
						return;
					}
					speak(0);
					goods.setMoveNum(Util.doubleAdd(moveNum, NumberUtil.parseDouble(data)));
					lv_hw_goods.setSelection(position);
					adapter.setSelectPosition(position);
					lv_hw_goods.smoothScrollToPosition(position);
				} else {
					speak(2);
					String error = response.optString("error_info");
					CustomToast.showToast(mContext, error);
					//清除上一次记录
					mLastBarCode = "";
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
				//清除上一次记录
				mLastBarCode = "";
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
				//清除上一次记录
				mLastBarCode = "";
			}
		});
	}


	/**
	 * 调出货位查询
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodsPosition() {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.postion.stock");
		map.put("BarCode", mBarcode1);
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode1);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				int result = response.optInt("error_code");
				if (result == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, dialog);


					// After a session expiry the source field is cleared so the next scan starts
					// from an empty field.
					clearPosition();
				} else if (result == 0) {
					tv_list.setText("当前货位：" + mBarcode1);
					tv_list.setVisibility(View.VISIBLE);
					String data = response.optString("goodlist");
					if (!TextUtils.isEmpty(data)) {
						// A new list object replaces mGoodsList and is handed to the adapter. If
						// goodlist is empty, the screen and sound stay unchanged.
						mGoodsList = JSONArray.parseArray(data, HwGoods.class);
						if (mGoodsList != null && mGoodsList.size() > 0) {
							// The scan's sound_type plays only when goods actually load.
							speak(sound_type);
							ll_goods_position_panel.setVisibility(View.GONE);
							ll_goods_barcode_panel.setVisibility(View.VISIBLE);
							btn_save.setVisibility(View.VISIBLE);

							et_barcode2.setText("");
							et_barcode2.requestFocus();
							adapter.setList(mGoodsList);
						}
					}
				} else {
					// Mode 1 makes a pick in the position list reload that position as the source.
					hwSelectType = 1;
					getGoodsInfo(1, mBarcode1);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				clearPosition();
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				clearPosition();
				speak(2);
			}
		});
	}

	/**
	 * Resolves a goods barcode to its positions in the current warehouse. selectType 1 picks the
	 * source and anything else picks the target.
	 */
	private void getGoodsInfo(int selectType, String barCode) {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.goods.list");
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		map.put("BarCode", barCode);
		map.put("ID", "0");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				int result = response.optInt("error_code");
				if (result == -2) {
					// The re-sent request after login is the position query that uses mBarcode1 or
					// hwBarcode, not this goods lookup.
					LoginOutUtil.logout(mContext, mHandler, selectType == 1 ? 100 : 101, dialog);
				} else if (result == 0) {
					String data = response.optString("warehouselist");
					if (!TextUtils.isEmpty(data)) {
						List<GoodsWarehouse> warehouseList = JSON.parseArray(data, GoodsWarehouse.class);
						if (warehouseList != null && warehouseList.size() > 0) {
							// Only the warehouse entry whose id equals the stored warehouse id and
							// has a non-empty position list is used.
							String id = "" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0);
							for (GoodsWarehouse warehouse : warehouseList) {
								if (warehouse.getWarehouseid().equals(id) && !TextUtils.isEmpty(warehouse.getPositionlist())) {

									List<PositionInfo> positionhw = JSONArray.parseArray(warehouse.getPositionlist(), PositionInfo.class);
									// Exactly one position continues the flow automatically; zero
									// or several open the list dialog, where hwSelectType, already
									// set by the caller, decides what a pick does.
									if (positionhw.size() == 1) {
										if (selectType == 1) {
											mBarcode1 = positionhw.get(0).getPosition_name();
											getGoodsPosition();
										} else {
											hwBarcode = positionhw.get(0).getPosition_name();

											goodsAllot();
										}
									} else {
										showHwListDialog(positionhw);
									}
									// Stops at the first matching warehouse, so the not-found
									// toast below is reached only when no entry qualifies.
									return;
								}
							}
							CustomToast.showToast(mContext, "货位不存在！");
							speak(2);
						}
					}
				} else {
					speak(2);
					CustomToast.showToast(mContext, "货位不存在！");
					et_barcode1.setText("");
				}
			}

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
				if (dialog != null && dialog.isShowing() && !isDestroyed()) {
					dialog.cancel();
				}
				speak(2);
				et_barcode1.setText("");

			}

			@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (dialog != null && dialog.isShowing() && !isDestroyed()) {
					dialog.cancel();
				}
				speak(2);
				et_barcode1.setText("");
			}
		});
	}


	/**
	 * 商品查询图片
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {

		// A URL already known for the row is shown at once with flag 2; otherwise the picture is
		// queried by name and shown with flag 1.
		if (!TextUtils.isEmpty(picurl)) {
			showPicDialog(picurl, goods_name, 2);
			return;
		}

		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);

		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.picture.query");
		map.put("picname", picname);
		// The picflag sent depends on the stored login name.
		if (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo_user_a")) {
			map.put("picflag", "2");
		} else {
			map.put("picflag", "1");
		}
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				int result = response.optInt("error_code");
				if (result == -2) {
					LoginOutUtil.logout(mContext, mHandler, 99, dialog);
				} else if (result == 0) {
					String url = response.optString("error_info");
					speak(0);
					showPicDialog(url, goods_name, 1);
				} else {
					speak(2);
					String error = response.optString("error_info");
					CustomToast.showToast(mContext, error);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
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

	/**
	 * Returns the user to a fresh source scan after a failed or expired position lookup.
	 */
	private void clearPosition() {
		et_barcode1.setText("");
		et_barcode1.requestFocus();
	}

	/**
	 * Shared by getInGoodsPosition and goodsAllot. The former cancels it before its success path
	 * calls goodsAllot, which then stores a new dialog here.
	 */
	private ProgressDialog dialog;

	/**
	 * 调入货位查询
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getInGoodsPosition() {

		// Needs et_barcode, which exists only after showMyDialog has built the target dialog; this
		// includes the re-run from mHandler after login.
		et_barcode.setText("");
		dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.position.list");
		map.put("PostionName", hwBarcode);
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				int result = response.optInt("error_code");
				if (result == -2) {
					LoginOutUtil.logout(mContext, mHandler, 101, dialog);
				} else if (result == 0) {
					// A non-empty goods_list for the target counts as confirmation and goodsAllot
					// follows; an empty one ends the flow silently.
					String data = response.optString("goods_list");
					if (!TextUtils.isEmpty(data)) {
						List<Goods> goodsList = JSONArray.parseArray(data, Goods.class);
						if (goodsList != null && goodsList.size() > 0) {
							goodsAllot();
						}
					}
				} else {
					// A code that is not a known position is tried as a goods barcode, and mode 2
					// makes a pick allot to it.
					hwSelectType = 2;
					getGoodsInfo(2, hwBarcode);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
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


	/**
	 * 调拨
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void goodsAllot() {
		// Source and target are compared case-insensitively, so "a01" and "A01" are treated as the
		// same position and the request is refused.
		if (Util.stringVal(hwBarcode).equalsIgnoreCase(mBarcode1)) {
			CustomToast.showToast(mContext, "调出货位跟调入货位不能是同一货位！");
			speak(2);
			return;
		}


		AllotGoods.clear();
		// Example: rows with moveNum 3, 0 and 2 produce two payload entries, each carrying the
		// source and target names.
		for (HwGoods element : mGoodsList) {
			if (element != null && element.getMoveNum() > 0) {
				AllotGoods.add(new HWGoods(element.getGoods_id(), element.getSpec_id(), element.getMoveNum(), mBarcode1, hwBarcode, element.getGoodsname(), element.getBarcode()));
			}
		}

		if (AllotGoods.size() < 1) {
			CustomToast.showToast(mContext, "调拨货品不能为空");
			return;
		}

		dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.com.postion.allocation");

		String data = JSONArray.toJSONString(AllotGoods);
		StringBuilder builder = new StringBuilder();
		builder.append("{");
		// The content JSON is built by hand: warehouse id, login name, keytype "1" and the
		// serialized order_infos array.
		builder.append("\"warehouse\"").append(":").append("\"").append(PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)).append("\",");
		builder.append("\"operater\"").append(":").append("\"").append(PreferenceUtils.getPrefString(mContext, "loginname", "")).append("\",");
		builder.append("\"keytype\"").append(":").append("\"").append("1").append("\",");
		builder.append("\"order_infos\"").append(":").append(data);
		builder.append("}");
		Logger.d(builder.toString());
		map.put("content", builder.toString());
		RequestParams params = HttpUtil.getMapToRequestParams(map);

		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode2);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				int result = response.optInt("error_code");
				if (result == -2) {
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (result == 0) {

					speak(sound_type);

					// Release runs only when the setting is on, fast mode is active, the moved
					// quantity reaches the row's stock, and curstatus is not 1. With stock "5" and
					// moveNum 5 the position is released; ReleaseHW then resets the screen on
					// success.
					if (PreferenceUtils.getPrefBoolean(mContext, "release_hw", false) && fast_down_shelf
                                    && (mGoods.getMoveNum()) >= (Double.parseDouble(mGoods.getGoods_count()))
                                    && mGoods.getCurstatus() != 1) {
                        ReleaseHW();
                    } else {
                        reset();
                    }
				} else {
					speak(2);
                    String error = response.optString("error_info");
                    CustomToast.showToast(mContext, error);
					//清空货品条码输入
					et_barcode2.setText("");
					et_barcode2.requestFocus();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				goodsClear();
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				goodsClear();
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}
		});

	}

	/**
	 * Clears only the goods field; the loaded list and quantities stay for a retry.
	 */
	private void goodsClear() {
		et_barcode2.setText("");
		et_barcode2.requestFocus();
	}

	/**
	 * Returns to the source-scan state. The list object is cleared in place and handed back to the
	 * adapter, and all three codes are blanked so the next allot starts empty.
	 */
	private void reset() {
		ll_goods_barcode_panel.setVisibility(View.GONE);
		ll_goods_position_panel.setVisibility(View.VISIBLE);

		mBarcode1 = "";
		mBarcode2 = "";
		hwBarcode = "";

		tv_list.setVisibility(View.GONE);
		btn_save.setVisibility(View.GONE);
		et_barcode1.setText("");
		et_barcode1.requestFocus();
		mGoodsList.clear();
		AllotGoods.clear();
		adapter.setList(mGoodsList);
		type = 0;

        // et_barcode is null until the target dialog has been opened once.
        if (et_barcode != null) {
            et_barcode.setText("");
        }

	}

	/**
	 * Code 1001 fills the source field and switches panels without querying the server; 1002 only
	 * fills the goods field. Other request codes are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case 1001:
					mBarcode1 = data.getStringExtra("barcode");
					et_barcode1.setText(mBarcode1);
					et_barcode1.setSelection(et_barcode1.length());
					ll_goods_position_panel.setVisibility(View.GONE);
					ll_goods_barcode_panel.setVisibility(View.VISIBLE);
					et_barcode2.requestFocus();
					break;
				case 1002:
					mBarcode2 = data.getStringExtra("barcode");
					et_barcode2.setText(mBarcode2);
					et_barcode2.setSelection(et_barcode2.length());
					break;
			}

		}
	}

	private void initTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView tv_title = (TextView) findViewById(R.id.top_title);
		tv_title.setText("货位调拨");
		top_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		// The settings button is shown only when the preference is on or the stored login name
		// matches; it starts the settings screen with request code 13.
		if (PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)
				|| PreferenceUtils.getPrefString(mContext, "name", "").equalsIgnoreCase("demo_user_b")) {
			top_btn_right.setVisibility(View.VISIBLE);
		}
		top_btn_right.setText("配置");
		top_btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, HWAllotSettingActivity.class);
				startActivityForResult(intent, 13);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// An empty source is refused first; when both codes are present, the target is checked
			// through getInGoodsPosition and the dialog closes.
			case R.id.tv_sure:
				hwBarcode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mBarcode1)) {
					CustomToast.showToast(mContext, "调出货位不能为空");
					speak(2);
				} else if (!TextUtils.isEmpty(mBarcode1) && !TextUtils.isEmpty(hwBarcode)) {
					type = 3;
					getInGoodsPosition();
					thisDialog.cancel();
				} else if (TextUtils.isEmpty(hwBarcode)) {
					CustomToast.showToast(mContext, "调入货位不能为空");
					speak(2);
				} else if (mGoodsList.size() == 0) {
					CustomToast.showToast(mContext, "当前货位不存在货品");
					speak(2);
				} else {
					goodsAllot();
				}
				break;
			case R.id.tv_cancle:
				thisDialog.cancel();
				break;

			case 13:
				fast_down_shelf = PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false);
				fixed_hw = PreferenceUtils.getPrefString(mContext, "fast_down_fixed_hw", "");
				if (fast_down_shelf) {
					btn_save.setText("快捷下架");
				} else {
					btn_save.setText("选择调入货位");
				}
				break;
		}
	}

	/**
	 * Built once, with this activity as the click listener for confirm and cancel so onClick
	 * handles both.
	 */
	private void showMyDialog() {
		if (thisDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater inflater = getLayoutInflater();
			View dialogView = inflater.inflate(R.layout.dialog_bind_van, null);
			et_barcode = (ScanEditText) dialogView.findViewById(R.id.et_barcode);
			TextView tv_sure = (TextView) dialogView.findViewById(R.id.tv_sure);
			TextView tv_wave_code = (TextView) dialogView.findViewById(R.id.tv_wave_code);
			TextView tv_cancle = (TextView) dialogView.findViewById(R.id.tv_cancle);
			tv_cancle.setOnClickListener(HWAllotActivity.this);
			tv_sure.setOnClickListener(HWAllotActivity.this);
			tv_wave_code.setText("选择调入货位");
			et_barcode.setHint("扫描调入货位条码/货品条码");
			tv_sure.setText("确认");


			// A scan into the target field submits at once, skipping the empty-source check that
			// the confirm button makes.
			et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
				@Override
				public boolean onScan() {
					hwBarcode = et_barcode.getText().toString();
					type = 3;
					getInGoodsPosition();
					thisDialog.cancel();
					return false;
				}
			});
			builder.setView(dialogView);
			thisDialog = builder.create();
		}
		thisDialog.show();
	}


	/**
	 * 绑定货位信息
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void bindGoodsPosition() {
		bingDialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);

		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.position.update");
		map.put("PostionName", hwBarcode);
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		map.put("BarCode", mGoods.getBarcode());
		map.put("OperationType", null);
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode2);
				if (!isDestroyed() && bingDialog != null && bingDialog.isShowing()) {
					bingDialog.cancel();
				}
				int result = response.optInt("error_code");
				if (result == -2) {
					CustomToast.showToast(mContext, "本地时间与服务器时间不一致");
				} else if (result == 0) {
					CustomToast.showToast(mContext, "绑定成功！");
					goodsAllot();
				} else {
					speak(2);
					String error = response.optString("error_info");
					CustomToast.showToast(mContext, error);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
				if (!isDestroyed() && bingDialog != null && bingDialog.isShowing()) {
					bingDialog.cancel();
				}
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && bingDialog != null && bingDialog.isShowing()) {
					bingDialog.cancel();
				}
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}
		});
	}


	/**
	 * 释放货位
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void ReleaseHW() {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_loading, true);
		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.position.release");
		map.put("PostionName", mBarcode1);
		map.put("Goods_ID", mGoods.getGoods_id());
		map.put("Spec_ID", mGoods.getSpec_id());
		map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		RestClient.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				int result = response.optInt("error_code");
				if (result == -2) {
					LoginOutUtil.logout(mContext, mHandler, 102, dialog);
				} else if (result == 0) {
					speak(sound_type);
					CustomToast.showToast(mContext, "释放货位成功");
					reset();
				} else {
					speak(2);
					String error = response.optString("error_info");
					CustomToast.showToast(mContext, error);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String result, Throwable throwable) {
				super.onFailure(statusCode, headers, result, throwable);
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

	/**
	 * One allot line in the request payload. fastjson serializes it through its public getters, so
	 * the getter names set the JSON keys the server receives.
	 */
	class HWGoods {
		private String goodsid;
		private String specid;
		private Double goodscount;
		private String positionsnameout;
		private String positionsnamein;
		private String goodsname;
		private String barcode;


		public HWGoods(String goodsid, String specid, Double goodscount, String positionsnameout, String positionsnamein, String goodsname, String barcode) {
			this.goodsid = goodsid;
			this.specid = specid;
			this.goodscount = goodscount;
			this.positionsnameout = positionsnameout;
			this.positionsnamein = positionsnamein;
			this.goodsname = goodsname;
			this.barcode = barcode;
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

		public Double getGoodscount() {
			return goodscount;
		}

		public void setGoodscount(Double goodscount) {
			this.goodscount = goodscount;
		}

		public String getPositionsnameout() {
			return positionsnameout;
		}

		public void setPositionsnameout(String positionsnameout) {
			this.positionsnameout = positionsnameout;
		}

		public String getPositionsnamein() {
			return positionsnamein;
		}

		public void setPositionsnamein(String positionsnamein) {
			this.positionsnamein = positionsnamein;
		}

		public String getGoodsname() {
			return goodsname;
		}

		public void setGoodsname(String goodsname) {
			this.goodsname = goodsname;
		}

		public String getBarcode() {
			return barcode;
		}

		public void setBarcode(String barcode) {
			this.barcode = barcode;
		}
	}

	/**
	 * Counts rows with a positive move quantity and, as a side effect, points mGoods at the last
	 * one. Rows with 0, 2 and 0 return 1 and leave mGoods on the second row.
	 */
	private int getMoveNum() {
		int move = 0;
		for (int i = 0; i < mGoodsList.size(); i++) {
			HwGoods goodsInfos = mGoodsList.get(i);
			if (goodsInfos.getMoveNum() > 0) {
				move++;
				mGoods = goodsInfos;
			}
		}
		return move;
	}

}

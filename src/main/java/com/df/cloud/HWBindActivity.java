/*
 * Binds scanned goods to a scanned storage position in the saved warehouse, and releases such
 * bindings. A position scan posts a position lookup, and its goods_list fills mGoodsList; the
 * first entry, mGoods, supplies the free or occupied status and the position type that steer the
 * later goods scan. A goods scan either goes straight to a goods lookup or, when the code matches
 * goods already on the position, releases or reports them. The lookup falls back from barcode
 * search to a second search type and ends in a bind request, a confirmation prompt or a pick list.
 * Steps chain through RestClient callbacks and shared fields (mBarcode1, mBarcode2, rebind,
 * goodsIndex), and an expired session goes through LoginOutUtil to mHandler so the call can be
 * rerun.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.CommonAdapter;
import com.df.cloud.adapter.HWGoodsAdapter;
import com.df.cloud.adapter.SelectHPGoodsAdapter;
import com.df.cloud.bean.CommonInfo;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.model.Goods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.SpinerPopWindow;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class HWBindActivity extends BaseActivity {
	private Context mContext;

	private LinearLayout ll_bind;
	private LinearLayout ll_goods_position_panel;
	private LinearLayout ll_goods_barcode_panel;
	private RelativeLayout rl_select_hw;
	private ScanEditText et_barcode1;
	private ScanEditText et_barcode2;
	private ListView lv_selectgoods;
	private TextView tv_all_goods;
	private TextView tv_goods_curstatus;
	/**
	 * Default text colours of the status label, captured in initView so initGoodsView can restore
	 * them after painting the label red for an occupied position.
	 */
	private ColorStateList mCurstatusColors;
	private ImageView iv_camera1;
	private ImageView iv_camera2;
	private TextView tv_warehouse_name;
	private TextView tv_operator;
	private TextView top_btn_right;
	/**
	 * Filtered position barcode; it stays set after et_barcode1 is cleared and is sent as
	 * PostionName by the lookup, bind and release requests.
	 */
	private String mBarcode1;
	/**
	 * Goods barcode sent by getGoodsInfo and bindGoodsPosition; getGoodsInfo's type 1 branch and
	 * the pick list overwrite it with the chosen entry's barcode before binding.
	 */
	private String mBarcode2;
	/**
	 * Shared by both scan fields, so a goods scan is also compared with the position scan before
	 * it; because it starts empty, the first scan counts as a repeat (sound_type 0).
	 */
	private String mLastBarCode = "";
	private TextView tv_list;
	private LinearLayout ll_operator;
	private SpinerPopWindow mSpinerPopWindow;
	private PopupWindow mPopupWindow;
	/**
	 * First entry of the last goods_list; its curstatus and position type are read as the state of
	 * the scanned position.
	 */
	private Goods mGoods;
	/**
	 * Replaced wholesale by each successful position lookup, so the adapter must be handed the new
	 * list; ReleaseHW removes released entries from it.
	 */
	private List<Goods> mGoodsList = new ArrayList<Goods>();
	/**
	 * Progress dialog created lazily and reused by getGoodsInfo and the two bind methods;
	 * getGoodsPosition, getGoodspic and ReleaseHW use their own local dialogs.
	 */
	private ProgressDialog dialog;

	private HWGoodsAdapter adapter;

	/**
	 * Built once in showDialogs and reused, with its adapter's list replaced on each call.
	 */
	private Dialog goodsListDialog;

	/**
	 * Two entries for the operator selector, 拣货货位 then 暂存货位; initView, initGoodsView and
	 * showSpinWindow decide which of them carries the "1" flag.
	 */
	private List<CommonInfo> mComminInfos = new ArrayList<>();

	/**
	 * Set by a confirmation dialog; the next bind request adds SearchType 1 and clears it, so the
	 * flag can outlive a getGoodsInfo call that ends without binding.
	 */
	private boolean rebind;
	/**
	 * Index into the list being bound by bindAllGoodsPosition; reset to 0 before the first request
	 * and advanced after each success.
	 */
	private int goodsIndex;

	/**
	 * Sound code played when a position lookup returns goods; only getGoodsPosition reads it.
	 */
	private int sound_type;

	private SelectHPGoodsAdapter mSelGoodsPDAdapter;

	private TextView tv_clear;
	/**
	 * Read once in onCreate. When true, existing-position prompts become plain toasts, and an
	 * occupied position's own type locks the operator selector.
	 */
	private boolean preciseFlag;
	/**
	 * Set only by the menu's release entry, so getReleaseHP can tell a menu request from the
	 * chained call made after a release.
	 */
	private boolean firstFlag = false;
	private LinearLayout llReleaseHw;

	/**
	 * Re-read in onResume so a value changed while another screen was in front applies on return;
	 * when true, scanning goods already on the position releases them.
	 */
	private boolean releaseByGoods;

	/**
	 * Defaults to true; after a single successful bind on a position of type "1", the same
	 * position is looked up again instead of resetting the screen.
	 */
	private boolean continuousBinding;

	/**
	 * Runs on the main thread. LoginOutUtil.logout gets this handler with code 99, 100 or 101, and
	 * those codes rerun the picture query, the position lookup or the goods lookup.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 99:
				/* 重新登录 */
				getGoodspic();
				break;
			case 100: // 重新登陆
				getGoodsPosition();
				break;
			case 101:
				// Always restarts with barcode search type 0, whatever type the expired request
				// used.
				getGoodsInfo(0);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * preciseFlag and continuousBinding are read only here, so unlike releaseByGoods they are not
	 * refreshed when the screen resumes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hw_bind);
		mContext = this;
		preciseFlag = PreferenceUtils.getPrefBoolean(mContext, "Precise_open",
				false);
		continuousBinding = PreferenceUtils.getPrefBoolean(mContext, "continuousBinding", true);
		initView();
		initTitle();
		Util.setModuleUseNum(getResources()
				.getString(R.string.bind_good_location));
	}

	@Override
	protected void onResume() {
		super.onResume();
		releaseByGoods = PreferenceUtils.getPrefBoolean(mContext,
				"release_by_scan_goods", false);

	}

	/**
	 * Binds the views and wires the two scan fields, their camera buttons, row and picture taps,
	 * the clear button and the operator selector. mComminInfos is filled from the saved
	 * hw_position label, and the adapter starts on the empty mGoodsList.
	 */
	private void initView() {
		ll_goods_position_panel = (LinearLayout) findViewById(R.id.ll_goods_position_panel);
		ll_goods_barcode_panel = (LinearLayout) findViewById(R.id.ll_goods_barcode_panel);
		ll_bind = (LinearLayout) findViewById(R.id.ll_bind);
		lv_hw_goods = (ListView) findViewById(R.id.lv_hw_goods);
		tv_list = (TextView) findViewById(R.id.tv_list);
		iv_camera1 = (ImageView) findViewById(R.id.iv_camera1);
		iv_camera2 = (ImageView) findViewById(R.id.iv_camera2);
		et_barcode1 = (ScanEditText) findViewById(R.id.et_barcode1);
		et_barcode2 = (ScanEditText) findViewById(R.id.et_barcode2);
		tv_warehouse_name = (TextView) findViewById(R.id.tv_warehouse_name);
		tv_goods_curstatus = (TextView) findViewById(R.id.tv_goods_curstatus);
		mCurstatusColors = tv_goods_curstatus.getTextColors();
		ll_operator = (LinearLayout) findViewById(R.id.ll_operator);
		tv_operator = (TextView) findViewById(R.id.tv_operator);
		tv_operator.setText(PreferenceUtils.getPrefString(mContext,
				"hw_position", "拣货货位"));
		rl_select_hw = (RelativeLayout) findViewById(R.id.rl_select_hw);
		tv_clear = (TextView) findViewById(R.id.tv_clear);
		adapter = new HWGoodsAdapter(mContext, mGoodsList);
		lv_hw_goods.setAdapter(adapter);
		adapter.setType(0);
		et_barcode1.setOnScanListener(new ScanEditText.OnScanListener() {

			@Override
			public boolean onScan() {
				mBarcode1 = et_barcode1.getText().toString();
				mBarcode1 = Util.getFiltrationBarcode(mBarcode1);
				// mLastBarCode holds the previous code, so each scan is compared with the one
				// before it. sound_type 0 marks the same code and 1 marks a different one.
				// getGoodsPosition plays that sound when goods are found.
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarcode1;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarcode1)) {
						sound_type = 0;
					} else {
						sound_type = 1;
						mLastBarCode = mBarcode1;
					}
				}
				// A code that is empty after filtering does nothing here; getGoodsPosition itself
				// clears et_barcode1.
				if (!TextUtils.isEmpty(mBarcode1)) {
					getGoodsPosition();
					return false;
				}
				return false;
			}
		});
		et_barcode2.setOnScanListener(new ScanEditText.OnScanListener() {

			@Override
			public boolean onScan() {
				String barCode = et_barcode2.getText().toString();
				Util.hideInput(mContext, et_barcode2);
				mBarcode2 = Util.getFiltrationBarcode(barCode);
				mBarcode2 = Util.barcodeIntercept(mBarcode2);
				// The code passes through getFiltrationBarcode and then barcodeIntercept; if
				// nothing is left, speak(2) plays and the sound bookkeeping is skipped, although
				// the keyboard was already hidden.
				if (TextUtils.isEmpty(mBarcode2)) {
					speak(2);
					return false;
				}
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
					// The field is cleared before branching, so every path below leaves it empty
					// for the next scan.
					et_barcode2.setText("");
					// A free position (curstatus 0) skips matching against its goods and goes
					// straight to the barcode lookup, which then decides between binding and
					// prompting.
					if (mGoods != null && mGoods.getCurstatus() == 0) {
						getGoodsInfo(0);
						return false;
					}

					boolean isContainGoods = false;
					int index = 0;
					// The first goods whose barcode matches ignoring case, or whose Fzbarcode list
					// contains the code, wins; index is its place in mGoodsList and picks the same
					// row from the adapter.
					for (Goods goods : mGoodsList) {
						if (mBarcode2.equalsIgnoreCase(goods.getBarcode())
								|| Util.isFzBarcodesContain(goods.getFzbarcode(), mBarcode2)) {
							isContainGoods = true;
							index = mGoodsList.indexOf(goods);
							break;
						}
					}
					if (!isContainGoods) {
						// Unmatched goods on an occupied position: position type "1" goes to the
						// lookup without asking, while any other type asks through showDialog,
						// whose OK also sets rebind.
						if (mGoods != null && mGoods.getPosition_type().equals("1")) {
							getGoodsInfo(0);
							return false;
						} else{
							showDialog();
							return false;
						}

					} else {
						// Matching goods are released when releaseByGoods is on; otherwise the
						// scan only reports that the binding already exists.
						if (releaseByGoods) {
							ReleaseHW(adapter.getList().get(index).getGoods_id(),
									adapter.getList().get(index).getSpec_id(),
									index);
						} else {
							CustomToast.showToast(mContext, "该货品已绑定该货位！");
						}
					}
					et_barcode2.setText("");
					et_barcode2.requestFocus();
				}
				return false;
			}
		});
		iv_camera1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same sound bookkeeping and lookup as the scan listener, but the text skips
				// getFiltrationBarcode and nothing is spoken when it is empty.
				mBarcode1 = et_barcode1.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarcode1;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarcode1)) {
						sound_type = 0;
					} else {
						sound_type = 1;
						mLastBarCode = mBarcode1;
					}
				}
				if (!TextUtils.isEmpty(mBarcode1)) {
					getGoodsPosition();
				}
			}
		});
		iv_camera2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the et_barcode2 scan listener step by step, except that the text goes
				// only through barcodeIntercept and not through getFiltrationBarcode.
				String barCode = et_barcode2.getText().toString();
				Util.hideInput(mContext, et_barcode2);
				mBarcode2 = Util.barcodeIntercept(barCode);
				if (TextUtils.isEmpty(mBarcode2)) {
					speak(2);
				} else {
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
						et_barcode2.setText("");
						if (mGoods != null && mGoods.getCurstatus() == 0) {
							getGoodsInfo(0);
							return;
						}

						boolean isContainGoods = false;
						int index = 0;
						for (Goods goods : mGoodsList) {
							if (mBarcode2.equalsIgnoreCase(goods.getBarcode())
									|| Util.isFzBarcodesContain(goods.getFzbarcode(), mBarcode2)) {
								isContainGoods = true;
								index = mGoodsList.indexOf(goods);
								break;
							}
						}
						if (!isContainGoods) {
							if (mGoods != null && mGoods.getPosition_type().equals("1")) {
								getGoodsInfo(0);
								return;
							} else{
								showDialog();
								return;
							}

						} else {
							if (releaseByGoods) {
								ReleaseHW(adapter.getList().get(index).getGoods_id(),
										adapter.getList().get(index).getSpec_id(),
										index);
							} else {
								CustomToast.showToast(mContext, "该货品已绑定该货位！");
							}
						}
						et_barcode2.setText("");
						et_barcode2.requestFocus();
					}
				}
			}
		});
		adapter.setItemClick(new HWGoodsAdapter.ItemClick() {

			@Override
			public void setItemClick(View v, int position) {
				// Row taps toggle selectFlag between 0 and 1 and repaint the row in place;
				// getReleaseHP later reads these flags to choose what to release.
				Goods goods = adapter.getList().get(position);
				ImageView iv_choose = (ImageView) v
						.findViewById(R.id.iv_choose);
				LinearLayout ll_item = (LinearLayout) v
						.findViewById(R.id.ll_item);
				if (goods.getSelectFlag() == 0) {
					iv_choose.setVisibility(View.VISIBLE);
					ll_item.setBackground(getResources().getDrawable(
							R.drawable.blue_stroke));
					goods.setSelectFlag(1);
				} else {
					iv_choose.setVisibility(View.GONE);
					ll_item.setBackground(getResources().getDrawable(
							R.color.white));
					goods.setSelectFlag(0);
				}
			}
		});
		adapter.setItemPicClick(new HWGoodsAdapter.ItemPicClick() {
			@Override
			public void setItemPicClick(int position) {
				// Copies the row's picture fields into activity fields, so getGoodspic, including
				// a rerun from mHandler code 99, works from them.
				Goods goods = adapter.getList().get(position);
				picname = goods.getPicname();
				goods_name = goods.getGoods_name();
				picurl = goods.getPicurl();
				getGoodspic();
			}
		});

		// Both branches list 拣货货位 before 暂存货位; only the placement of "1" follows the saved
		// hw_position label, which also set tv_operator above.
		if (PreferenceUtils.getPrefString(mContext, "hw_position",
				"拣货货位").equals("拣货货位")) {
			mComminInfos.add(new CommonInfo("1", "拣货货位"));
			mComminInfos.add(new CommonInfo("0", "暂存货位"));
		} else {
			mComminInfos.add(new CommonInfo("0", "拣货货位"));
			mComminInfos.add(new CommonInfo("1", "暂存货位"));
		}



		ll_operator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSpinWindow();
			}
		});
		et_barcode2.setHint("扫描货品条码/编号");
		tv_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reset();
			}
		});
	}

	/**
	 * Returns to the position-scan state: only the position panel is shown, the position code,
	 * goods list and header label are cleared, and et_barcode1 takes focus. mGoods and rebind are
	 * left unchanged.
	 */
	private void reset() {
		ll_bind.setVisibility(View.GONE);
		ll_goods_barcode_panel.setVisibility(View.GONE);
		ll_goods_position_panel.setVisibility(View.VISIBLE);
		rl_select_hw.setVisibility(View.GONE);
		mBarcode1 = "";
		et_barcode1.setText("");
		et_barcode1.requestFocus();
		mGoodsList.clear();
		adapter.setList(mGoodsList);
		speak(0);
		tv_clear.setVisibility(View.GONE);
		tv_list.setText("");
		tv_clear.setVisibility(View.GONE);
	}

	/**
	 * 货位被货品占用提示
	 */
	private void showDialog() {
		// Asks before binding to a position that already holds other goods. OK sets rebind and
		// runs the barcode lookup, so the bind that follows carries SearchType 1; Cancel only
		// clears et_barcode2 for the next scan.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("该货位已被其他货品占用，确认继续操作？")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						rebind = true;
						getGoodsInfo(0);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						et_barcode2.setText("");
						et_barcode2.requestFocus();
					}
				});
		builder.create().show();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showpromoteDialog(String str) {
		// No confirmation in this mode: the text is only toasted, so nothing is rebound.
		if (preciseFlag) {// 开启精准出入库
			CustomToast.showToast(mContext, str);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("该货品已有拣货货位" + str + "，是否继续用新拣货货位替代原拣货货位？")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						// rebind is set before the call, so bindGoodsPosition adds SearchType 1
						// and clears the flag.
						rebind = true;
						bindGoodsPosition();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						et_barcode2.setText("");
						et_barcode2.requestFocus();
					}
				});
		// isDestroyed needs API 17, which is why these methods carry
		// @TargetApi(JELLY_BEAN_MR1). Showing a dialog for a destroyed activity would throw.
		if (!isDestroyed())
			builder.create().show();
	}

	/**
	 * Same prompt as showpromoteDialog but for the bind-all path: OK resends the bind for the
	 * entry at the current goodsIndex with SearchType 1, so the batch resumes at the entry the
	 * server stopped on.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showAllGoodsBindPromoteDialog(String str,
			final List<GoodsWarehouse> goodsList) {
		if (preciseFlag) {
			CustomToast.showToast(mContext, str);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("该货品已有拣货货位" + str + "，是否继续用新拣货货位替代原拣货货位？")
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						rebind = true;

						bindAllGoodsPosition(goodsList);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						dialogInterface.dismiss();
						et_barcode2.setText("");
						et_barcode2.requestFocus();
					}
				});
		if (!isDestroyed())
			builder.create().show();
	}

	/**
	 * Looks up the goods on position mBarcode1 in the saved warehouse and, when any are found,
	 * switches to the goods-scan panels with mGoods set to the first entry. It also runs after a
	 * successful bind when continuous binding applies, reloading the same position because
	 * mBarcode1 is kept.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	/**
	 * 获取货位
	 */
	private void getGoodsPosition() {
		// Clearing the field leaves mBarcode1 untouched, and mBarcode1 is the value that is sent.
		et_barcode1.setText("");
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
				R.string.dialog_loading, true);
		HashMap<String, String> data = HttpUtil.getBasicMap(mContext);
		data.put("method", "wdgj.pda.position.list");
		data.put("PostionName", mBarcode1);
		// The warehouse id is stored as an int and sent as text, e.g. 12 becomes "12"; 0 is sent
		// when none was saved.
		data.put("WareHouse_ID",
				"" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		RequestParams params = HttpUtil.getMapToRequestParams(data);
		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address",
						""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode1);
				// isDestroyed is checked because the screen may have closed before the callback
				// arrives, and isShowing because the dialog may already be gone.
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					// 用户信息过期重新登陆
					LoginOutUtil.logout(mContext, mHandler, 100, dialog);
				} else if (error_code == 0) {

					// Set even when the position turns out to hold no goods; clearPosition then
					// readies et_barcode1 for another scan.
					tv_list.setText("当前货位：" + mBarcode1);
					clearPosition();
					String goods_list = response.optString("goods_list");

					if (!TextUtils.isEmpty(goods_list)) {
						// mGoodsList is replaced, not refilled, so adapter.setList below is
						// needed; if the array is empty, the panels and adapter stay as they were.
						mGoodsList = JSONArray.parseArray(goods_list,
								Goods.class);
						if (mGoodsList != null && mGoodsList.size() > 0) {

							// The repeat or new-code sound from the scan comparison plays only
							// here, once goods were found.
							speak(sound_type);
							mGoods = mGoodsList.get(0);
							ll_goods_position_panel.setVisibility(View.GONE);
							ll_goods_barcode_panel.setVisibility(View.VISIBLE);
							rl_select_hw.setVisibility(View.VISIBLE);
							ll_bind.setVisibility(View.VISIBLE);
							tv_clear.setVisibility(View.VISIBLE);
							et_barcode2.setText("");
							et_barcode2.requestFocus();
							initGoodsView(mGoods);
							adapter.setList(mGoodsList);
						}
					}
				} else {
					// Any other code: the server's error_info is toasted and the position field is
					// readied for a new scan.
					speak(2);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
					clearPosition();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				// On a transport or parse failure the position field is reset and speak(2) plays;
				// the panels stay as they were.
				clearPosition();
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				clearPosition();
				speak(2);
			}
		});
	}
	
	/**
	 * 货品图片
	 */
	
	private String picname;
	private String picurl;
	private String goods_name;
	private ListView lv_hw_goods;

	/**
	 * Shows a goods picture. A URL already on the row is shown directly in mode 2; otherwise the
	 * picture is queried by picname and the returned URL is shown in mode 1.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {
		if(!TextUtils.isEmpty(picurl)){
			showPicDialog(picurl, goods_name, 2);
			return;
		}
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
				"加载中...", true);
		HashMap<String, String> data = HttpUtil.getBasicMap(mContext);
		data.put("method", "wdgj.pda.picture.query");
		data.put("picname", picname);
		// picflag depends only on the saved login name: one specific account gets "2", every other
		// account gets "1".
		if  (PreferenceUtils.getPrefString(mContext, "name", "").equals("demo0001")) {
			data.put("picflag", "2");
		}else {
			data.put("picflag", "1");
		}

		RequestParams params = HttpUtil.getMapToRequestParams(data);
		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address",
						""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					// 用户信息过期重新登陆
					LoginOutUtil.logout(mContext, mHandler, 99, dialog);
				} else if (error_code == 0) {
					// The URL arrives in the error_info field. This local shadows the picurl
					// field, which keeps the value from the tapped row.
					String picurl = response.optString("error_info");
					speak(0);
					showPicDialog(picurl, goods_name, 1);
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
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);

			}
		});
	}

	private void clearPosition() {
		et_barcode1.setText("");
		et_barcode1.requestFocus();
	}

	/**
	 * Looks up goods by mBarcode2 in the saved warehouse, sending searchBarcodeType as ID: 0 for
	 * barcode and 1 for short name, as the comments below mark. A type 0 call that gets any
	 * non-zero code other than -2 retries once as type 1. Success binds, prompts about an existing
	 * picking position, or offers a pick list.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	/**
	 * 获取货品信息
	 */
	private void getGoodsInfo(final int searchBarcodeType) {
		// The shared dialog is reused across calls and is shown again only if it is hidden and the
		// screen is still alive.
		if (dialog == null) {
			dialog = DialogUtil.showProgressDialog(mContext,
					R.string.dialog_loading, true);
		} else {
			if (!dialog.isShowing() && !HWBindActivity.this.isDestroyed())
				dialog.show();
		}

		HashMap<String, String> data = HttpUtil.getBasicMap(mContext);
		data.put("method", "wdgj.pda.goods.list");
		data.put("WareHouse_ID",
				"" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		data.put("BarCode", mBarcode2);
		data.put("ID", searchBarcodeType + "");
		RequestParams params = HttpUtil.getMapToRequestParams(data);
		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address",
						""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				Util.hideInput(mContext, et_barcode2);
				int error_code = response.optInt("error_code");
				// Expired session: code 101 makes mHandler rerun the lookup. null is passed in
				// place of the dialog, which was already cancelled above.
				if (error_code == -2) {
					// 用户信息过期重新登陆
					LoginOutUtil.logout(mContext, mHandler, 101, null);
				} else if (error_code == 0) {
					String warehouselistStr = response
							.optString("warehouselist");
					// An empty warehouselist ends the call once the dialog is cancelled, with no
					// sound or toast.
					if (!TextUtils.isEmpty(warehouselistStr)) {
						List<GoodsWarehouse> warehouselist = JSON
								.parseArray(warehouselistStr,
										GoodsWarehouse.class);
						// 条码搜索
						if (searchBarcodeType == 0) {
							GoodsWarehouse goodsWarehouse = null;
							for (GoodsWarehouse gw : warehouselist) {
								// Warehouse ids are compared as strings, so the entry must read
								// exactly like the saved int, e.g. "12".
								if (gw.getWarehouseid().equals(
										""
												+ PreferenceUtils.getPrefInt(
														mContext,
														"warehouseid", 0))) {
									goodsWarehouse = gw;
									break;
								}
							}
							if (goodsWarehouse == null) {
								speak(2);
								CustomToast.showToast(mContext, "当前仓库不存在该货品");
							} else {

								// Only 拣货货位 mode checks an existing position. The same position as
								// mBarcode1, ignoring case, is just reported, and a different one
								// is confirmed through showpromoteDialog; 暂存货位 mode, or no
								// position, binds at once.
								if (!TextUtils.isEmpty(goodsWarehouse
										.getPosition_name())
										&& tv_operator.getText().toString()
												.equals("拣货货位")) {
									if (goodsWarehouse.getPosition_name()
											.equalsIgnoreCase(mBarcode1)) {
										CustomToast.showToast(mContext,
												"该货品已绑定该货位");
									} else {
										showpromoteDialog("该货品已绑定"
												+ goodsWarehouse
														.getPosition_name()
												+ "货位,("+Util.removeZero(""+goodsWarehouse.getStock())+")");
									}

								} else {
									bindGoodsPosition();
								}

							}
							// 货品简称搜索
						} else {
							List<GoodsWarehouse> goodsWarehouseList = new ArrayList<GoodsWarehouse>();
							// Keeps entries in this warehouse whose position is not the scanned
							// one. For example, three matches with one already here leave two,
							// which opens the pick list.
							for (GoodsWarehouse gw : warehouselist) {

								if (gw.getWarehouseid().equals(
										""
												+ PreferenceUtils.getPrefInt(
														mContext,
														"warehouseid", 0))
										&& !mBarcode1.equalsIgnoreCase(gw
												.getPosition_name())) {
									goodsWarehouseList.add(gw);
								}
							}

							// With exactly one candidate, its barcode replaces the typed short
							// name, so the bind request sends a barcode.
							if (goodsWarehouseList.size() == 1) {
								GoodsWarehouse goodsWarehouse = goodsWarehouseList
										.get(0);
								mBarcode2 = goodsWarehouse.getBarcode();
								if (!TextUtils.isEmpty(goodsWarehouse
										.getPosition_name())
										&& tv_operator.getText().toString()
												.equals("拣货货位")) {
									showpromoteDialog("该货品已绑定"
											+ goodsWarehouse.getPosition_name()
											+ "货位,("+Util.removeZero(""+goodsWarehouse.getStock())+")");
								} else {
									bindGoodsPosition();
								}

							} else if (goodsWarehouseList.size() > 1) {
								showDialogs(goodsWarehouseList);
							} else {
								// Zero candidates covers both no match in this warehouse and every
								// match already on this position; both cases get the same toast.
								speak(2);
								CustomToast.showToast(mContext, "该货品已绑定该货位！");
							}

						}
					}
				} else {
					// For any other code, barcode search falls back to short-name search once, and
					// a failing short-name search ends the chain with a toast.
					if (searchBarcodeType == 0) {
						getGoodsInfo(1);
					} else {
						CustomToast.showToast(mContext, "当前仓库不存在该货品");
						speak(2);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}
		});
	}

	/**
	 * Binds goods mBarcode2 to position mBarcode1. On success it either reloads the same position
	 * (type "1" with continuous binding) or resets the screen; code 2 carries the server's message
	 * about an existing position into showpromoteDialog for confirmation.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	/**
	 * 绑定货品货位
	 */
	private void bindGoodsPosition() {
		if (dialog == null) {
			dialog = DialogUtil.showProgressDialog(mContext,
					R.string.dialog_loading, true);
		} else {
			if (!dialog.isShowing() && !HWBindActivity.this.isDestroyed())
				dialog.show();
		}

		HashMap<String, String> data = HttpUtil.getBasicMap(mContext);
		data.put("method", "wdgj.pda.position.update");
		data.put("PostionName", mBarcode1);
		data.put("WareHouse_ID",
				"" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		data.put("BarCode", mBarcode2);
		// rebind is consumed here, so only this one request carries SearchType 1.
		if (rebind) {
			data.put("SearchType", "1");
			rebind = false;
		}
		// OperationType is "1" in 暂存货位 mode; in any other mode the map holds null for it.
		data.put("OperationType",
				tv_operator.getText().toString().equals("暂存货位") ? "1" : null);
		RequestParams params = HttpUtil.getMapToRequestParams(data);
		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address",
						""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode2);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				// Code 200 matches no case in mHandler's switch, so reaching it triggers no rerun
				// from there.
				if (error_code == -2) {
					// 用户信息过期重新登陆
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (error_code == 0) {
					CustomToast.showToast(mContext, "绑定成功！您可以继续绑定其他货位");
					mBarcode2 = "";

					if (rebind)
						rebind = false;

					// Continuous binding reloads the same position, since mBarcode1 is unchanged,
					// so its goods list refreshes; otherwise reset sends the user back to scanning
					// a position.
					if (mGoods != null && "1".equals(mGoods.getPosition_type()) && continuousBinding)
						getGoodsPosition();
					else
						reset();
				} else if (error_code == 2) {
					String error_info = response.optString("error_info");
					showpromoteDialog(error_info);
				} else {
					speak(2);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
					et_barcode2.setText("");
					et_barcode2.requestFocus();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				goodsClear();
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				goodsClear();
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}
		});
	}

	/**
	 * Shows the candidates from a short-name search, so one can be bound, or all of them in turn
	 * through tv_all_goods. The dialog and adapter are built on the first call only; later calls
	 * swap the adapter's list and reinstall the listeners so they capture the current list.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	/**
	 * 选择商品
	 */
	public void showDialogs(final List<GoodsWarehouse> goodsWarehouseList) {
		if (goodsListDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_select_goods, null);
			builder.setView(view);
			lv_selectgoods = (ListView) view.findViewById(R.id.lv_goods);
			tv_all_goods = (TextView) view.findViewById(R.id.tv_all_goods);
			goodsListDialog = builder.create();
			mSelGoodsPDAdapter = new SelectHPGoodsAdapter(mContext,
					goodsWarehouseList);
			lv_selectgoods.setAdapter(mSelGoodsPDAdapter);
		}
		// Called from getGoodsInfo, the list always has more than one entry, so the bind-all
		// option shows.
		if (goodsWarehouseList.size() > 1) {
			tv_all_goods.setVisibility(View.VISIBLE);
		} else {
			tv_all_goods.setVisibility(View.GONE);
		}
		mSelGoodsPDAdapter.setList(goodsWarehouseList);
		if (!this.isDestroyed())
			goodsListDialog.show();
		lv_selectgoods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// The chosen entry's barcode becomes mBarcode2, and the same 拣货货位 check as in
				// getGoodsInfo then decides between prompting and binding.
				GoodsWarehouse gw = mSelGoodsPDAdapter.getList().get(position);
				mBarcode2 = gw.getBarcode();

				if (!TextUtils.isEmpty(gw.getPosition_name())
						&& tv_operator.getText().toString().equals("拣货货位")) {
					showpromoteDialog("该货品已绑定" + gw.getPosition_name()
							+ "货位,("+Util.removeZero(""+gw.getStock())+")");
				} else {
					bindGoodsPosition();
				}
				goodsListDialog.cancel();
			}
		});
		tv_all_goods.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// goodsIndex must be reset first, because bindAllGoodsPosition reads it to choose
				// the barcode.
				goodsIndex = 0;
				bindAllGoodsPosition(goodsWarehouseList);
				goodsListDialog.cancel();
			}
		});
	}

	/**
	 * Binds every entry of goodsList to mBarcode1, one request at a time: each success advances
	 * goodsIndex and calls this method again. For example, three entries send indexes 0, 1 and 2,
	 * and after index 2 the screen reloads the position (type "1") or resets, without checking
	 * continuousBinding. Code 2 pauses the run on a confirmation that resends the same index.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	/**
	 * 绑定所有货品货位
	 */
	private void bindAllGoodsPosition(final List<GoodsWarehouse> goodsList) {
		if (dialog == null) {
			dialog = DialogUtil.showProgressDialog(mContext,
					R.string.dialog_loading, true);
		} else {
			if (!dialog.isShowing() && !HWBindActivity.this.isDestroyed())
				dialog.show();
		}
		HashMap<String, String> data = HttpUtil.getBasicMap(mContext);
		data.put("method", "wdgj.pda.position.update");
		data.put("PostionName", mBarcode1);
		data.put("WareHouse_ID",
				"" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		// goodsIndex stays inside goodsList: showDialogs resets it to 0, and it is advanced only
		// while it is below size - 1.
		data.put("BarCode", goodsList.get(goodsIndex).getBarcode());
		if (rebind) {
			data.put("SearchType", "1");
			rebind = false;
		}
		data.put("OperationType",
				tv_operator.getText().toString().equals("暂存货位") ? "1" : null);
		RequestParams params = HttpUtil.getMapToRequestParams(data);
		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address",
						""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode2);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					// 用户信息过期重新登陆
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (error_code == 0) {
					if (goodsIndex < goodsList.size() - 1) {
						goodsIndex++;
						bindAllGoodsPosition(goodsList);
					} else {
						if (mGoods != null && "1".equals(mGoods.getPosition_type()))
							getGoodsPosition();
						else
							reset();
					}
				} else if (error_code == 2) {
					String error_info = response.optString("error_info");
					showAllGoodsBindPromoteDialog(error_info, goodsList);
				} else {
					speak(2);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
					et_barcode2.setText("");
					et_barcode2.requestFocus();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				goodsClear();
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				goodsClear();
				speak(2);
				CustomToast.showToast(mContext, "绑定失败");
			}
		});
	}

	private void goodsClear() {
		et_barcode2.setText("");
		et_barcode2.requestFocus();
	}

	/**
	 * Takes a barcode returned from another screen. Request 1001 fills the position and runs the
	 * lookup; 1002 fills the goods code and binds at once, skipping getGoodsInfo's checks and
	 * prompts. Other request codes and non-OK results are ignored.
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
				// The panels switch before the lookup returns; getGoodsPosition clears et_barcode1
				// again, but mBarcode1 keeps the code.
				ll_goods_position_panel.setVisibility(View.GONE);
				ll_goods_barcode_panel.setVisibility(View.VISIBLE);
				ll_bind.setVisibility(View.VISIBLE);
				et_barcode2.requestFocus();
				getGoodsPosition();
				break;

			case 1002:
				mBarcode2 = data.getStringExtra("barcode");
				et_barcode2.setText(mBarcode2);
				et_barcode2.setSelection(et_barcode2.length());
				bindGoodsPosition();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The left button closes the screen; the right one, labelled with dots, opens the overflow
	 * menu.
	 */
	private void initTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_btn_right.setText("• • •");
		top_title.setText(R.string.bind_good_location);
		top_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		top_btn_right.setVisibility(View.VISIBLE);
		top_btn_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popUpMyOverflow();
			}
		});
	}

	/**
	 * Shows a two-entry menu below the title bar, one entry for the release settings screen and
	 * one for releasing bindings. The popup is inflated once, but the visibility of the release
	 * entry is recomputed on every show.
	 */
	private void popUpMyOverflow() {
		Rect rect = new Rect();
		Window window = HWBindActivity.this.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		int statusBarHeight = rect.top;
		int offsetX = 0;
		// Places the menu just below the title bar; e.g. a 50 px status bar and a 96 px button
		// give offsetY 146, measured from the top right.
		int offsetY = statusBarHeight + top_btn_right.getHeight();
		if (mPopupWindow == null) {
			View menuView = getLayoutInflater().inflate(
					R.layout.pw_wave_select, null);
			mPopupWindow = new PopupWindow(menuView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			// On older Android releases a PopupWindow is dismissed by an outside tap only when it
			// has a background, hence the empty ColorDrawable.
			mPopupWindow.setBackgroundDrawable(new ColorDrawable());
			mPopupWindow.setOutsideTouchable(true);
			mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
			menuView.findViewById(R.id.iv_car).setVisibility(View.GONE);
			menuView.findViewById(R.id.iv_sort).setVisibility(View.GONE);

			TextView tvSort = (TextView) menuView.findViewById(R.id.tv_sort);
			TextView tvCar = (TextView) menuView.findViewById(R.id.tv_car);
			llReleaseHw = (LinearLayout) menuView
					.findViewById(R.id.ll_picking_car);
			tvSort.setText("配置");
			tvCar.setText("释放货位");
			menuView.findViewById(R.id.ll_sort).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPopupWindow.dismiss();
							startActivity(new Intent(mContext,
									HwBindReleaseSettingActivity.class));
						}
					});
			tvCar.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
					// Marks the request as coming from the menu, so getReleaseHP may release a
					// lone unselected row and warns when nothing is selected.
					firstFlag = true;
					getReleaseHP();
				}
			});
		}
		// Release is offered only while the position shows goods and its status label is not 空闲.
		if (llReleaseHw != null) {
			if (mGoodsList == null
					|| mGoodsList.size() == 0
					|| "空闲".equals(tv_goods_curstatus.getText().toString())) {
				llReleaseHw.setVisibility(View.GONE);
			} else {
				llReleaseHw.setVisibility(View.VISIBLE);
			}
		}

		mPopupWindow.showAtLocation(top_btn_right, Gravity.RIGHT | Gravity.TOP,
				offsetX, offsetY);
	}

	/**
	 * 释放货位....
	 */
	private void getReleaseHP() {

		// Releases at most one row per call and is called again by ReleaseHW after each success,
		// so selected rows go one at a time. For example, with three rows and rows 0 and 2
		// selected, row 2 is released, then row 0, and the run stops because the row left is
		// unselected.
		if (adapter.getList().size() > 1) {
			int index = 0;
			boolean hasSelected = false;
			// firstFlag is read and cleared first, so the chained call after a release never
			// repeats the menu warning.
			boolean fromMenu = firstFlag;
			firstFlag = false;
			for (int i = 0; i < adapter.getList().size(); i++) {
				// There is no break: a later selected row overwrites index, so the last selected
				// row wins.
				if (adapter.getList().get(i).getSelectFlag() == 1) {
					hasSelected = true;
					index = i;
				}
			}
			if (!hasSelected) {
				if (fromMenu)
					CustomToast.showToast(mContext, "请先选择要释放的货品");
			} else {
				ReleaseHW(adapter.getList().get(index).getGoods_id(), adapter
						.getList().get(index).getSpec_id(), index);
			}
		} else if (adapter.getList().size() == 1) {
			// A single row is released straight from the menu even if unselected; on the chained
			// call it is released only if selected.
			if (firstFlag) {
				firstFlag = false;
				ReleaseHW(adapter.getList().get(0).getGoods_id(), adapter
						.getList().get(0).getSpec_id(), 0);
			} else {
				if (adapter.getList().get(0).getSelectFlag() == 1) {
					ReleaseHW(adapter.getList().get(0).getGoods_id(), adapter
							.getList().get(0).getSpec_id(), 0);
				}
			}

		}

	}

	/**
	 * Releases goods from position mBarcode1, sending goods and spec ids only when goods_id is
	 * non-empty. On success a lone row empties the list and returns to the position panel, while
	 * with more rows the released one is removed and getReleaseHP releases the next selected row.
	 * Failures only close the dialog.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	/**
	 * 释放货品货位
	 */
	private void ReleaseHW(String goods_id, String spec_id, final int position) {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
				R.string.dialog_loading, true);
		HashMap<String, String> data = HttpUtil.getBasicMap(mContext);
		data.put("method", "wdgj.pda.position.release");
		data.put("PostionName", mBarcode1);

		if (!TextUtils.isEmpty(goods_id)) {
			data.put("Goods_ID", goods_id);
			data.put("Spec_ID", spec_id);
		}
		data.put("WareHouse_ID",
				"" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		RequestParams params = HttpUtil.getMapToRequestParams(data);
		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address",
						""), params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode1);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					// 用户信息过期重新登陆
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (error_code == 0) {
					// Size is taken before removal, so this branch covers releasing the last
					// remaining row.
					if (adapter.getList().size() <= 1) {
						mGoodsList.clear();
						adapter.setList(mGoodsList);
						ll_bind.setVisibility(View.GONE);
						rl_select_hw.setVisibility(View.GONE);
						ll_goods_position_panel.setVisibility(View.VISIBLE);
						ll_goods_barcode_panel.setVisibility(View.GONE);
						tv_list.setText("");
						tv_list.setBackgroundColor(getResources().getColor(
								R.color.gray_f5));
					} else {
						// position is the index picked from the adapter's list; it is removed from
						// mGoodsList, the list the adapter was given.
						mGoodsList.remove(position);
						adapter.setList(mGoodsList);
						getReleaseHP();
					}

					CustomToast.showToast(mContext, "释放货位成功");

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
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!HWBindActivity.this.isDestroyed() && dialog != null
						&& dialog.isShowing()) {
					dialog.cancel();
				}

			}
		});

	}

	/**
	 * Shows the position's warehouse and free or occupied state from the first goods entry,
	 * reading curstatus 0 as free, 1 as 拣货货位 and 2 as 暂存货位. In precise mode an occupied position
	 * fixes the operator label to its own type and disables the selector, while a free one
	 * realigns the "1" flag in mComminInfos with the current label.
	 */
	private void initGoodsView(Goods goods) {
		tv_warehouse_name.setText(goods.getWarehouse_name());
		int curstatus = goods.getCurstatus();
		String operation = "";
		if (curstatus == 0) {
			operation = "空闲";
		} else if (curstatus == 1) {
			operation = "拣货货位";
		} else if (curstatus == 2) {
			operation = "暂存货位";
		}
		// Re-enabled on every lookup, so a lock from an earlier occupied position does not carry
		// over.
		ll_operator.setClickable(true);
		if (preciseFlag) {// 开启精准出入库
			if (curstatus == 0) {
				if (mComminInfos.size() == 2) {
					if ("暂存货位".equals(tv_operator.getText().toString())) {
						mComminInfos.get(0).setListtype("0");
						mComminInfos.get(1).setListtype("1");
					} else {
						mComminInfos.get(0).setListtype("1");
						mComminInfos.get(1).setListtype("0");
					}
				}
			} else {
				ll_operator.setClickable(false);
				tv_operator.setText(operation);
			}
		}

		if (curstatus == 0) {
			tv_goods_curstatus.setText("空闲");
			tv_goods_curstatus.setTextColor(mCurstatusColors);
		} else {
			// Both occupied types show as 占用 in red; 空闲 is the text popUpMyOverflow checks before
			// offering release.
			tv_goods_curstatus.setText("占用");
			tv_goods_curstatus.setTextColor(Color.parseColor("#ff0000"));
		}
	}

	/**
	 * Builds a fresh dropdown under ll_operator, as wide as it, on every call. Picking an entry
	 * clears the flag on all entries, marks the chosen one, shows its label and saves it as
	 * hw_position; that label is read by initView on the next launch and decides both
	 * OperationType and whether existing picking positions are checked.
	 */
	private void showSpinWindow() {
		mSpinerPopWindow = new SpinerPopWindow(mContext);
		CommonAdapter adapter = new CommonAdapter(mContext, mComminInfos);
		mSpinerPopWindow.setOnItemListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				CommonInfo info = mComminInfos.get(position);
				for (CommonInfo commonInfo : mComminInfos) {
					commonInfo.setListtype("0");
				}

				ImageView iv_operater = (ImageView) itemView
						.findViewById(R.id.iv_operater);
				if (info.getListtype().equals("1")) {
					iv_operater.setVisibility(View.INVISIBLE);
					info.setListtype("0");
				} else {
					iv_operater.setVisibility(View.VISIBLE);
					info.setListtype("1");
				}

				mComminInfos.set(position, info);

				tv_operator.setText(info.getListvalue());
				PreferenceUtils.setPrefString(mContext,
						"hw_position", info.getListvalue());
				mSpinerPopWindow.dismiss();
			}
		});
		mSpinerPopWindow.setAdapter(adapter);
		mSpinerPopWindow.setWidth(ll_operator.getWidth());
		mSpinerPopWindow.showAsDropDown(ll_operator);
	}


}

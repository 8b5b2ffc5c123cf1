/*
 * Drives wave picking on a handheld scanner. It walks the goods list passed in the launching
 * intent one storage position at a time and counts picked quantities from barcode scans, manual
 * entry or a one-tap complete. Each change is copied into the local database rows for the same
 * picking number. verify, save and the complete button update the current item; getNext or
 * initGoodsView then move on and redraw. When nothing is left, handler message 1 ends the wave: it
 * uploads the picked counts or sets the wave status on the server, and can then ship the wave's
 * orders one request at a time.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.bean.TradeBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ProductProgressBar;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WavePickingOperationActivity extends BaseActivity {
	/**
	 * 条码输入框
	 */
	private ScanEditText et_barcode;
	/**
	 * 照相
	 */
	private ImageView iv_camera;
	/**
	 * 货位名称
	 */
	private TextView tv_goods_position;
	/**
	 * 货品条码
	 */
	private TextView tv_goods_barcode;
	/**
	 * 货品规格
	 */
	private TextView tv_goods_spec;
	/**
	 * 货品名称
	 */
	private TextView tv_goods_name;
	/**
	 * 单位
	 */
	private TextView tv_goods_unit;
	/**
	 * 待配数量
	 */
	private TextView tv_goods_needs_num;
	/**
	 * 配货数量
	 */
	private TextView et_goods_downnum;
	/**
	 * 缺货
	 */
	private TextView tv_stockout;
	private ProgressDialog mDialog;
	/**
	 * 下个货位
	 */
	private TextView tv_next_position;
	/**
	 * 配齐
	 */
	private TextView tv_tocount;
	/**
	 * 关联单号
	 */
	private LinearLayout ll_goods_layout;
	private TextView tv_goods_layout;
	/**
	 * 货品编号
	 */
	private TextView tv_goods_code;
	private TextView tv_check_pic, top_btn_right;
	/**
	 * 生产批次
	 */
	private TextView tv_batch;
	/**
	 * 商品标记
	 */
	private TextView tv_goods_flag;
	/**
	 * 货品库存
	 */
	private TextView tv_hw_count;
	/**
	 * 上一货位
	 */
	private TextView tv_hw_change;
	/**
	 * 货品备注
	 */
	private TextView tv_goods_positionremark, tv_goods_tem_position;
	/**
	 * Goods of the wave from the launching intent. mSelectPosition indexes it, and entries leave
	 * it only when modulList removes goods whose last order was deleted.
	 */
	private List<PickingGoods> mGoodsList = new ArrayList<>();
	private LinearLayout ll_wave_goods, ll_wave_spec, ll_barcode, ll_unit,
			ll_position_remark, ll_goods_code, ll_picked, ll_tem_position;
	/**
	 * 配齐切换货位
	 */
	private boolean picking_next;
	/**
	 * 当前货品配齐后，扫描下一货位货品时自动跳转
	 */
	private boolean auto_next;
	/**
	 * When true, one matching scan marks the whole required quantity as picked instead of adding
	 * the converted quantity.
	 */
	private boolean pickingScan;
	private String picking_no;
	private Context mContext;
	private String waveID;
	private String mBarcode;
	/**
	 * mSelectPosition is the index of mGoods in mGoodsList. postIndex and postSucessNum track the
	 * sequential shipping run. sound_type is the sound played for an accepted scan, 0 or 1.
	 */
	private int mSelectPosition, postSucessNum, postIndex, sound_type;
	private PickingGoods mGoods;
	private boolean bDeliverySound;
	/**
	 * Database rows for this picking number. saveGoods writes progress into these objects and
	 * saves them, so the list must be loaded before any count changes.
	 */
	private List<PickingGoods> sqliteGoods;
	/**
	 * Main barcodes of all goods, built once in onCreate. verify uses it to tell a code that
	 * belongs to another item of the wave from one that matches nothing.
	 */
	private List<String> mBarcodes = new ArrayList<>();
	private ImageView iv_goods_img;
	private String goods_name, picname, picurl;
	private String mLastBarCode = "";
	private boolean unitVoice;
	private boolean voice, wave_auto_post;
	/**
	 * isFinshed becomes true when handler message 1 runs, and it moves the title button and back
	 * key onto their finishing paths. lastGoods is set by setNextPosition when at most the current
	 * item is left unfinished.
	 */
	private boolean isFinshed, lastGoods;
	/**
	 * Runs on the main thread. Message 1 is posted with a one-second delay by getNext,
	 * getNextPosition and setNextPosition when they find the wave complete. Several of those paths
	 * can post it, and each delivery repeats this block.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				isFinshed = true;
				speakPickCount("配货完成");
				// In precise mode the picked counts must first be uploaded through newUpPickNum,
				// and the title button becomes an upload button. Otherwise the wave status is set
				// to 2 on the server directly.
				if (preciseFlag) {
					newUpPickNum();
					top_btn_right.setVisibility(View.VISIBLE);
					top_btn_right.setText("上传");
				} else {
					top_btn_right.setText("完成");
					top_btn_right.setVisibility(View.VISIBLE);
					UpdateWiveStatus(waveID, "2");
				}

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picking_by_wavesingle);
		mContext = this;
		// Extras: order_no is the picking number that keys the database rows, selectposition is
		// the starting item, and waveID is the wave sent with the delete, status and upload
		// requests.
		picking_no = getIntent().getStringExtra("order_no");
		mSelectPosition = getIntent().getIntExtra("selectposition", 0);
		waveID = getIntent().getStringExtra("waveID");
		bDeliverySound = PreferenceUtils.getPrefBoolean(mContext,
				"delivery_sound", false);
		pickingScan = PreferenceUtils.getPrefBoolean(mContext,
				"picking_scan_full", false);
		picking_next = PreferenceUtils.getPrefBoolean(mContext,
				"wave_picking_over_next", true);
		auto_next = PreferenceUtils.getPrefBoolean(mContext,
				"wave_picking_auto", false);
		voice = PreferenceUtils.getPrefBoolean(mContext,
				"single_picking_voice", false);
		unitVoice = PreferenceUtils.getPrefBoolean(mContext,
				"single_unit_voice", false);
		wave_auto_post = PreferenceUtils.getPrefBoolean(mContext,
				"wave_auto_post", false);

		// Loaded before any saveGoods call, which only updates rows already in this list and never
		// inserts.
		sqliteGoods = DataSupport.where("picking_no = ? ", picking_no).find(
				PickingGoods.class);
		preciseFlag = PreferenceUtils.getPrefBoolean(mContext,
				"Precise_open", false);
		// 是否限制PDA手动输入数量
		limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context,
				"bPDAForbidInputGoodsCount_WavePicked", false);
		// -1 means no threshold. With the limit on, manual entry and the complete button are
		// offered only for items whose required count is above this value.
		limitManualInputCount = PreferenceUtils.getPrefInt(MyApplication.context,
				"PDACount", -1);
		// The list arrives as parcelables. mSelectPosition must be a valid index into it, or the
		// get below throws.
		mGoodsList = getIntent().getExtras()
				.getParcelableArrayList("checkorder_no");
		for (int i = 0; i < mGoodsList.size(); i++) {
			mBarcodes.add(mGoodsList.get(i).getBarcode());
		}
		mGoods = mGoodsList.get(mSelectPosition);
		initView();
		initTitle();
		setSingleSetting();
		// An item that is already fully picked is skipped at once, so the first screen opens on
		// the next unfinished item rather than on a completed one.
		if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
			getNext();
		} else
			initGoodsView(false);

		setPrevious();
		// Order numbers are collected from the list as it stands after the first item is chosen.
		// The shipping run later iterates tradeBeanList.
		getWaveTradeNoList();
	}

	/**
	 * Amount subtracted from the required count before it is spoken; setPositionName sets it.
	 */
	private double soundPlayNeedToSub = 0.0;
	 private boolean limitManualInput;
	 private int limitManualInputCount;
	private boolean tradePosting;
	/**
	 * One entry per distinct order number, with its wave position text. The shipping run posts
	 * them in this order and copies failures to postFialOrderList. tradeNoList holds the same
	 * order numbers for duplicate checks and counts.
	 */
	private List<TradeBean> tradeBeanList = new ArrayList<>();
	private List<TradeBean> postFialOrderList = new ArrayList<>();
	private List<String> tradeNoList = new ArrayList<>();
	private Dialog postProgressDialog;
	private ProductProgressBar pb_progress;

	/**
	 * Splits each item's comma-separated tradeno and goodslayout in step, and uses an item only
	 * when both lists have the same length. The text before "×" must contain ")" after its first
	 * character; the first character and everything from the last ")" are cut away, so "(T100)×2"
	 * gives order T100. Each order number is kept once, with the position taken from the same
	 * index of goodslayout.
	 */
	private void getWaveTradeNoList() {
		for (PickingGoods goods : mGoodsList) {
			if (!TextUtils.isEmpty(goods.getTradeno())) {
				String[] tradenos = goods.getTradeno().split(",");
				String[] goodslayouts = goods.getGoodslayout().split(",");
				if (goodslayouts.length == tradenos.length) {
					for (int i = 0; i < tradenos.length; i++) {
						String tradeorder = tradenos[i].split("×")[0];
						String goodslayoutposition = goodslayouts[i]
								.split("×")[0];
						if (tradeorder.lastIndexOf(")") > 0
								&& goodslayoutposition.lastIndexOf(")") > 0) {
							String orderno = tradeorder.substring(1,
									tradeorder.lastIndexOf(")"));
							String positionno = goodslayoutposition.substring(1,
									goodslayoutposition.lastIndexOf(")"));
							if (!tradeNoList.contains(orderno)) {
								tradeNoList.add(orderno);
								tradeBeanList.add(new TradeBean(orderno,
										positionno));
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 设置货位名
	 * @param PositionName
	 * @param isPrevious
	 */
	private void setPositionName(String PositionName, boolean isPrevious) {
		tv_goods_position.setText("当前货位:" + PositionName);
		// Voice prompts are skipped when browsing back with isPrevious.
		if (isPrevious)
			return;
		// Normally the remaining quantity is spoken: 5 required with 2 picked gives 3. When
		// auto_next and pickingScan are on, picking_next is off and the item is already full, the
		// full required count is spoken instead.
		if (auto_next && pickingScan
				&& mGoods.getGoods_downcount() == mGoods.getGoods_count()
				&& !picking_next)
			soundPlayNeedToSub = 0;
		else
			soundPlayNeedToSub = mGoods.getGoods_downcount();

		// The position name is announced only when delivery sound is on. The quantity follows only
		// when voice is on, and the unit (default 个) is added only with unitVoice.
		if (!TextUtils.isEmpty(mGoods.getPosition_name()) && bDeliverySound) {
			if (voice) {
				speakPickCount(
						mGoods.getPosition_name()
								+ "共"
								+ Util.removeZero(""
										+ (mGoods.getGoods_count() - soundPlayNeedToSub))
								+ (unitVoice ? TextUtils.isEmpty(mGoods
										.getUnit()) ? "个" : mGoods.getUnit()
										: ""));
			} else {
				speakPickCount(mGoods.getPosition_name());
			}
		} else {
			if (voice) {
				speakPickCount(Util.removeZero(""
						+ (mGoods.getGoods_count() - soundPlayNeedToSub))
						+ (unitVoice ? TextUtils.isEmpty(mGoods.getUnit()) ? "个"
								: mGoods.getUnit() : ""));
			}
		}
	}

	protected void showPicDialog(String picturl) {
		super.showPicDialog(picturl, goods_name, 1);
	}

	/**
	 * 加载控件
	 */
	private void initView() {
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		iv_camera = (ImageView) findViewById(R.id.iv_camera);
		tv_goods_position = (TextView) findViewById(R.id.tv_goods_position);
		tv_goods_barcode = (TextView) findViewById(R.id.tv_goods_barcode);
		tv_goods_spec = (TextView) findViewById(R.id.tv_goods_spec);
		tv_goods_name = (TextView) findViewById(R.id.tv_goods_name);
		tv_goods_unit = (TextView) findViewById(R.id.tv_goods_unit);
		tv_goods_needs_num = (TextView) findViewById(R.id.tv_goods_needs_num);
		et_goods_downnum = (TextView) findViewById(R.id.et_goods_downnum);
		ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
		ll_goods_layout.setVisibility(View.GONE);
		tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);
		tv_tocount = (TextView) findViewById(R.id.tv_tocount);
		tv_tocount.setVisibility(View.VISIBLE);
		tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
		tv_stockout = (TextView) findViewById(R.id.tv_stockout);
		tv_goods_code = (TextView) findViewById(R.id.tv_goods_code);
		tv_next_position = (TextView) findViewById(R.id.tv_next_position);
		ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
		ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
		ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
		ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
		ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);
		ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);
		ll_tem_position = (LinearLayout) findViewById(R.id.ll_tem_position);
		tv_hw_change = (TextView) findViewById(R.id.tv_hw_change);
		tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);
		tv_goods_tem_position = (TextView) findViewById(R.id.tv_goods_tem_position);
		tv_batch = (TextView) findViewById(R.id.tv_batch);
		tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);
		tv_hw_count = (TextView) findViewById(R.id.tv_hw_count);
		sl_content = (ScrollView) findViewById(R.id.sl_content);
		iv_goods_img = (ImageView) findViewById(R.id.iv_goods_img);
		// Manual entry opens when the limit is off, or when a threshold is set and the required
		// count exceeds it. With a threshold of 10, an item needing 12 opens the dialog and one
		// needing 8 does not.
		et_goods_downnum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)) {
					showDialog();
				}
			}
		});
		ll_picked = (LinearLayout) findViewById(R.id.ll_picked);
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				// Scanned text is filtered and cut down by Util before use. An empty result clears
				// the box and plays sound 2 without touching any count.
				String barcode = Util.getFiltrationBarcode(et_barcode.getText()
						.toString());
				mBarcode = Util.barcodeIntercept(barcode);
				if (TextUtils.isEmpty(mBarcode)) {
					et_barcode.setText("");
					speak(2);
					return false;
				} else {
					// mLastBarCode holds the previous non-empty scan. The same code plays sound 0,
					// any other code sound 1.
					if (TextUtils.isEmpty(mLastBarCode)) {
						mLastBarCode = mBarcode;
						sound_type = 0;
					} else {
						if (mLastBarCode.equals(mBarcode)) {
							sound_type = 0;
						} else {
							sound_type = 1;
							mLastBarCode = mBarcode;
						}
					}

				}
				if (!TextUtils.isEmpty(mBarcode)) {
					verify();
				}
				return false;
			}
		});
		// The camera button verifies whatever is typed in the barcode box. It skips the filtering
		// step used for scans but follows the same sound rules.
		iv_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String barcode = et_barcode.getText().toString();
				mBarcode = Util.barcodeIntercept(barcode);
				if (TextUtils.isEmpty(mBarcode)) {
					et_barcode.setText("");
					speak(2);
					return;
				} else {
					if (TextUtils.isEmpty(mLastBarCode)) {
						mLastBarCode = mBarcode;
						sound_type = 0;
					} else {
						if (mLastBarCode.equals(mBarcode)) {
							sound_type = 0;
						} else {
							sound_type = 1;
							mLastBarCode = mBarcode;
						}
					}
				}
				if (!TextUtils.isEmpty(mBarcode)) {
					verify();
				}
			}
		});
		// Complete button: sets picked equal to required and saves. With picking_next it moves on;
		// otherwise it stays and refreshes the numbers, and moves on only if this was the last
		// unfinished item.
		tv_tocount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				speak(0);
				mGoods.setGoods_downcount(mGoods.getGoods_count());
				saveGoods(mGoods);
				if (picking_next)
					getNext();
				else {
					tv_goods_needs_num.setText(Util.removeZero(""
							+ (mGoods.getGoods_count() - mGoods
									.getGoods_downcount())));
					et_goods_downnum.setText(Util.removeZero(""
							+ mGoods.getGoods_downcount()));
					if (lastGoods)
						getNext();
				}
			}
		});
		tv_stockout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSignDialog();
			}
		});
		// Copies the displayed barcode to the system clipboard.
		tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 得到剪贴板管理器
				ClipboardManager cmb = (ClipboardManager) MyApplication.context
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(tv_goods_barcode.getText().toString());

				CustomToast.showToast(mContext, "复制成功");
			}
		});
		iv_goods_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getGoodspic();
			}
		});
	}

	/**
	 * Each display preference hides or shows one row. Most default to shown, while goods code,
	 * temporary position and stock default to hidden. It runs once, after initView has bound the
	 * views.
	 */
	private void setSingleSetting() {
		// 波次货品名称显示
		if (!PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true))
			ll_wave_goods.setVisibility(View.GONE);
		// 规格显示
		if (!PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true))
			ll_wave_spec.setVisibility(View.GONE);
		// 条码显示
		if (!PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show",
				true))
			ll_barcode.setVisibility(View.GONE);
		// 单位显示
		if (!PreferenceUtils
				.getPrefBoolean(mContext, "wave_unit_is_show", true))
			ll_unit.setVisibility(View.GONE);
		// 货位备注显示
		if (!PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show",
				true))
			ll_position_remark.setVisibility(View.GONE);
		// 货品编号显示
		if (PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false))
			ll_goods_code.setVisibility(View.VISIBLE);
		// 下个货位显示
		if (!PreferenceUtils.getPrefBoolean(mContext,
				"wave_next_positon_is_show", true))
			tv_next_position.setVisibility(View.GONE);
		// 配齐显示
		if (!PreferenceUtils
				.getPrefBoolean(mContext, "wave_picked_is_show", true))
			ll_picked.setVisibility(View.GONE);
		// 临时货位
		if (PreferenceUtils.getPrefBoolean(mContext,
				"wave_tem_position_is_show", false))
			ll_tem_position.setVisibility(View.VISIBLE);
		// 货品库存
		if (PreferenceUtils.getPrefBoolean(mContext, "goods_stock", false)) {

			tv_hw_count.setVisibility(View.VISIBLE);
		}
		// 图片显示
		if (!PreferenceUtils.getPrefBoolean(mContext, "wave_pic_is_show", true))
			iv_goods_img.setVisibility(View.GONE);
	}

	/**
	 * Finds rows in sqliteGoods with the same goods id and spec id and a matching unit, where two
	 * empty units also match. It copies the picked count, layout, trade ids and required count
	 * into each such row and saves it. Every matching row is updated, and with no match nothing is
	 * stored. An empty unit on the row never matches a non-empty unit on the item.
	 */
	private void saveGoods(PickingGoods mGoods) {
		for (PickingGoods goods : sqliteGoods) {
			if (goods.getGoods_id().equals(mGoods.getGoods_id())
					&& goods.getSpec_id().equals(mGoods.getSpec_id())) {
				if ((TextUtils.isEmpty(goods.getUnit()) && TextUtils
						.isEmpty(mGoods.getUnit()))
						|| ((!TextUtils.isEmpty(goods.getUnit())) && goods
								.getUnit().equals(mGoods.getUnit()))) {
					goods.setGoods_downcount(mGoods.getGoods_downcount());
					goods.setGoodslayout(mGoods.getGoodslayout());
					goods.setTradeid(mGoods.getTradeid());
					goods.setGoods_count(mGoods.getGoods_count());
					goods.save();
				}
			}
		}
	}

	/**
	 * 缺货标记dialog
	 */
	private void showSignDialog() {
		// Confirmation guard; only the OK button reaches deleOrder.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确定标记该货品缺货？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				deleOrder();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * 缺货，删除订单
	 */
	private void deleOrder() {
		// tradeid lists order:quantity pairs separated by ';'. With several orders, the picked
		// count is spent on them in list order, and any order whose quantity no longer fits is
		// chosen for deletion. Picked 3 with "a:2;b:2;c:1" keeps a (1 left), deletes b, then keeps
		// c (0 left). Entries without a quantity are ignored. A single order is always chosen,
		// whatever was picked.
		String[] tradeid = mGoods.getTradeid().split(";");
		List<String> deleOrder = new ArrayList<>();
		double goodsDonecount = mGoods.getGoods_downcount();
		if (tradeid.length > 1) {
			for (int i = 0; i < tradeid.length; i++) {
				if (tradeid[i].split(":").length > 1)
					if (Double.parseDouble(tradeid[i].split(":")[1]) > goodsDonecount) {
						deleOrder.add(tradeid[i].split(":")[0]);
					} else {
						goodsDonecount = goodsDonecount - Double.parseDouble(tradeid[i].split(":")[1]);
					}
			}
		} else {
			deleOrder.add(tradeid[0].split(":")[0]);
		}
		deleOrderRequst(deleOrder, mGoods.getGoods_id(), mGoods.getSpec_id());
	}

	/**
	 * 删除单号请求
	 *
	 * @param deleOrder
	 * @param i
	 * @param j
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void deleOrderRequst(final List<String> deleOrder, String i, String j) {
		// Joins the chosen order ids with commas; an empty list sends an empty tradeno.
		String trade_no = "";
		for (String mTrade_no : deleOrder) {
			if (TextUtils.isEmpty(trade_no))
				trade_no = mTrade_no;
			else
				trade_no = trade_no + "," + mTrade_no;
		}

		// All three callbacks close this dialog when the activity is still alive.
		mDialog = DialogUtil.showProgressDialog(mContext, "订单删除中", true);
		HashMap<String, String> map = HttpUtil.getBasicMap(this);
		map.put("method", "wdgj.com.delete.wavesorder");
		map.put("id", waveID);
		map.put("tradeno", trade_no);
		map.put("OperationType", "0");
		map.put("Goods_ID", i);
		map.put("Spec_ID", j);
		String name = PreferenceUtils.getPrefString(mContext, "loginname", "");
		map.put("operater", name);
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		String url = PreferenceUtils.getPrefString(this, "address", "");
		RestClient.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!isDestroyed()) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.cancel();
					}
				}
				// Code -2 logs out, 0 updates the local lists through modulList, and any other
				// code shows error_info. On a network failure the lists stay unchanged.
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mDialog);
				} else if (error_code == 0) {
					CustomToast.showToast(mContext, "删除成功");
					modulList(deleOrder);
				} else {
					String msg = response.optString("error_info");
					CustomToast.showToast(mContext, msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed()) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.cancel();
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed()) {
					if (mDialog != null && mDialog.isShowing()) {
						mDialog.cancel();
					}
				}
			}
		});
	}

	/**
	 * 删除后更新货品订单
	 *
	 * @param deleOrder
	 */
	private void modulList(List<String> deleOrder) {
		// For each deleted order, finds it in the tradeid of every live item and removes it.
		// tradeid, tradeno and goodslayout are used as parallel lists indexed by the same
		// position, so their entries must stay aligned.
		List<PickingGoods> removeGoods = new ArrayList<>();
		for (String trade_id : deleOrder) {
			for (int i = 0; i < mGoodsList.size(); i++) {
				PickingGoods goods = mGoodsList.get(i);
				// Items already marked -1 in this pass are skipped for later deleted orders. They
				// leave mGoodsList only after all loops, so the indexes stay valid during
				// iteration.
				if (goods.getGoods_downcount() > -1) {
					List<String> tradeid = new ArrayList<>(Arrays.asList(goods
							.getTradeid().split(";")));
					String[] tradenos = goods.getTradeno().split(",");
					List<String> goodslayouts = new ArrayList<>(
							Arrays.asList(goods.getGoodslayout().split(",")));
					int num = -1;
					for (int j = 0; j < tradeid.size(); j++) {
						if (tradeid.get(j).split(":")[0].equals(trade_id)) {
							num = j;
							break;
						}
					}
					if (num != -1) {
						// The order number is rebuilt from tradeno the same way as in
						// getWaveTradeNoList, so the shipping lists drop it too.
						String tradeorder = tradenos[num].split("×")[0];
						if (tradeorder.lastIndexOf(")") > 0) {
							String orderno = tradeorder.substring(1,
									tradeorder.lastIndexOf(")"));
							if (tradeNoList.contains(orderno)) {
								tradeNoList.remove(orderno);
								TradeBean findTrade = null;
								for (TradeBean bean : tradeBeanList) {
									if (bean.getTradeno().equalsIgnoreCase(orderno)) {
										findTrade = bean;
										break;
									}
								}
								if (findTrade != null) {
									tradeBeanList.remove(findTrade);
								}
							}
						}
						// An item whose only order is this one is marked -1, saved and queued for
						// removal. Otherwise the order's quantity is taken off the required count,
						// so 5 with "b:2" removed leaves 3, and the three lists are rejoined
						// without that entry.
						if (tradeid.size() <= 1) {
							removeGoods.add(goods);
							goods.setGoods_downcount(-1.0);
							saveGoods(goods);
						} else if (tradeid.get(num).split(":").length > 1) {
							goods.setGoods_count(goods.getGoods_count()
									- Double.parseDouble(tradeid.get(num)
									.split(":")[1]));
							tradeid.remove(num);
							goodslayouts.remove(num);
							String tradeids = null;
							String goodslayoutss = null;
							for (String tradeidItem : tradeid) {
								if (TextUtils.isEmpty(tradeids))
									tradeids = tradeidItem;
								else
									tradeids = tradeids + ";" + tradeidItem;
							}
							for (String layoutItem : goodslayouts) {
								if (TextUtils.isEmpty(goodslayoutss))
									goodslayoutss = layoutItem;
								else
									goodslayoutss = goodslayoutss + "," + layoutItem;
							}
							goods.setTradeid(tradeids);
							goods.setGoodslayout(goodslayoutss);
							List<String> tradenoItems = new ArrayList<>(Arrays.asList(tradenos));
							tradenoItems.remove(num);
							goods.setTradeno(TextUtils.join(",", tradenoItems));
							mGoodsList.set(i, goods);
							saveGoods(goods);
						}
					}
				}
			}
		}
		if(removeGoods.size() >0){
			mGoodsList.removeAll(removeGoods);
		}
		// getNext first adds one, so the search restarts one place before the old position. From 3
		// it looks at 2; from 0 it reaches -1 and is clamped to 0.
		mSelectPosition -= 2;
		getNext();
	}

	/**
	 * Working value of the quantity dialog, shared by its plus and minus buttons. Decimals are cut
	 * to whole numbers, so 2.5 becomes 2 after a button press.
	 */
	private int count;

	/**
	 * 自定义dialog, 修改配货数量
	 */
	private void showDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_count);
		// The custom layout is set on the window after show(). Clearing FLAG_ALT_FOCUSABLE_IM lets
		// the soft keyboard serve the EditText in this plain AlertDialog.
		dlg.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		final Button ok = (Button) window.findViewById(R.id.btn_ok);
		TextView tv_add = (TextView) window.findViewById(R.id.tv_add);
		TextView tv_minus = (TextView) window.findViewById(R.id.tv_minus);
		String num = et_goods_downnum.getText().toString().trim();
		final EditText et_count = (EditText) window.findViewById(R.id.et_count);
		et_count.setText(num);
		if (!TextUtils.isEmpty(num) && !"0".equals(num)) {
			count = (int) Double.parseDouble(num);
		} else {
			count = 0;
		}
		et_count.setSelection(et_count.length());
		tv_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A typed number takes precedence over the stored count, so typing and then
				// pressing plus continues from the typed value.
				String typed = et_count.getText().toString().trim();
				if (Util.isNumeric(typed)) {
					count = (int) Double.parseDouble(typed);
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
					count = (int) Double.parseDouble(typed);
				}
				// Minus stops at 1; a value of 0 can only be typed.
				if (count <= 1) {
					return;
				}
				count--;
				et_count.setText(count + "");
				et_count.setSelection(et_count.length());
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty or non-numeric input keeps the dialog open with a prompt; valid input goes
				// to save.
				if (TextUtils.isEmpty(et_count.getText().toString())
						|| !Util.isNumeric(et_count.getText().toString())) {
					CustomToast.showToast(mContext, "请输入数量");
				} else {
					save(et_count);
					Util.hideInput(mContext, et_count);
					dlg.cancel();
				}
			}
		});
		et_count.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				// Done, Go, Search or an Enter key acts as the OK button.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_GO
						|| actionId == EditorInfo.IME_ACTION_SEARCH
						|| ((event != null)
						&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
					ok.performClick();
				}
				return false;
			}
		});
		Button btn_cancel = (Button) window.findViewById(R.id.btn_cancel);

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.hideInput(mContext, et_count);
				dlg.cancel();
			}
		});
	}

	/**
	 * The entered number replaces the picked count rather than adding to it. A number above the
	 * required count is rejected. A number equal to it completes the item and moves on according
	 * to picking_next. A number below it is stored, so 4 entered for 10 required shows 6 still
	 * needed.
	 */
	private void save(EditText et_count) {
		double goods_downcount = Double.parseDouble(et_count.getText()
				.toString().trim());
		double needsnum = mGoods.getGoods_count();
		if (goods_downcount > needsnum) {
			CustomToast.showToast(mContext, "输入数量不能大于待配货量");
		} else if (goods_downcount == needsnum) {

			mGoods.setGoods_downcount(mGoods.getGoods_count());
			saveGoods(mGoods);

			if (picking_next)
				getNext();
			else
				initGoodsView(false);
		} else {
			et_goods_downnum.setText(Util.removeZero(goods_downcount + ""));
			tv_goods_needs_num.setText(Util.removeZero(String
					.valueOf(mGoods.getGoods_count() - goods_downcount)));
			mGoods.setGoods_downcount(goods_downcount);
			saveGoods(mGoods);
		}
	}

	/**
	 * 条码校验
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void verify() {
		// The box is cleared first, so the next scan starts empty whatever the outcome.
		Util.hideInput(mContext, et_barcode);
		et_barcode.setText("");
		// An index past the end of the list means the wave is already done.
		if (mSelectPosition >= mGoodsList.size()) {
			CustomToast.showToast(mContext, "该配货单已完成");
			return;
		}
		boolean isCurrentBarcode = false;
		if (!TextUtils.isEmpty(mBarcode)) {
			// A missing auxiliary barcode list is replaced by an empty string so the split below
			// works.
			if (mGoods.getFzbarcode() == null)
				mGoods.setFzbarcode("");
			List<String> fzbarcode = Arrays.asList(mGoods.getFzbarcode().split(
					","));
			// Isbaseunit "0" matches auxiliary barcodes only. Any other value, including null,
			// also accepts the main barcode after Util.getSubCode, compared without regard to
			// case. A match on an item that is already complete is rejected with sound 2.
			if (mGoods.getIsbaseunit() != null
					&& (mGoods.getIsbaseunit().equals("0"))) {// 非基本单位只识别辅助条码
				if (fzbarcode.contains(mBarcode)) {
					if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
						clear();
						speak(2);
						return;
					}
					isCurrentBarcode = true;
				}
			} else {
				if (mBarcode.equalsIgnoreCase(Util.getSubCode(mGoods.getBarcode()))
						|| fzbarcode.contains(mBarcode)) {
					if (mGoods.getGoods_downcount() == mGoods.getGoods_count()) {
						clear();
						speak(2);
						return;
					}
					isCurrentBarcode = true;
				}
			}
			if (isCurrentBarcode) {
				// One progress dialog is created on first use and reused for later scans.
				if (countConvertDialog == null)
					countConvertDialog = DialogUtil.showProgressDialog(mContext,
							"加载中...", true);
				else if (!isDestroyed() && !countConvertDialog.isShowing()) {
					countConvertDialog.show();
				}
				// The server converts the scanned barcode into a quantity for the stored
				// warehouse; the count changes only in the callback.
				HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
				params.put("method", "wdgj.com.quantity.conversion");
				params.put(
						"WareHouse_ID",
						""
								+ PreferenceUtils.getPrefInt(mContext,
										"warehouseid", 0));
				params.put("barcode", mBarcode);
				RequestParams requestParams = HttpUtil
						.getMapToRequestParams(params);
				String url = PreferenceUtils.getPrefString(mContext, "address",
						"");
				RestClient.post(url, requestParams,
						new JsonHttpResponseHandler() {

							@Override
							public void onSuccess(int statusCode,
												  Header[] headers, JSONObject response) {
								super.onSuccess(statusCode, headers, response);
								Logger.json(response.toString());
								Util.hideInput(mContext, et_barcode);
								int error_code = response.optInt("error_code");
								if (!isDestroyed() && countConvertDialog != null && countConvertDialog.isShowing())
									countConvertDialog.cancel();
								if (error_code == -2) {
									LoginOutUtil.logout(mContext, mHandler, 200,
											countConvertDialog);
								} else if ((error_code == 0)
										|| (error_code == 1)) {
									// Codes 0 and 1 both accept the scan. With pickingScan the
									// whole required quantity is taken at once and the conversion
									// is ignored.
									if (pickingScan) {
										speak(sound_type);
										mGoods.setGoods_downcount(mGoods
												.getGoods_count());
										saveGoods(mGoods);
										if (picking_next)
											getNext();
										else
											initGoodsView(false);
										return;
									}
									// The quantity comes from error_info, and code 1 means one.
									// Items with isbaseunit "1" count 1 per scan; all others, null
									// included, use the returned number.
									convertCode = response
											.optString("error_info");
									if (error_code == 1) {
										convertCode = "1";
									}
									double numConvert;
									if (mGoods.getIsbaseunit() != null
											&& mGoods.getIsbaseunit().equals(
											"1")) {
										numConvert = 1;
									} else {
										numConvert = Double
												.parseDouble(convertCode);
									}
									// Remaining after this scan: with 10 required, 4 picked and a
									// conversion of 6 the result is 0 and the item completes. With
									// 8 picked it is -4, which is refused with no change. With 2
									// picked it is 2, and the picked count becomes 8.
									double num = mGoods.getGoods_count()
											- mGoods.getGoods_downcount()
											- numConvert;
									if (num == 0) {
										speak(sound_type);
										mGoods.setGoods_downcount(mGoods
												.getGoods_count());
										saveGoods(mGoods);
										if (picking_next)
											getNext();
										else
											initGoodsView(false);
									} else if (num < 0) {
										speak(2);
										CustomToast.showToast(mContext,
												"配货数量大于货品数量");
										return;
									} else {
										speak(sound_type);
										double goodsdown = mGoods
												.getGoods_downcount()
												+ numConvert;
										mGoods.setGoods_downcount(goodsdown);
										tv_goods_needs_num
												.setText(Util.removeZero(String
														.valueOf(mGoods
																.getGoods_count()
																- goodsdown)));
										et_goods_downnum.setText(Util
												.removeZero(String
														.valueOf(goodsdown)));
										saveGoods(mGoods);
									}
								} else {
									String msg = response
											.optString("error_info");
									CustomToast.showToast(mContext, msg);
								}
							}

							@Override
							public void onFailure(int statusCode,
												  Header[] headers, String responseString,
												  Throwable throwable) {
								super.onFailure(statusCode, headers,
										responseString, throwable);
								if (!isDestroyed() && countConvertDialog != null && countConvertDialog.isShowing())
									countConvertDialog.cancel();
							}

							@Override
							public void onFailure(int statusCode,
												  Header[] headers, Throwable throwable,
												  JSONObject errorResponse) {
								super.onFailure(statusCode, headers, throwable,
										errorResponse);
								if (!isDestroyed() && countConvertDialog != null && countConvertDialog.isShowing())
									countConvertDialog.cancel();
							}
						});
				// Runs right after the request is sent and before the response arrives, so a new
				// scan can start while a conversion is pending.
				clear();
			} else {
				// The code is not the current item's. With auto_next, and only once the current
				// item is complete and it is not the last, the code is tried against the next
				// unfinished item.
				if (auto_next) {
					if (!lastGoods
							&& mGoods.getGoods_downcount() == mGoods
							.getGoods_count()) {
						// getNextPosition stores its result in nextPosition instead of returning
						// it.
						getNextPosition(mSelectPosition + 1);
						PickingGoods selectGoods = mGoodsList.get(nextPosition);
						if (selectGoods.getFzbarcode() == null)
							selectGoods.setFzbarcode("");
						List<String> selectBarcode = Arrays
								.asList(selectGoods
										.getFzbarcode().split(","));
						if (!mBarcode.equals(Util.getSubCode(selectGoods
								.getBarcode()))
								&& !selectBarcode.contains(mBarcode)) {
							CustomToast.showToast(mContext, "下一个货位不包含该货品");
							speak(2);
							clear();
							return;

						} else {
							// The matching next item becomes current without a conversion request.
							// Each scan here adds exactly 1, or the full quantity with
							// pickingScan.
							mSelectPosition = nextPosition;
							mGoods = selectGoods;
						}
						speak(sound_type);
						double count = mGoods.getGoods_downcount() + 1;
						if (pickingScan) {
							selectGoods.setGoods_downcount(mGoods
									.getGoods_count());
							saveGoods(mGoods);
							if (picking_next)
								getNext();
							else
								initGoodsView(false);
						} else {
							mGoods.setGoods_downcount(count);
							saveGoods(mGoods);
							// Moving on happens only with picking_next; otherwise the screen is
							// redrawn for the new item.
							if (count >= selectGoods.getGoods_count()
									&& picking_next) {
								getNext();
								return;
							}
							initGoodsView(false);
						}
						clear();
					} else {
						clear();
						speak(2);
					}
				} else {
					// Without auto_next, the toast tells a barcode of another item in this wave
					// apart from one unknown to the wave.
					speak(2);
					if (Util.getSubCodeS(mBarcodes).contains(mBarcode))
						CustomToast.showToast(mContext, R.string.no_match_goods);
					else
						CustomToast.showToast(mContext, R.string.no_match);
					clear();
				}
			}

		}
	}

	/**
	 * Last quantity string from the conversion response, parsed as a number for items that are not
	 * base units.
	 */
	private String convertCode = "1";

	/**
	 * Index of the next unfinished item. getNextPosition and setNextPosition write it and verify's
	 * auto-next path reads it; it stays -1 until one of them sets it.
	 */
	private int nextPosition = -1;

	private void getNextPosition(int index) {
		// Searches from index onward, wrapping to the start, for an item whose picked count is
		// below its required count. When none remains it posts completion message 1 and leaves
		// nextPosition unchanged. Otherwise the recursion ends, because at least one unfinished
		// item exists.
		int positionNum = 0;
		for (PickingGoods goods : mGoodsList) {
			if (goods.getGoods_count() > goods.getGoods_downcount())
				positionNum++;
		}
		if (positionNum == 0) {
			mHandler.sendEmptyMessageDelayed(1, 1000);
			return;
		}
		// With four items, index 4 restarts at 0.
		if (index >= mGoodsList.size())
			index = 0;
		// This local mGoods shadows the field, so the current item is not changed here.
		PickingGoods mGoods = mGoodsList.get(index);
		if (mGoods.getGoods_downcount() < mGoods.getGoods_count()) {
			nextPosition = index;
		} else {
			getNextPosition(index + 1);
		}
	}

	private void setPrevious() {
		// Called after initTitle in onCreate, so it makes the button visible even when initTitle
		// hid it for a single-item wave.
		tv_hw_change.setVisibility(View.VISIBLE);

	}

	private void getPrevious() {
		// Steps back one item, wrapping to the last, without skipping completed items. It redraws
		// with isPrevious so nothing is spoken.
		mSelectPosition = mSelectPosition - 1;
		if (mSelectPosition < 0) {
			mSelectPosition = mGoodsList.size() - 1;
		}
		if (mSelectPosition >= 0 && mSelectPosition < mGoodsList.size()) {
			mGoods = mGoodsList.get(mSelectPosition);
			initGoodsView(true);
		}
	}

	/**
	 * 切换下一货位
	 */
	private void getNext() {
		// Moves to the next unfinished item. Before moving, it warns when at most one unfinished
		// item remains and hides the title button.
		int positionNum = 0;
		for (PickingGoods goods : mGoodsList) {
			if (goods.getGoods_count() > goods.getGoods_downcount())
				positionNum++;
		}

		if (positionNum <= 1) {
			CustomToast.showToast(mContext, "已经是最后一个货品");
			top_btn_right.setVisibility(View.GONE);
		}
		mSelectPosition = mSelectPosition + 1;
		// Past the end, the search restarts from the first item. When every item is complete, the
		// loop leaves the index at the list size and mGoods on the last item; an empty list leaves
		// it at -1.
		if (mSelectPosition >= mGoodsList.size()) {
			mSelectPosition = -1;
			for (int i = 0; i < mGoodsList.size(); i++) {
				mGoods = mGoodsList.get(i);
				if (mGoods.getGoods_count() > mGoods.getGoods_downcount()) {
					mSelectPosition = i;
					break;
				} else {
					mSelectPosition = i;
					mSelectPosition++;
				}
			}
			// Wave complete: the last item is shown as fully picked, the actions are disabled, and
			// message 1 ends the wave a second later.
			if (mSelectPosition >= mGoodsList.size()) {
				CustomToast.showToast(mContext, "该配货单已完成");
				mGoods.setGoods_downcount(mGoods.getGoods_count());
				saveGoods(mGoods);
				tv_goods_needs_num.setText("0");
				tv_stockout.setClickable(false);
				et_goods_downnum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_count())));
				mHandler.sendEmptyMessageDelayed(1, 1000);
				initGoodsView(false);
				tv_stockout.setVisibility(View.GONE);
				tv_tocount.setClickable(false);
				et_goods_downnum.setClickable(false);
				return;
			}
			if (mSelectPosition >= 0) {
				mGoods = mGoodsList.get(mSelectPosition);
				initGoodsView(false);
				return;
			} else {
				// -1 here means the list is empty, that is, every order of the wave was deleted.
				CustomToast.showToast(mContext, "该波次的订单已全部删除");
				finish();
				return;
			}

		} else if (mSelectPosition < 0) {
			mSelectPosition = 0;
		}
		if (mGoodsList.size() < 1) {
			CustomToast.showToast(mContext, "该波次已没有数据");
			finish();
			return;
		}
		mGoods = mGoodsList.get(mSelectPosition);
		// Completed items are skipped by recursion. The recursion ends because reaching the end
		// takes the branch above, which never recurses.
		if (mGoods.getGoods_count() <= mGoods.getGoods_downcount())
			getNext();
		else
			initGoodsView(false);
	}

	private ProgressDialog countConvertDialog;
	private ScrollView sl_content;

	/**
	 * 获取照片
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {
		// A cached picture URL is shown at once. Otherwise the URL is queried by picture name and
		// comes back in error_info; picflag is 2 for the "sample_account" login name and 1 for any
		// other. The fetched URL is not written to picurl, so each tap without a cached URL
		// queries again.
		if (!TextUtils.isEmpty(picurl)) {
			showPicDialog(picurl, goods_name, 2);
			return;
		}
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...",
				true);
		HashMap<String, String> req = HttpUtil.getBasicMap(mContext);
		req.put("method", "wdgj.pda.picture.query");
		req.put("picname", picname);
		if (PreferenceUtils.getPrefString(mContext, "name", "")
				.equals("sample_account")) {
			req.put("picflag", "2");
		} else {
			req.put("picflag", "1");
		}
		RequestParams params = HttpUtil.getMapToRequestParams(req);
		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (error_code == 0) {
					String picurl = response.optString("error_info");
					speak(0);
					showPicDialog(picurl);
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
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
			}
		});
	}

	/**
	 * Sends the new wave status; handler message 1 calls it with "2" when precise mode is off. On
	 * code 0 the user is offered automatic shipping if it is enabled and orders exist, or the
	 * screen closes. Failures only close the dialog, and the wave stays open.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void UpdateWiveStatus(String mwaveID, String trade_status) {
		final ProgressDialog mDialog = DialogUtil.showProgressDialog(mContext,
				R.string.dialog_loading, true);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.com.updata.wavestatus");
		map.put("id", mwaveID);
		map.put("trade_status", trade_status);
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, mDialog);
				} else if (error_code == 0) {
					// Local progress for this picking number is discarded once the server accepts
					// the status.
					DataSupport.deleteAll(PickingGoods.class, "picking_no = ? ",  picking_no);
					if (wave_auto_post && tradeNoList.size() > 0) {
						showWavePostDialog();
					} else {
						finish();
					}
				} else {
					String msg = response.optString("error_info");
					CustomToast.showToast(mContext, msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && mDialog != null && mDialog.isShowing()) {
					mDialog.cancel();
				}
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// Request 1001 returns a barcode from another screen. It goes straight to verify,
				// skips filtering and keeps the previous sound_type.
				case 1001:
					mBarcode = data.getStringExtra("barcode");
					et_barcode.setText(mBarcode);
					et_barcode.setSelection(et_barcode.length());
					verify();
					break;
				default:
					break;
			}
		}
	}

	private void clear() {
		// Empties the barcode box and returns focus to it for the next scan.
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	private void initGoodsView(boolean isPrevious) {
		// Fills every row from mGoods and reads mSelectPosition, so callers set both first.
		// isPrevious suppresses the voice prompt and changes how setNextPosition searches.
		setPositionName(mGoods.getPosition_name(), isPrevious);
		tv_goods_name.setText(mGoods.getGoods_name());
		tv_goods_spec.setText(mGoods.getSpec_name());
		tv_goods_barcode.setText(mGoods.getBarcode());
		tv_goods_unit.setText(mGoods.getUnit());
		tv_goods_layout.setText(mGoods.getGoodslayout());
		tv_goods_needs_num.setText(Util.removeZero(""+(mGoods.getGoods_count() - mGoods.getGoods_downcount())));
		// The remark row shows when either the remark or the temporary position is set, but its
		// text holds only the remark followed by ';'.
		if (TextUtils.isEmpty(mGoods.getPositionremark())&&TextUtils.isEmpty(mGoods.getTemp_position())) {
			tv_goods_positionremark.setVisibility(View.GONE);
		} else {
			String positionRemark = TextUtils.isEmpty(mGoods.getPositionremark())?"":mGoods.getPositionremark()+";";
			tv_goods_positionremark.setVisibility(View.VISIBLE);
			tv_goods_positionremark.setText(positionRemark);
		}
		et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
		tv_goods_code.setText(mGoods.getGoodsno());
		picname = mGoods.getPicname();
		goods_name = mGoods.getGoods_name();
		picurl = mGoods.getPicurl();

		if (TextUtils.isEmpty(mGoods.getPicname())
				&& TextUtils.isEmpty(mGoods.getPicurl())) {
			tv_check_pic.setVisibility(View.GONE);
		} else {
			// The text link to the picture is offered only when the inline image is hidden.
			if (iv_goods_img.getVisibility() == View.GONE)
				tv_check_pic.setVisibility(View.VISIBLE);
		}
		// Glide is not started for a finishing activity; a failed or empty URL shows the default
		// image.
		if (!isFinishing()) {
			Glide.with(this).load(picurl)
					.error(R.drawable.icon_default_image)
					.placeholder(R.drawable.icon_default_image)
					.into(iv_goods_img);
		}
		tv_check_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getGoodspic();
			}
		});
		tv_goods_tem_position
				.setText(TextUtils.isEmpty(mGoods.getTemp_position()) ? "" : mGoods
						.getTemp_position());
		if (PreferenceUtils.getPrefBoolean(mContext,
				"wave_tem_position_is_show", false)) {
			if (TextUtils.isEmpty(mGoods.getTemp_position())) {
				ll_tem_position.setVisibility(View.GONE);
			} else {
				ll_tem_position.setVisibility(View.VISIBLE);
			}
		}
		if (PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show",
				false)
				&& !TextUtils.isEmpty(mGoods.getBatchinfo())) {
			tv_batch.setVisibility(View.VISIBLE);
			tv_batch.setText("批次：" + mGoods.getBatchinfo());
		} else {
			tv_batch.setVisibility(View.GONE);
		}
		if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false)
				&& !TextUtils.isEmpty(mGoods.getGoods_flag())) {
			tv_goods_flag.setVisibility(View.VISIBLE);
			tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());
		} else {
			tv_goods_flag.setVisibility(View.GONE);
		}
		if (TextUtils.isEmpty(mGoods.getPosition_name())) {
			tv_hw_count.setText("分仓库存：" + Util.removeZero(""+mGoods.getStock()));
		} else
			tv_hw_count.setText("分仓库存：" + Util.removeZero(""+mGoods.getStock())
					+ "(货位库存：" + Util.removeZero(""+mGoods.getPosition_stock()) + ")");
		setNextPosition(isPrevious);
		// The complete button follows the same rule as manual entry in initView.
		tv_tocount.setVisibility(!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)?View.VISIBLE:View.GONE);
	}

	/**
	 * 是否 有下个货位
	 * @param isPrevious
	 */
	private void setNextPosition(boolean isPrevious) {
		// Finds the next unfinished item after the current one, shows it in the next-position row,
		// and detects when the current item is the last one. Any exception is swallowed and leaves
		// the row as it was.
		try {
			int index = mSelectPosition, positonNum = 0;

			// -2 is treated as position 0.
			if (mSelectPosition == -2)
				index = 0;
			if(index >= mGoodsList.size())
				return;
			PickingGoods goods = null;
			for (int i = 0; i < mGoodsList.size(); i++) {
				goods = mGoodsList.get(i);
				if (goods.getGoods_count() > goods.getGoods_downcount())
					positonNum++;
			}
			// "One left" means the current item is the only unfinished one. lastGoods is never
			// cleared in this class once set.
			if (positonNum == 0
					|| (positonNum == 1 && mGoods.getGoods_count() > mGoods
					.getGoods_downcount())) {
				CustomToast.showToast(mContext, "已经是最后一个货品");

				top_btn_right.setVisibility(View.GONE);
				lastGoods = true;
			}
			// A single-item wave has no next position; if that item is done, completion is
			// scheduled.
			if (mGoodsList.size() == 1) {
				tv_next_position.setVisibility(View.GONE);
				if (mGoodsList.get(0).getGoods_count() <= mGoodsList.get(0)
						.getGoods_downcount()) {
					mHandler.sendEmptyMessageDelayed(1, 1000);
					CustomToast.showToast(mContext, "该配货单已完成");
					tv_stockout.setVisibility(View.GONE);
					tv_tocount.setClickable(false);
					et_goods_downnum.setClickable(false);
				}
				return;
			}
			// 查找下一个未配齐的货位
			do {
				// Once lastGoods is set and the user is not browsing back, the index does not
				// move. A complete item ends the wave, and an unfinished one ends the loop at
				// once. Otherwise the index advances with wrap until it reaches an unfinished
				// item, which can be the current one.
				if (lastGoods && !isPrevious) {
					if (mGoodsList.get(index).getGoods_count() <= mGoodsList.get(
							index).getGoods_downcount()) {
						mHandler.sendEmptyMessageDelayed(1, 1000);
						CustomToast.showToast(mContext, "该配货单已完成");
						tv_stockout.setVisibility(View.GONE);
						tv_tocount.setClickable(false);
						et_goods_downnum.setClickable(false);
						break;
					}
				} else if (index < mGoodsList.size() - 1) {
					index = index + 1;
				} else {
					index = 0;
				}
			} while (mGoodsList.get(index).getGoods_count() <= mGoodsList.get(
					index).getGoods_downcount());
			// nextPosition is also read by verify's auto-next path.
			nextPosition = index;
			// Shown as the position name, "X " and the required count of that item.
			tv_next_position.setText("下一货位："
					+ mGoodsList.get(index).getPosition_name() + "X "
					+ Util.removeZero(""+mGoodsList.get(index).getGoods_count()));
			if (lastGoods) {
				tv_next_position.setVisibility(View.GONE);
			} else
				tv_next_position.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

	private void initTitle() {
		// The right button starts as next item, is relabelled upload or done by message 1, and
		// then takes the finishing path. The left button behaves as the back key.
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		// 如果当前波次只有一个货品 则不显示下个货品
		if (mGoodsList.size() > 1) {
			top_btn_right.setVisibility(View.VISIBLE);
			top_btn_right.setText("下个货品");
		}
		top_title.setText("波次配货汇总");
		top_btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
		top_btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When finished, precise mode uploads first. Otherwise shipping is offered when
				// enabled and orders exist, or the screen closes.
				if (isFinshed) {
					if (preciseFlag && !upNumFlag) {
						newUpPickNum();
					} else if (wave_auto_post && tradeNoList.size() > 0) {
						showWavePostDialog();
					} else {
						finish();
					}
				} else {
					getNext();
				}
			}
		});
		if (mGoodsList.size() == 1)
			tv_hw_change.setVisibility(View.GONE);
		tv_hw_change.setText("上一货位");
		tv_hw_change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPrevious();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed. After completion it follows the same order as the title button, except
		// that a pending precise upload only asks whether to leave. Before completion it asks the
		// user to confirm leaving.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			if (isFinshed) {
				if (preciseFlag && !upNumFlag) {
					showNoticeDialog();
				} else if (wave_auto_post && tradeNoList.size() > 0) {
					showWavePostDialog();
				} else {
					finish();
				}
			} else {
				showExitDialog();
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}

	}

	/**
	 * 选复核后 ，配货完成后处理
	 */
	private void showNoticeDialog() {
		// Shown on back when precise counts were not uploaded; OK leaves without uploading.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("拣货数量尚未上传，请确认是否退出？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	private void showExitDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("当前波次正在拣货中，请确认是否退出？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Set once the picked counts are uploaded; the finishing paths then skip the upload.
	 */
	private boolean upNumFlag = false;

	/**
	 * Blocks a second upload while one is in flight; it is reset in every callback.
	 */
	private boolean numPickUp = false;

	/**
	 * Precise mode, read from preferences in onCreate; it adds the upload step after picking.
	 */
	private boolean preciseFlag;

	/**
	 * 开启上传
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void newUpPickNum() {
		// Uploads the picked counts for the wave with every distinct order id. On code 0 the local
		// rows are deleted. With picking_next the screen then offers shipping or closes; otherwise
		// it only offers shipping, and stays open when shipping is off.
		if(numPickUp){
			CustomToast.showToast(mContext, "库存处理中，请勿重复提交");
			return;
		}
		numPickUp = true;
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
				"上传中...", true);
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.newpick.confirm");
		params.put("WareHouse_ID",
				"" + PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		params.put("id", waveID);
		// Order ids come from getTradeId, so orders removed by modulList are no longer sent.
		params.put("Trade_ID", getTradeId());
		RequestParams requestparams = HttpUtil.getMapToRequestParams(params);
		String url = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(url, requestparams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && dialog != null && dialog.isShowing())
					dialog.cancel();

				numPickUp = false;

				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 200, dialog);
				} else if (error_code == 0) {
					speak(0);
					upNumFlag = true;
					// With upNumFlag now set, the next tap on this button takes the shipping or
					// close path.
					top_btn_right.setText("完成");
					DataSupport.deleteAll(PickingGoods.class,
							"picking_no = ? ", picking_no);
					if (picking_next) {


						if (wave_auto_post && tradeNoList.size() > 0) {
							showWavePostDialog();
						} else {
							finish();
						}

					} else {
						if (wave_auto_post && tradeNoList.size() > 0) {
							showWavePostDialog();
						}
					}
				} else {
					speak(2);
					String msg = response.optString("error_info");
					CustomToast.showToast(mContext, msg);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && dialog != null && dialog.isShowing())
					dialog.cancel();
				numPickUp = false;
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing())
					dialog.cancel();
				numPickUp = false;
				speak(2);
			}
		});
	}

	private String getTradeId() {
		// Collects the id before ':' from every item's ';'-separated tradeid, keeping each id once
		// in order of first appearance. Items with "11:2;12:1" and "12:3" give "11,12". Items with
		// an empty tradeid are skipped.
		List<String> tradeidList = new ArrayList<>();
		for (PickingGoods goods : mGoodsList) {
			if (!TextUtils.isEmpty(goods.getTradeid())) {
				String[] tradeids = goods.getTradeid().split(";");
				for (String tradeid : tradeids) {
					String tradidno = tradeid.split(":")[0];
					if (!tradeidList.contains(tradidno)) {
						tradeidList.add(tradidno);
					}
				}
			}
		}
		StringBuilder tradeNos = new StringBuilder();
		for (String no : tradeidList) {
			if (TextUtils.isEmpty(tradeNos.toString()))
				tradeNos.append(no);
			else {
				tradeNos.append(",");
				tradeNos.append(no);
			}
		}
		return tradeNos.toString();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showWavePostDialog() {
		// OK starts the shipping run; cancel closes the screen at once.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("波次配货完成，确认将波次中订单自动发货？");
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				wavePost();
			}
		});
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		Dialog dialog = builder.create();
		if (!isDestroyed()) {
			dialog.show();
		}
	}

	private void wavePost() {
		// Hides the picking content and starts a sequential run over tradeBeanList from index 0.
		// The list must not be empty; every caller of showWavePostDialog checks tradeNoList, which
		// is filled alongside it.
		sl_content.setVisibility(View.GONE);
		top_btn_right.setVisibility(View.GONE);
		postIndex = 0;
		postSucessNum = 0;
		showMyDialog();
		// With no success yet and a total of 0, 0/0 is NaN, and Math.round turns it into 0, so the
		// bar starts empty.
		setProgressBar(0);
		goodsPostConfirm(tradeBeanList.get(postIndex).getTradeno());
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void goodsPostConfirm(String trade_no) {
		// Ships one order. The request content is XML built by HttpUtil.map2xml, with
		// isgoodsweight and isautomaticpostprice set to 1 and the other optional fields null.
		tradePosting = true;
		HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
		params.put("method", "wdgj.pda.newtrade.confirm");
		params.put("SearchType", "0");
		String admin = PreferenceUtils.getPrefString(mContext, "loginname", "");
		Map<String, String> map = new HashMap<>();
		map.put("tradeno", trade_no);
		map.put("operater", admin);
		map.put("picker", null);
		map.put("packagename", null);
		map.put("weight", null);
		map.put("postprice", null);
		map.put("isgoodsweight", "1");
		map.put("isautomaticpostprice", "1");
		map.put("package", null);
		String content_xml = HttpUtil.map2xml(map);
		params.put("content", content_xml);
		RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
		final String url = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(url, requestParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				int errorcode = response.optInt("error_code");
				// Each response starts the next order, so the run is strictly sequential. Code -2
				// ends the run and logs the user out.
				switch (errorcode) {
					case -2:
						LoginOutUtil.logout(mContext, mHandler, 200, postProgressDialog);
						break;
					case 0:
						postSucessNum++;
						postIndex++;
						setProgressBar(tradeBeanList.size());
						// The run closes the screen only when every order succeeded; otherwise the
						// last response leads to the result dialog.
						if (postSucessNum >= tradeBeanList.size()) {
							// 全部发货成功 关闭当前界面

							finish();

						} else {
							if (postIndex >= tradeBeanList.size()) {
								// 当前发货界面存在，并且不在销毁的过程中
								if (!isFinishing()) {
									if (postProgressDialog != null
											&& postProgressDialog
											.isShowing()) {
										postProgressDialog.cancel();
									}
								}
								showPostResult();
							} else {
								goodsPostConfirm(tradeBeanList.get(
										postIndex).getTradeno());
							}
						}
						break;
					// Any other code counts as a failure for this order, and the run continues
					// with the next.
					default:
						if (postIndex < tradeBeanList.size())
							postFialOrderList.add(tradeBeanList.get(postIndex));
						postIndex++;
						if (postIndex >= tradeBeanList.size()) {
							// 如果当前弹框存在，并且正在显示中
							if (postProgressDialog != null
									&& postProgressDialog.isShowing()) {
								postProgressDialog.cancel();
							}
							showPostResult();
						} else {
							goodsPostConfirm(tradeBeanList.get(postIndex)
									.getTradeno());
						}
						break;
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				// Network failures are recorded like rejected orders, but only while the activity
				// is alive; after destroy the run stops.
				if (!isDestroyed()) {
					if (postIndex < tradeBeanList.size())
						postFialOrderList.add(tradeBeanList.get(postIndex));
					// 当前发货界面存活状态时候执行....
					postIndex++;
					if (postIndex >= tradeBeanList.size()) {
						// 如果当前弹框存在，并且正在显示中
						if (postProgressDialog != null
								&& postProgressDialog.isShowing()) {
							postProgressDialog.cancel();
						}
						showPostResult();
					} else {
						goodsPostConfirm(tradeBeanList.get(postIndex)
								.getTradeno());
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed()) {
					if (postIndex < tradeBeanList.size())
						postFialOrderList.add(tradeBeanList.get(postIndex));
					// 当前发货界面存活状态时候执行....
					postIndex++;
					if (postIndex >= tradeBeanList.size()) {
						// 如果当前弹框存在，并且正在显示中
						if (postProgressDialog != null
								&& postProgressDialog.isShowing()) {
							postProgressDialog.cancel();
						}
						showPostResult();
					} else {
						goodsPostConfirm(tradeBeanList.get(postIndex)
								.getTradeno());
					}
				}
			}
		});
	}


	/**
	 * 显示发货结果
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showPostResult() {
		// The failed count is the order total minus the successes, so 5 orders with 3 shipped
		// reads 3 succeeded and 2 failed. Each failed order is listed by its wave position in
		// brackets. OK closes the screen.
		tradePosting = false;
		if (!isDestroyed()) {
			StringBuffer waveorder = new StringBuffer();
			if (postFialOrderList.size() > 0)
				for (TradeBean bean : postFialOrderList) {
					String waveorderpos = bean.getWaveorderpos();
					waveorder.append("[").append(waveorderpos).append("]");
				}
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");

			builder.setMessage("成功" + postSucessNum + "单,失败"
					+ (tradeNoList.size() - postSucessNum) + "单。" + "序号"
					+ waveorder.toString() + "的订单状态异常或者不满足管家系统设置-出库发货的允许发货条件，发货失败。")
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.dismiss();
									finish();
								}
							});
			if (!isDestroyed()) {
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}

		}
	}

	/**
	 * 设置进度条
	 * @param total
	 */
	private void setProgressBar(int total) {
		// Percentage of successful orders, rounded: 3 of 8 gives 37.5 and shows 38.
		float cp = Float.valueOf(String.valueOf(postSucessNum))
				/ Float.valueOf(String.valueOf(total)) * 100;
		int currentPercent = Math.round(cp);
		pb_progress.setProgress(currentPercent).setProgressListener(
				new ProductProgressBar.ProgressListener() {
					@Override
					public void currentProgressListener(float progress) {
						Log.e("allen", "currentProgressListener: " + progress);
					}
				});
	}

	/**
	 * 打开进度条Dialog
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showMyDialog() {
		// Builds the non-cancellable progress dialog and binds pb_progress, which setProgressBar
		// needs, so it must run before the first setProgressBar call.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater =getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_progress_bar, null);
		pb_progress = (ProductProgressBar) view.findViewById(R.id.pb_progress);
		builder.setView(view);
		postProgressDialog = builder.create();
		if (!isDestroyed()) {
			postProgressDialog.show();
		}
		postProgressDialog.setCancelable(false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending delayed message 1, so completion does not run after the screen is
		// gone.
		mHandler.removeCallbacksAndMessages(null);
	}
}

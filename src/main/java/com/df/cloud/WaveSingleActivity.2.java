package com.df.cloud;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.df.cloud.adapter.SingleHistoryGoodsAdapter;
import com.df.cloud.adapter.SingleWindowAdapter;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.ScanEditText.OnScanListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class WaveSingleActivity extends BaseActivity implements OnClickListener {
	private LinearLayout ll_wave_goods;
	private LinearLayout ll_wave_spec;
	// 是否限制手动输入拣货数量
	private boolean limitManualInput;
	private int limitManualInputCount;
	private LinearLayout ll_barcode;
	// 条码扫描的控件
	private ScanEditText et_barcode;
	private LinearLayout ll_unit;
	private Context mContext;
	private List<SingleGoods> mGoodsList = new ArrayList<>();
	// 当前拣货货品的库位
	private TextView tv_goods_position;
	private TextView tv_goods_barcode;
	// 扫描得到的条码
	private String mBarcode;
	// 拣货数量框
	private TextView et_goods_downnum;
	private TextView tv_goods_code;
	//货品仓位备注
	private LinearLayout ll_position_remark;
	private TextView tv_goods_positionremark;
	// 底部按钮（缺货，完成）
	private TextView tv_stockout;
	private TextView tv_tocount;
	// 是否是最后一个货品
	private boolean lastGoods = false;
	// 剩余数量
	private TextView tv_remain_num;
	private int mSelectPosition;
	private SingleGoods mGoods;
	private String mLastBarCode = "";
	private ImageView iv_goods_img;
	// 声音类型：0:与上次条码相同，1:与上次条码不同
	private int sound_type;
	private TextView tv_same_position;
	private TextView tv_hw_change;
	private ImageView iv_camera;

	private TextView tv_goods_spec;
	private TextView tv_goods_name;
	private TextView tv_hw_count;
	private LinearLayout ll_tem_position;
	private TextView tv_goods_tem_position;
	//货品剩余待拣数量
	private TextView tv_goods_needs_num;
	//货品单位
	private TextView tv_goods_unit;
	//批次号
	private TextView tv_batch;
	//查看历史拣货
	private TextView tv_look_history;
	private TextView tv_goods_flag;
	private ImageView iv_print;
	private boolean singleScan;
	private GridView gv_goods;
	private SingleWindowAdapter windowAdapter;
	// 是否窗口拣货
	private boolean windowFlag;
	private LinearLayout ll_picked;
	private boolean voice;
	private boolean unitVoice;
	private boolean picking_next;
	private boolean auto_next;
	private List<SingleGoods> singleGoods;
	private TextView tv_check_pic;
	private LinearLayout ll_goods_layout;
	private TextView tv_goods_layout;
	private boolean bDeliverySound;
	private boolean positionRemarkToName;

	private int sortNum(SingleGoods sg) {
		String goodslayout = sg.getGoodslayout();
		List<Integer> layout_list = new ArrayList<>();
		boolean flag = false;
		if (!TextUtils.isEmpty(goodslayout)) {
			for (String s : goodslayout.split(",")) {
				try {
					// Each entry's text between its first character and its last ")" must parse as
					// an integer. Any failure, or an empty layout, returns -1.
					layout_list.add(Integer.valueOf(s.substring(1, s.lastIndexOf(")"))));
				} catch (Exception e) {
					flag = true;
					break;
				}
			}
		}
		if (flag || layout_list.size() == 0) {
			return -1;
		}
		Collections.sort(layout_list);
		// This uses the same preference as the grid column count in initView. There it is parsed
		// with Integer.valueOf, so it must hold an integer string.
		double hw_num = Double.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4"));
		// Ceiling of the largest layout number over the window count. For example, max 9 with 4
		// windows gives 2.25, which rounds up to 3.
		double sort_num = Double.valueOf(layout_list.get(layout_list.size() - 1)) / hw_num;
		int i = (int) sort_num;
		if (sort_num > i) {
			i += 1;
		}
		return i;
	}

	private void setPickingGoods(SingleGoods sg) {
		String goodslayout = sg.getGoodslayout();
		singleGoods = getTotalHw(sg);
		// Nothing is refreshed when no layouts are returned.
		if (singleGoods == null) {
			return;
		}
		if (!TextUtils.isEmpty(goodslayout)) {
			String[] hwStr = goodslayout.split(",");
			Double havPickedCount = 0.00;
			for (int i = 0; i < hwStr.length; i++) {
				String hwsub = hwStr[i];
				int index = -1;
				for (int k = 0; k < singleGoods.size(); k++) {
					// Only entries shaped like "(layout)×count" are matched. The ")" must come
					// before "×" because its index is taken from the whole entry. Other entries
					// are skipped.
					if (hwsub.split("×").length > 1 && hwsub.contains(")")) {
						if (singleGoods.get(k).getGoodslayout().equals(hwsub.split("×")[0].substring(1, hwsub.lastIndexOf(")")))) {
							index = k;
							break;
						}
					}
				}
				if (index > -1) {
					SingleGoods item = singleGoods.get(index);
					item.setGoods_count(Double.valueOf(hwsub.split("×")[1]));
					// The goods' picked quantity is spread over its layouts in listed order, each
					// getting at most its own count. For example, picked 5 over (1)×3,(2)×4 gives
					// 3 and 2.
					Double pickingCount = (sg.getGoods_downcount() - havPickedCount);
					if (Double.valueOf(hwsub.split("×")[1]) <= pickingCount) {
						item.setGoods_downcount(Double.valueOf(hwsub.split("×")[1]));
					} else {
						item.setGoods_downcount(pickingCount);
					}
					havPickedCount += item.getGoods_downcount();
					singleGoods.set(index, item);
				}
			}
		}
		// Once finished, the lack-goods grid is refreshed instead of the picking grid.
		if (isFinshed && lackGoodsWindowAdapter != null) {
			lackGoodsWindowAdapter.setList(singleGoods);
			Util.setGridViewHeightBasedOnChildren(gv_goodsLayout);
		} else if (windowAdapter != null) {
			// For signed goods with recorded picked layouts, only the highlight is refreshed and
			// the list is not reset.
			if (mGoods.getHasSign() == 1) {
				List<String> pickedLayout = pickedGoodsLayoutMap.get(mGoods.getGoods_id() + mGoods.getUnit());
				if (pickedLayout != null && pickedLayout.size() > 0) {
					windowAdapter.setPickedGoodsLayout(pickedLayout);
					windowAdapter.notifyDataSetChanged();
					return;
				}
			}
			windowAdapter.setPickedGoodsLayout(null);
			windowAdapter.setList(singleGoods);
			Util.setGridViewHeightBasedOnChildren(gv_goods);
		}
	}
	
	private LinearLayout ll_goods_code;
	private ScrollView sl_content;
	private TextView tv_next_position;

	private void setPositionName(String is_from_cancel, boolean is_touch_clean) {
		// The first parameter is shown as the current position text, despite its name.
		tv_goods_position.setText("当前货位:" + is_from_cancel);
		if (!is_touch_clean) {

			// In auto-next single-scan mode, when everything is picked and picking_next is off,
			// nothing is subtracted and the full count is announced. Otherwise the remaining count
			// is spoken.
			if (auto_next && singleScan && mGoods.getGoods_downcount() == mGoods.getGoods_count() && !picking_next) {
				soundPlayNeedToSub = 0;
			} else {
				soundPlayNeedToSub = mGoods.getGoods_downcount();
			}
			String position = positionRemarkToName ? mGoods.getPositionremark() : mGoods.getPosition_name();
			// With no position name or delivery sound off, only the count is spoken, and only when
			// voice is on. Otherwise the position is always spoken, followed by the total when
			// voice is on.
			if (TextUtils.isEmpty(position) || !bDeliverySound) {
				if (voice) {
					// An empty unit is spoken as "个".
					speakPickCount(Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeedToSub)) + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : ""));
				}
			} else {
				if (voice) {
					speakPickCount(position + "共" + Util.removeZero("" + (mGoods.getGoods_count() - soundPlayNeedToSub)) + (unitVoice ? (TextUtils.isEmpty(mGoods.getUnit()) ? "个" : mGoods.getUnit()) : ""));
				} else {
					speakPickCount(position);
				}
			}

		}
	}

	private Map<String, List<String>> pickedGoodsLayoutMap;
	private double soundPlayNeedToSub;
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
		et_goods_downnum.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog opens when input is not limited. A limit of -1 never allows it; any
				// other limit allows it only when the goods count exceeds that limit.
				if (!limitManualInput || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount)) {
					showDialog(false);
				}

			}
		});
		ll_goods_layout = (LinearLayout) findViewById(R.id.ll_goods_layout);
		ll_goods_layout.setVisibility(View.VISIBLE);
		tv_goods_layout = (TextView) findViewById(R.id.tv_goods_layout);
		tv_check_pic = (TextView) findViewById(R.id.tv_check_pic);
		tv_stockout = (TextView) findViewById(R.id.tv_stockout);
		tv_tocount = (TextView) findViewById(R.id.tv_tocount);
		tv_tocount.setVisibility(View.VISIBLE);
		tv_next_position = (TextView) findViewById(R.id.tv_next_position);
		gv_goods = (GridView) findViewById(R.id.gv_goods);
		gv_goods.setNumColumns(Integer.valueOf(PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));
		iv_print = (ImageView) findViewById(R.id.iv_print);
		tv_goods_code = (TextView) findViewById(R.id.tv_goods_code);
		tv_same_position = (TextView) findViewById(R.id.tv_same_position);
		tv_hw_change = (TextView) findViewById(R.id.tv_hw_change);
		tv_goods_positionremark = (TextView) findViewById(R.id.tv_goods_positionremark);
		tv_remain_num = (TextView) findViewById(R.id.tv_remain_num);
		tv_goods_tem_position = (TextView) findViewById(R.id.tv_goods_tem_position);
		tv_batch = (TextView) findViewById(R.id.tv_batch);
		tv_look_history = (TextView) findViewById(R.id.tv_look_history);
		tv_goods_flag = (TextView) findViewById(R.id.tv_goods_flag);
		tv_hw_count = (TextView) findViewById(R.id.tv_hw_count);
		iv_goods_img = (ImageView) findViewById(R.id.iv_goods_img);
		ll_wave_goods = (LinearLayout) findViewById(R.id.ll_wave_goods);
		ll_wave_spec = (LinearLayout) findViewById(R.id.ll_wave_spec);
		ll_barcode = (LinearLayout) findViewById(R.id.ll_barcode);
		ll_unit = (LinearLayout) findViewById(R.id.ll_unit);
		ll_position_remark = (LinearLayout) findViewById(R.id.ll_position_remark);
		ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);
		ll_picked = (LinearLayout) findViewById(R.id.ll_picked);
		ll_tem_position = (LinearLayout) findViewById(R.id.ll_tem_position);
		sl_content = (ScrollView) findViewById(R.id.sl_content);
		mInstockOrderAdapter = new SingleHistoryGoodsAdapter(mContext, historyPickedGoods);
		// 是否是窗口拣货
		if (windowFlag) {
			ll_goods_layout.setVisibility(View.GONE);
			findViewById(R.id.ll_window).setVisibility(View.VISIBLE);
			windowAdapter = new SingleWindowAdapter(mContext, getTotalHw(mGoods));
			gv_goods.setAdapter(windowAdapter);
		}

		// 扫描动作监听器
		et_barcode.setOnScanListener(new OnScanListener() {

			@Override
			public boolean onScan() {

				String barcode = Util.getFiltrationBarcode(et_barcode.getText().toString());
				mBarcode = Util.barcodeIntercept(barcode);
				// An empty result clears the field and plays sound 2 without verifying.
				if (TextUtils.isEmpty(mBarcode)) {
					et_barcode.setText("");
					speak(2);
					return false;
				}
				// 只要扫描就播放声音
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarcode;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarcode)) {
						sound_type = 0;
					} else {
						sound_type = 1;
					}
				}
				if (!TextUtils.isEmpty(mBarcode)) {
					verify();
				}
				return false;
			}
		});
		iv_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike onScan, the camera path skips getFiltrationBarcode and goes straight to
				// barcodeIntercept.
				String barcode = et_barcode.getText().toString();
				mBarcode = Util.barcodeIntercept(barcode);
				if (TextUtils.isEmpty(mBarcode)) {
					et_barcode.setText("");
					speak(2);
					return;
				}
				// 只要扫描就播放声音
				if (TextUtils.isEmpty(mLastBarCode)) {
					mLastBarCode = mBarcode;
					sound_type = 0;
				} else {
					if (mLastBarCode.equals(mBarcode)) {
						sound_type = 0;
					} else {
						sound_type = 1;
					}
				}
				if (!TextUtils.isEmpty(mBarcode)) {
					verify();
				}
			}
		});
		// 完成
		tv_tocount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This guards against an invalid selection before the current goods is touched.
				if (mSelectPosition < 0 || mSelectPosition >= mGoodsList.size()) {
					return;
				}
				// Finishing marks the full count as picked and persists it before advancing or
				// refreshing.
				mGoods.setGoods_downcount(mGoods.getGoods_count());
				saveGoods(mGoods);
				setHistoryPickedGoods();
				speak(0);
				if (picking_next) {
					getNext();
				} else {
					tv_goods_needs_num.setText(Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
					et_goods_downnum.setText(Util.removeZero("" + mGoods.getGoods_downcount()));
					if (windowFlag) {
						setPickingGoods(mGoods);
					}
					// On the last goods, this moves on only while the wave still has unpicked
					// goods.
					if (lastGoods && !isWaveAllPicked()) {
						getNext();
					}
				}
			}
		});
		//缺货按钮监听
		tv_stockout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isFinshed) {
					showLackGoodsLayout();
					return;
				}
				String limit_count = PreferenceUtils.getPrefString(mContext, "mark_limit_count", "");
				// With no positive mark limit, the sign dialog opens directly. Otherwise position
				// stock is checked against the limit first.
				if (TextUtils.isEmpty(limit_count) || NumberUtil.parseDouble(limit_count) <= 0) {
					showSignTypeDialogs();
				} else {
					getGoodsPositionStock(limit_count);
				}
			}
		});
		iv_print.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPrintDialogs();
			}
		});

		tv_goods_barcode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(tv_goods_barcode.getText().toString());
				CustomToast.showToast(mContext, "复制成功");
			}
		});

		tv_look_history.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showHistoryPickedGoodsDialog();
			}
		});
		iv_goods_img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				getGoodspic();
			}
		});
	}

	private List<SingleGoods> sqliteGoods;
	private SingleHistoryGoodsAdapter mInstockOrderAdapter;
	private List<SingleGoods> historyPickedGoods;
	private boolean isFinshed;
	private SingleWindowAdapter lackGoodsWindowAdapter;
	private GridView gv_goodsLayout;

	private void saveGoods(SingleGoods sg) {
		// 保存状态
		if (sqliteGoods != null) {
			for (SingleGoods table : sqliteGoods) {
				// Rows match on goods id, spec id and unit, where two empty units count as equal.
				// Every matching row is updated and saved, and a null sqliteGoods saves nothing.
				if (table.getGoods_id().equals(sg.getGoods_id()) // 货品ID
						&& table.getSpec_id().equals(sg.getSpec_id()) // 规格ID
						&& ((TextUtils.isEmpty(table.getUnit()) && TextUtils.isEmpty(sg.getUnit())) || (!TextUtils.isEmpty(table.getUnit()) && table.getUnit().equals(sg.getUnit())))) {
					table.setGoods_downcount(sg.getGoods_downcount());
					table.setGoodslayout(sg.getGoodslayout());
					table.setTradeid(sg.getTradeid());
					table.setHasSign(sg.getHasSign());
					table.setPickedLayout(sg.getPickedLayout());
					table.setSignLayout(sg.getSignLayout());
					table.setEnablePickingLayout(sg.getEnablePickingLayout());
					table.setSignTradeId(sg.getSignTradeId());
					table.setGoods_count(sg.getGoods_count());
					table.save();
				}
			}
		}
	}

	private void deleOrder() {
		// tradeid holds "id:count" entries separated by ";".
		String[] trades = mGoods.getTradeid().split(";");
		List<String> deleTradeId = new ArrayList<>();
		double goods_downcount = mGoods.getGoods_downcount(); // 已拣数量。
		if (trades.length > 1) {
			// 多个订单时，已拣数量不足以覆盖的订单加入删除列表
			for (int i = 0; i < trades.length; i++) {
				double count = Double.parseDouble(trades[i].split(":")[1]);
				// Orders are walked in their listed sequence. An order is queued for deletion when
				// its quantity exceeds the picked quantity still left; otherwise its quantity is
				// taken from what is left. A later, smaller order can still be covered. For
				// example, picked 5 with "a:3;b:4;c:1": a is covered (2 left), b is deleted, c is
				// covered (1 left).
				if (count > goods_downcount) {
					deleTradeId.add(trades[i].split(":")[0]);
				} else {
					// 减去已经拣了的货品的数量
					goods_downcount -= Double.parseDouble(trades[i].split(":")[1]);
				}
			}
		} else {
			// With a single order, that order is always queued for deletion, whatever its
			// quantity.
			deleTradeId.add(trades[0].split(":")[0]);
		}
		deleOrderRequst(deleTradeId, mGoods.getGoods_id(), mGoods.getSpec_id());
	}

}

/*
 * Lets a user scan or type a batch code and loads that batch's goods rows into an XListView. The
 * rows come from the local LitePal table singlegoods when it already holds the code, and otherwise
 * from a server request in getOrderInfo. Tapping a row or the pick button passes the adapter list,
 * the batch code, a row index and the server's tradeNum to one of two operation screens, then
 * closes this one; when the autorelatedeliverier preference is on, an operator registration
 * request must succeed first. A long press toggles a row's picked mark in the local table, a
 * picture icon shows the goods picture, and the title button reverses the list. The request
 * callbacks and the click handlers share mBarCode, mOrders, mPageNum and mPD_dialog.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.SingleAdapter;
import com.df.cloud.bean.PicRegister;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.TradePackageBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DataHolder;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.df.cloud.view.xlistview.XListView;
import com.df.cloud.view.xlistview.XListView.IXListViewListener;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;
import org.litepal.tablemanager.Connector;

public class SingleActivity extends BaseActivity {

	private Button btn_pick;
	private ScanEditText et_barcode;
	private ImageView  iv_camera;
	private XListView lv_instock_order;
	private SingleAdapter mInstockOrderAdapter;
	/**
	 * The rows from the latest load, either from the local table or from the latest server page.
	 * Each load replaces this list rather than clearing it, and it is the list that the sort
	 * button reverses and the long-press mark writes into.
	 */
	private List<SingleGoods> mOrders = new ArrayList<>();
	private Context mContext;
	private String mBarCode = "";
	/**
	 * 1 means a fresh load that replaces the adapter list, and higher values make getOrderInfo
	 * append. Only onLoadMore raises it, and a failed request lowers it again.
	 */
	private int mPageNum = 1;
 	/**
 	 * -1 means no row is selected; otherwise this is an index into the adapter list, already
 	 * shifted past the list view's extra leading position.
 	 */
 	private int mSelectPosition = -1;
    private String mLastBarCode="";
	private TextView tv_list;
	private TextView tv_right;
	/**
	 * When the wave_single_blooth preference is true, each row tap and the pick button use
	 * operation type 2 instead of 1.
	 */
	private boolean single_blooth = false;
	/**
	 * Passed to speak after a successful server load; the scan handlers set it to 0 or 1.
	 */
	private int sound_type;
	/**
	 * picurl, picname and goods_name are copied from the tapped row before getGoodspic runs, and
	 * are read again if mHandler replays that call.
	 */
	private String picurl;
	private String picname;
	private String goods_name;
	/**
	 * Filled from the error_info field of a successful server load and forwarded to the operation
	 * screen. A batch shown from the local table keeps whatever value was last set.
	 */
	private int tradeNum;
	private SingleGoods selectInfo;
	/**
	 * getOrderInfo creates this dialog, and tradeRegister only passes it on to
	 * LoginOutUtil.logout.
	 */
	private ProgressDialog mPD_dialog;
	/**
	 * Bound to the main looper, so replayed calls run on the UI thread. Message 99 repeats the
	 * picture query and 100 repeats the batch load; getGoodspic and getOrderInfo pass these codes
	 * to LoginOutUtil.logout when the server returns error_code -2.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 99:
				getGoodspic();
				break;
			case 100:
				getOrderInfo();
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picking);
		mContext = this;
		// initView runs before initTitle, yet the scan path it wires up uses tv_right, which only
		// initTitle assigns. This works because those listeners cannot fire until onCreate has
		// returned.
		initView();
		initTitle();
		Util.setModuleUseNum("分单汇总");
		single_blooth = PreferenceUtils.getPrefBoolean(mContext,
				"wave_single_blooth", false);
		// Only the button label changes here; the operation type is read from single_blooth at
		// click time.
		if (single_blooth) {
			btn_pick.setText("电子标签小车拣货");
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The completion notice comes from the intent that launched this screen, so it appears
		// again on each resume while that intent carries isFinshed set to true.
		if (getIntent() != null) {
			boolean isFinshed = getIntent().getBooleanExtra("isFinshed", false);
			if (isFinshed) {
				String orderNo = getIntent().getStringExtra("order_no");
				tv_list.setVisibility(View.VISIBLE);
				tv_list.setText("汇总批次号 " + orderNo + " 的配货已完成");
			}
		}
	}

	private void initView() {
		tv_list = (TextView) findViewById(R.id.tv_list);
		et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
		iv_camera  = (ImageView) findViewById(R.id.iv_camera);
		btn_pick = (Button) findViewById(R.id.btn_confirm);
		lv_instock_order = (XListView) findViewById(R.id.lv_order);
		// Pull-to-refresh and load-more both start disabled, and this class never enables
		// load-more afterwards.
		lv_instock_order.setPullLoadEnable(false);
		lv_instock_order.setPullRefreshEnable(false);
		mInstockOrderAdapter = new SingleAdapter(mContext, mOrders);
		lv_instock_order.setAdapter(mInstockOrderAdapter);
		iv_camera.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera icon acts as a manual submit. An empty field is ignored; otherwise
				// the text goes through the same sound_type tracking and lookup as a hardware
				// scan.
				if(!et_barcode.getText().toString().equals("")){
					mBarCode = et_barcode.getText().toString();
					// sound_type is 0 for the first scan or for a code equal to mLastBarCode, and
					// 1 otherwise. mLastBarCode holds the previous scan, so every scan is
					// compared with the one before it.
					if (TextUtils.isEmpty(mLastBarCode)){
						mLastBarCode = mBarCode;
						sound_type = 0;
				    }
					else{
						if (mLastBarCode.equals(mBarCode))
							sound_type = 0;
						else {
							sound_type = 1;
							mLastBarCode = mBarCode;
						}
				}
						if (!TextUtils.isEmpty(mBarCode)) {
							InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0); // 强制隐藏键盘
							getGoodsInfos();
						}
					}
			}
		});
		// Runs when ScanEditText reports a finished scan. It returns true only when a non-empty
		// code was submitted for lookup.
		et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
			@Override
			public boolean onScan() {
				mBarCode = et_barcode.getText().toString();
				if (TextUtils.isEmpty(mLastBarCode)){
					mLastBarCode = mBarCode;
					sound_type = 0;
				}
				else{
					if (mLastBarCode.equals(mBarCode))
						sound_type = 0;
					else {
						sound_type = 1;
						mLastBarCode = mBarCode;
					}
				}
				if (!TextUtils.isEmpty(mBarCode)) {
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(et_barcode.getWindowToken(), 0); // 强制隐藏键盘
					getGoodsInfos();
					return true;
				} else {
					return false;
				}
			}
		});
		et_barcode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Typing or scanning any non-blank text drops the current row highlight. clear()
				// sets the text to empty, and empty text leaves the highlight in place.
				if (s.toString().trim().length() > 0) {
					mSelectPosition = -1;
					mInstockOrderAdapter.setSelectPosition(mSelectPosition);
				}
			}
		});
		lv_instock_order.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is not a goods row, and every other position is one ahead of the
				// adapter index, so position 3 opens index 2. A row whose goods_downcount has
				// reached goods_count is refused, for example a count of 4 with a downcount of 4.
				if (position > 0) {
					mSelectPosition = position - 1;
					SingleGoods info = mInstockOrderAdapter
							.getList().get(mSelectPosition);
					if (info.getGoods_count() <= info
							.getGoods_downcount())
					{
						// 当前货品已配货完成
						CustomToast.showToast(mContext, "当前货品已经配货完成");
						return;
					}
					if (single_blooth) {
						startOperation(info,mSelectPosition,2);
					} else {
						startOperation(info,mSelectPosition,1);
					}
				}
			}
		});
		// This callback uses its position as an adapter index directly, without the minus one that
		// the list-view listeners apply.
		mInstockOrderAdapter.setItemPicClick(new SingleAdapter.ItemPicClick() {
            @Override
            public void setItemPicClick(int position) {
				picname = mInstockOrderAdapter.getList().get(position).getPicname();
				goods_name = mInstockOrderAdapter.getList().get(position).getGoods_name();
				picurl = mInstockOrderAdapter.getList().get(position).getPicurl();
		// getGoodspic uses picurl directly when the row has one, and queries the server only when
		// it does not.
		getGoodspic();

            }
        });

		lv_instock_order
				.setOnItemLongClickListener(new OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						// This uses the same offset as a tap. A long press on position 0 does
						// nothing but is still consumed, because the listener returns true.
						if (position > 0) {
							mSelectPosition = position - 1;
							showMyDialog();
						}
						return true;
					}
				});
		lv_instock_order.setXListViewListener(new IXListViewListener() {

			@Override
			public void onRefresh() {
			}

			@Override
			public void onLoadMore() {
				// The page is advanced before the request; getOrderInfo steps it back on failure,
				// so the same page is requested next time.
				mPageNum++;
				getOrderInfo();
			}
		});
		btn_pick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pick button starts from index 0 of the adapter list, whatever
				// mSelectPosition holds.
				selectInfo = mInstockOrderAdapter.getList().get(0);
				if (single_blooth) {
					startOperation(selectInfo, 0,2);
				} else {
					startOperation(selectInfo, 0,1);
				}
			}
		});
	}

	/**
	 * The local table is checked first. If any stored row has single_no equal to mBarCode, the
	 * batch is shown from that table with no request, no sound and no tradeNum update. Otherwise,
	 * including when the table is empty, getOrderInfo asks the server.
	 */
	private void getGoodsInfos() {
		List<String> allOrderid = getAllOrderid();
		if (allOrderid != null && allOrderid.size() > 0) {
			if (allOrderid.contains(mBarCode)) {
				tv_list.setText("汇总单批次：" + mBarCode);
				// The stored rows for this batch replace both mOrders and the adapter list, and
				// the field is then cleared for the next scan.
				mOrders = DataSupport.where("single_no = ? ", mBarCode).find(SingleGoods.class);
				mInstockOrderAdapter.setList(mOrders);
				btn_pick.setVisibility(View.VISIBLE);
				tv_right.setVisibility(View.VISIBLE);
				tv_right.setText("排序");
				clear();
			} else {
				getOrderInfo();
			}
		} else {
			getOrderInfo();
		}
	}

	/**
	 * 显示订单长按选择框
	 */
	private void showMyDialog() {
		// setContentView is called on the window after show(), so the dialog_mark layout replaces
		// the default AlertDialog content.
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_mark);
		TextView tv_mark = (TextView) window.findViewById(R.id.tv_mark);
		final SingleGoods info = mInstockOrderAdapter.getList().get(
                mSelectPosition);
        // A row counts as picked once goods_downcount reaches goods_count, and the label offers
        // the opposite action.
        final boolean isOver = info.getGoods_count() <= info
                .getGoods_downcount();
        if (isOver) {
			tv_mark.setText("取消拣货标记");
		} else {
			tv_mark.setText("标记为已拣货");
		}
		tv_mark.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.cancel();
			    // Toggles the mark and stores it with LitePal's save. A row with a count of 5 and
			    // a downcount of 2 becomes downcount 5, and a second long press on it sets the
			    // downcount back to 0.
			    if (isOver) {
                info.setGoods_downcount(0);
                info.save();
            } else {
                info.setGoods_downcount(info.getGoods_count());
                info.save();
            }
				// Writes the changed row back into mOrders at the same index and passes that index
				// to the adapter's setSelectPosition.
				mOrders.set(mSelectPosition, info);
			mInstockOrderAdapter.setSelectPosition(mSelectPosition);
			}
		});
    }
	/**
	 * When autorelatedeliverier is set, the logged-in operator is first registered for the batch
	 * through tradeRegister, which opens the screen only on success. Otherwise the screen opens at
	 * once. operationType 1 selects SingleOperationActivity, and any other value selects
	 * SingleOperationBloothActivity.
	 */
	private void startOperation(SingleGoods info,int position,int operationType) {
		boolean autoRelateDeliverier = PreferenceUtils.getPrefBoolean(mContext,
				"autorelatedeliverier", false);
		if (autoRelateDeliverier) {
			tradeRegister(PreferenceUtils.getPrefString(mContext,"loginname",""),info,position,operationType);
		} else {
			Intent intent = null;
			if (operationType == 1) {
				intent = new Intent(mContext,
						SingleOperationActivity.class);
			} else {
				// 如果是电子标签货品
				intent = new Intent(mContext,
						SingleOperationBloothActivity.class);
			}
			List<SingleGoods> list = mInstockOrderAdapter
					.getList();
			Bundle bundle = new Bundle();
			intent.putExtra("postion", info.getPosition_name());
			intent.putExtra("order_no", mBarCode);
			intent.putExtra("selectposition", position);
			intent.putExtra("tradeNum", tradeNum);

			// A list of more than 200 rows goes through the DataHolder singleton instead of the
			// Bundle, which keeps large lists out of the intent; the Bundle then has no
			// checkorder_no entry. The cast requires the list to be an ArrayList of Parcelable
			// rows at run time.
			if (list.size() > 200) {
				DataHolder.getInstance().setData("checkorder_no", list);
			} else {
				bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) list);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			// This screen closes as soon as the operation screen has been started.
			finish();
		}
	}
	/**
	 * The callbacks call isDestroyed, which needs API 17, the level this annotation declares.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodspic() {
		// A stored picurl is shown at once in mode 2. Without one, the picture is queried by
		// picname, and the reply's error_info is shown in mode 1.
		if (!TextUtils.isEmpty(picurl)){
			showPicDialog(picurl,goods_name,2);
		}else {
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,
				"加载中...", true);
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.picture.query");
        basicMap.put("picname", picname);
		// picflag is 2 for one particular stored login name and 1 for every other name.
		if (PreferenceUtils.getPrefString(mContext,"name","").equals("customer001")) {
			basicMap.put("picflag", "2");
		}else{
			basicMap.put("picflag", "1");
		}
		RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Logger.json(response.toString());
						// The progress dialog is dismissed only while the activity is still alive,
						// so the callback does not touch a dialog whose window has gone.
						if (!isDestroyed()) {
							if (dialog != null && dialog.isShowing()) {
								dialog.cancel();
							}
						}
						int error_code = response.optInt("error_code");
						// A -2 reply goes to LoginOutUtil.logout, and 0 carries the picture in
						// error_info. Any other code is an error, and its text is also in
						// error_info.
						if (error_code == -2) {
							LoginOutUtil.logout(mContext,
									mHandler, 99, dialog);
						} else if (error_code == 0) {
							String message = response.optString("error_info");
							speak(0);
							showPicDialog(message,goods_name,1);
						} else {
							speak(2);
							String message = response.optString("error_info");
							CustomToast.showToast(mContext,
									message);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);
						if (!isDestroyed()) {
							if (dialog != null && dialog.isShowing()) {
								dialog.cancel();
							}
						}
						speak(2);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (!isDestroyed()) {
							if (dialog != null && dialog.isShowing()) {
								dialog.cancel();
							}
						}
						speak(2);
					}
				});
	}}
	/**
	 * 任务登记
	 */
	private void tradeRegister(String operator,final SingleGoods info,final int mSelectPosition,final int operationType) {
		// Registers the operator for batch mBarCode as a single-entry packageoperators array. The
		// parameter mSelectPosition hides the field of the same name, so the operation screen gets
		// the index passed in, not the current selection.
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
		basicMap.put("method", "wdgj.pda.operator.upload");
		List<PicRegister> packageoperators = new ArrayList<PicRegister>();
		packageoperators.add(new PicRegister(mBarCode,operator,"","1"));
		String packageoperatorsJson = JSONArray.toJSONString(packageoperators);
		// The content parameter is the JSON object {"packageoperators":[...]}, built by hand
		// around the array text that fastjson produces.
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("\"packageoperators\":");
		sb.append(packageoperatorsJson);
       sb.append("}");
       Logger.d(sb.toString());
       basicMap.put("content",sb.toString() );
       RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				int error_code = response.optInt("error_code");
				if (error_code == -2) {
					LoginOutUtil.logout(mContext,
							mHandler, 200, mPD_dialog);
				} else {
			// On 0 the field is cleared and the operation screen opens exactly as in
			// startOperation. Any other code clears the field, shows error_info and plays sound 2.
			if (error_code == 0) {
					clear();
					speak(0);
						CustomToast.showToast(mContext, "登记成功");
					Intent intent = null;
					if (operationType == 1) {
									intent = new Intent(mContext,
											SingleOperationActivity.class);
								} else {
									// 如果是电子标签货品
									intent = new Intent(mContext,
											SingleOperationBloothActivity.class);
								}
								List<SingleGoods> list = mInstockOrderAdapter
										.getList();
						Bundle bundle = new Bundle();
						intent.putExtra("postion", info.getPosition_name());
								intent.putExtra("order_no", mBarCode);
                        intent.putExtra("selectposition", mSelectPosition);
                        intent.putExtra("tradeNum", tradeNum);
						// Like startOperation, lists over 200 rows go through the DataHolder
						// singleton instead of the Bundle.
						if (list.size() > 200) {
							DataHolder.getInstance().setData("checkorder_no", list);
						} else {
							bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) list);
						}
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
				} else {
					clear();
					String message = response.optString("error_info");
					CustomToast.showToast(mContext, message);
					speak(2);
				}
			}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);

					// A non-JSON body is parsed as XML into TradePackageBean. A result of 0 here
					// opens the operation screen as in onSuccess.
					if (!TextUtils.isEmpty(responseString)) {
							// result stays null when XML parsing throws. In that case only the
							// catch block's clear and error sound run, and the null check skips
							// the rest.
							TradePackageBean result = null;
						try {
							result = HttpUtil.xml2obj(
								responseString,
								new TypeToken<TradePackageBean>() {
								});
					} catch (Exception e) {
									e.printStackTrace();
									clear();
									speak(2);
								}
						if (result != null) {
					int error_code = result.getResponse()
							.getError_code();
					// The codes follow the JSON path's rules: -2 logs out with message 100, which
					// mHandler maps to getOrderInfo, 0 opens the operation screen, and any other
					// code shows error_info.
					if (error_code == -2) {
								LoginOutUtil.logout(mContext,
								mHandler, 100, mPD_dialog);
					} else {
					if (error_code == 0) {
									clear();
									speak(0);
                                CustomToast.showToast(mContext,
										"登记成功");
									Intent intent = null;
									if (operationType == 1) {
										intent = new Intent(mContext,
												SingleOperationActivity.class);
									} else {
										// 如果是电子标签货品
										intent = new Intent(mContext,
												SingleOperationBloothActivity.class);
									}
									List<SingleGoods> list = mInstockOrderAdapter
											.getList();
									Bundle bundle = new Bundle();
									intent.putExtra("postion", info.getPosition_name());
									intent.putExtra("order_no", mBarCode);
									intent.putExtra("selectposition", mSelectPosition);
									intent.putExtra("tradeNum", tradeNum);
									if (list.size() > 200) {
										DataHolder.getInstance().setData("checkorder_no", list);
									} else {
										bundle.putParcelableArrayList("checkorder_no", (ArrayList<? extends Parcelable>) list);
									}
									intent.putExtras(bundle);
									startActivity(intent);
									finish();
					} else {
									clear();
									String message = result.getResponse()
											.getError_info();
								speak(2);
									CustomToast.showToast(mContext,
										message);
					}
				}
			}
					} else {
							// An empty body only clears the field and plays the error sound.
							clear();
						speak(2);
					}
			}
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable
						throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
						// The JSON error body is not read here; the field is cleared and the error
						// sound plays.
						clear();
					speak(2);
		}
			});
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1001 returns a code in the barcode extra. That code goes to the server through
		// getOrderInfo directly, which skips the local lookup and leaves sound_type unchanged.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1001:
				mBarCode = data.getStringExtra("barcode");
				et_barcode.setText(mBarCode);
				et_barcode.setSelection(et_barcode.length());
				getOrderInfo();
				break;
			}
		}
	}

	private void initTitle() {
		TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
		tv_right = (TextView) findViewById(R.id.top_btn_right);
		TextView title = (TextView) findViewById(R.id.top_title);
		tv_right.setText("排序");
		// The sort button stays hidden until a batch is shown.
		tv_right.setVisibility(View.GONE);
		title.setText("分单汇总");
		btn_left.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tv_right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label cycles from 排序 to 排序↑, then between 排序↓ and 排序↑. Each press reverses
				// mOrders in place whatever the label says, so the arrow tracks presses rather
				// than any measured order.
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
			}
		});
	}

	/**
	 * Empties the scan field and moves focus back to it, so the next scan lands there.
	 */
	private void clear() {
		et_barcode.setText("");
		et_barcode.requestFocus();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getOrderInfo() {
		// Stored in a field so the -2 logout path and the later callbacks can reach it.
		mPD_dialog = DialogUtil.showProgressDialog(mContext,
				R.string.dialog_loading, true);
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
		basicMap.put("method", "wdgj.pda.collect.single");
		// print_collect carries the batch code. WareHouse_ID is the stored warehouseid, or 0 when
		// unset, sent as text.
		basicMap.put("print_collect", mBarCode);
		basicMap.put("WareHouse_ID", ""
				+ PreferenceUtils.getPrefInt(mContext, "warehouseid", 0));
		RequestParams params = HttpUtil.getMapToRequestParams(basicMap);

		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""),
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
										  JSONObject response) {
						Util.hideInput(mContext,et_barcode);
						super.onSuccess(statusCode, headers, response);
						// Ends the list footer's loading state, which matters when this call comes
						// from onLoadMore.
						lv_instock_order.stopLoadMore();
						Logger.json(response.toString());
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
						int error_code = response.optInt("error_code");
						if (error_code == -2) {
							LoginOutUtil.logout(mContext,
									mHandler, 100, mPD_dialog);
						} else if (error_code == 0) {
							clear(); // 清除数据
							// tradeNum is read from error_info as an int; org.json's optInt gives
							// 0 when the field is missing or not a number.
							tradeNum = response.optInt("error_info");
							String order_list = response.optString("goods_list");
							// fastjson returns null for a missing or empty goods_list, and that
							// null is turned into an empty list.
							mOrders = JSONArray.parseArray(order_list,SingleGoods.class);
							if (mOrders == null) {
								mOrders = new ArrayList<>();
							}
							// mOrders is non-null at this point, so only its size matters. Page 1
							// replaces the adapter list and later pages append, so page 2 adds its
							// rows after those of page 1.
							if (mOrders != null && mOrders.size() > 0) {
								btn_pick.setVisibility(View.VISIBLE);
								tv_list.setVisibility(View.VISIBLE);
								tv_right.setVisibility(View.VISIBLE);
								tv_list.setText("汇总单批次：" + mBarCode);
								speak(sound_type);
								if (mPageNum == 1) {
									mInstockOrderAdapter.setList(mOrders);
								} else if (mPageNum > 1) {
									mInstockOrderAdapter.addAll(mOrders);
								}
							} else {
								// An empty result hides the pick button and also empties the list
								// on page 1; on later pages the rows already shown stay.
								btn_pick.setVisibility(View.GONE);
								if (mPageNum == 1) {
									mInstockOrderAdapter.setList(mOrders);
								}
							}
						} else {
							// A server error plays sound 2, hides the button and clears the field.
							// On page 1 it also replaces the list with a new empty one, then it
							// shows error_info.
							speak(2);
							btn_pick.setVisibility(View.GONE);
							clear(); // 清除数据
							lv_instock_order.setPullLoadEnable(false);
							if (mPageNum == 1) {
								if (mInstockOrderAdapter != null) {
									mOrders = new ArrayList<>();
									mInstockOrderAdapter.setList(mOrders);
								}
							}
							String message = response.optString("error_info");
							CustomToast.showToast(mContext, message);
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString,
								throwable);

						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
							// Transport failures leave the list as it is and undo the page
							// advance. For example, a failed page 3 sets mPageNum back to 2, so
							// the next onLoadMore asks for page 3 again. The text is cleared
							// without the focus request that clear() makes.
							speak(2);
							btn_pick.setVisibility(View.GONE);
							et_barcode.setText("");
							lv_instock_order.setPullLoadEnable(false);
							lv_instock_order.stopLoadMore();
							if (mPageNum > 1) {
								mPageNum--;
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
										  Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						if (!isDestroyed()) {
							if (mPD_dialog != null && mPD_dialog.isShowing()) {
								mPD_dialog.cancel();
							}
						}
							// Handled the same way as the failure with a string body above.
							speak(2);
							btn_pick.setVisibility(View.GONE);
							et_barcode.setText("");
							lv_instock_order.setPullLoadEnable(false);
							lv_instock_order.stopLoadMore();
							if (mPageNum > 1) {
								mPageNum--;

						}
					}
				});
	}
	/**
	 * Stores mOrders on a background thread, then sets each row's single_no to mBarCode and saves
	 * it again. single_no is the column that getAllOrderid and getGoodsInfos match on. The thread
	 * reads mOrders and mBarCode when it runs, not when save is called.
	 */
	private void save(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				DataSupport.saveAll(mOrders);
				for (int i = 0; i < mOrders.size(); i++) {
					SingleGoods singleGoods = mOrders.get(i);
					singleGoods.setSingle_no(mBarCode);
					singleGoods.save();
				}
			}
		}).start();

	}
	/**
	 * Reads single_no from every stored goods row, one entry per row, so a batch of 30 rows
	 * appears 30 times. Callers only test whether a code is in the list. The cursor is closed
	 * before the list is returned.
	 */
	private List<String> getAllOrderid() {
		SQLiteDatabase db = Connector.getDatabase();
		String sql = "select single_no from singlegoods";
		Cursor cursor = db.rawQuery(sql, null);
		List<String> list = new ArrayList<>();
		while (cursor.moveToNext()) {
			String single_no = cursor
					.getString(cursor.getColumnIndex("single_no"));
			list.add(single_no);
		}
		cursor.close();
		return list;
	}
	}

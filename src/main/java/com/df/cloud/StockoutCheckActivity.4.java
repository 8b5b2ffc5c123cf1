package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.adapter.NewGoodsOutstockAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.GsonUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.BatchSelectDialog;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class StockoutCheckActivity extends BaseActivity implements View.OnClickListener,
		AdapterView.OnItemClickListener {
	private NewGoodsOutstockAdapter mGoodsOutstockAdapter;
	private Button btn_confirm;
	private List<TradeGoods> mGoodsList = new ArrayList<>();
	private StockoutCheckActivity.MyBroadcast myBroadcast;
	private BatchSelectDialog batchSelectDialog;
	private TradeGoods mSelectGoods;
	private Activity mContext;
	private String tradeno, tradeid;
	private String isChkGift;
	private Dialog blueTooth_dialog;
	private boolean scanVoice;
	private int sound_type;
	private String estimateweight;
	private String goodsWeightType;
	private String mBarCode;
	private String customer_remark;
	private String customer_servicer_remark;
	private String add_to_remark;
	private String processing_time;
	private String assignedPicker;
	private boolean containSerial;
    private boolean weightFlag = false;

	private void setGoodsData() {
		setToGoodsStatus();
		//定位订单后打印
		if (PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印").equals("定位订单后打印")) {
			VerifyPrintingRepeat(tradeid, "3", 3, Util.getStockPrintType());
		}
		tv_OrderNO.setVisibility(View.VISIBLE);
		top_btn_right.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(mBarCode)) {//不是仓库条码
			tv_OrderNO.setText("订单号：" + tradeno);
		} else {//仓库条码
			// The comparison ignores case. A barcode equal to the trade number is shown as the
			// order number, and anything else is shown as a logistics number.
			if (tradeno.equalsIgnoreCase(mBarCode)) {//仓库条码==订单号
				tv_OrderNO.setText("订单号：" + mBarCode);
			} else {//扫的物流单
				tv_OrderNO.setText("物流单号：" + mBarCode);
			}
		}
		mGoodsOutstockAdapter.setList(mGoodsList);
		mGoodsOutstockAdapter.setIsChkGift(isChkGift);
		getPic();
		if (scanVoice) {
			speak("正确");
		} else {
			speak(sound_type);
		}
		btn_confirm.setVisibility(View.VISIBLE);
		// Order-level fields are copied onto every goods line. containSerial becomes true if any
		// line has Bsn "1" and is not cleared here.
		for (TradeGoods goods : mGoodsList) {
			goods.setTrade_id(tradeid);
			goods.setTrade_no(tradeno);
			goods.setCustomer_remark(customer_remark);
			goods.setCustomer_servicer_remark(customer_servicer_remark);
			goods.setAdd_to_remark(add_to_remark);
			goods.setProcessing_time(processing_time);
			goods.setIsChkGift(isChkGift);
			goods.setEstimateweight(estimateweight);
			goods.setAssignedPicker(assignedPicker);
			if ("1".equals(goods.getBsn())) {
				containSerial = true;
			}
			// The batch list is saved as JSON only when it is non-empty.
			if (goods.getBatchinfoList() != null && goods.getBatchinfoList().size() > 0) {
				goods.setSelectBatchListJsonStr(GsonUtil.gsonString(goods.getBatchinfoList()));
			}
		}
		setOrderInfoHideOrShow();
		// Auto weighing starts only after the goods list has been fully filled.
		if ("电子秤自动称重".equals(goodsWeightType)) {//需要自动称重时，通过蓝牙电子秤称重
			getWeightByBlueTooth();
		}
	}

	//通过连接蓝牙电子称称重
	private void getWeightByBlueTooth() {
        // The flag is set before any branch, including when the user is sent to pick a scale or to
        // enable Bluetooth.
        weightFlag = true;
		// With no saved scale address, the device search screen is opened and returns with request
		// code 49.
		if (TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "BlueToothAddress", ""))) {
			Intent intent = new Intent(this, SearchDeviceActivity.class);
			startActivityForResult(intent,49);
		} else {
			if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);//打开蓝牙
				startActivityForResult(enabler, 99);
				CustomToast.showToast(mContext, "请先打开蓝牙");
				return;
			} else {
				// connect() is called first, and the dialog text is then chosen from the socket
				// state. A missing or unconnected socket shows the connecting text.
				BluetoothUtil.getInstance().connect();
				String message = "蓝牙连接中...";
				if (BluetoothUtil.getInstance().socket != null) {
					if (BluetoothUtil.getInstance().socket.isConnected()) {
						message = "重量获取中...";
					} else {
						message = "蓝牙连接中...";
					}
				}
				blueTooth_dialog = DialogUtil.showDialog(mContext, message, true);
				if (blueTooth_dialog != null) {
					blueTooth_dialog.show();
				}
			}
		}

	}

	/***************
	 * 获取蓝牙电子称广播
	 ***************/
	private void initBroadcast() {
		// Receives the scale's disconnect and weight broadcasts from BluetoothUtil.
		IntentFilter intentFilter = new IntentFilter();
		myBroadcast = new StockoutCheckActivity.MyBroadcast();
		intentFilter.addAction(BluetoothUtil.BLUETOOTH_DISCONNECT);
		intentFilter.addAction(BluetoothUtil.BLUETOOTH_WEIGHT);
		registerReceiver(myBroadcast, intentFilter);
	}

    private View view;
    private TextView tv_OrderNO,top_btn_right;

    //获取批次信息
    @TargetApi(17)
    private void getGoodsInfo() {
        final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext, "加载中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.pda.positiongoods.list");
        map.put("WareHouse_ID", getWarehouseId());
        map.put("BarCode", mSelectGoods.getBarcode2());
        map.put("SearchType", "0");
        RequestParams params1 = HttpUtil.getMapToRequestParams(map);
        String url = PreferenceUtils.getPrefString(mContext, "address", "");
        RestClient.post(url, params1, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject resonse) {
                super.onSuccess(statusCode, headers, resonse);
                Logger.json(resonse.toString());
                // The response can arrive after the activity is gone, so the progress dialog is
                // only cancelled while the activity is alive.
                if (!isDestroyed() && dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                }
                int code = resonse.optInt("error_code");
                // An error_code of -2 logs the user out, 0 means success, and any other code plays
                // sound 2 and shows error_info.
                if (code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, dialog);
                } else if (code == 0) {
                    List<StockInOutGoods> goodsList = JSONArray.parseArray(resonse.optString("goods_list"), StockInOutGoods.class);
                    if (goodsList != null && goodsList.size() > 0) {
                        // Only the first returned goods entry's batches are used.
                        if (goodsList.get(0).getBatchList() != null) {
                            List<BatchinfoBean> temp = new ArrayList<BatchinfoBean>();
                            for (BatchinfoBean bean : goodsList.get(0).getBatchList()) {
                                // Only batches with positive stock are offered. For example,
                                // stocks "5", "0" and "-1" leave one batch.
                                if (NumberUtil.parseDouble(bean.getBatchStock()) > 0) {
                                    temp.add(bean);
								}
							}
                            if (temp.size() > 0) {
                                mSelectGoods.setBatchList(temp);
                                showBatchSelectDialog();
                            } else {
                                CustomToast.showToast(mContext, "不存在库存大于0的可用批次");
                                speak(2);
                            }
                        }

                    }
                } else {
                    speak(2);
                    String info = resonse.optString("error_info");
                    CustomToast.showToast(mContext, info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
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

    //显示选择批次弹框
    private void showBatchSelectDialog() {
        // The dialog is built once. Later calls only swap in the current goods' batch list. The
        // click listener reads mSelectGoods at click time, so it always updates the goods that is
        // currently selected.
        if (batchSelectDialog == null) {
            batchSelectDialog = new BatchSelectDialog(mSelectGoods.getBatchList(), this);
            batchSelectDialog.initPope();
            batchSelectDialog.setOnItemClicklistener(new BatchSelectDialog.OnItemClicklistener() {
                @Override
                public void itemClick(BatchinfoBean bean) {
                    boolean flag = false;
                    // A batch number already on the goods is not added again. A newly picked batch
                    // starts with a count of 1.
                    for (BatchinfoBean temp : mSelectGoods.getBatchinfoList()) {
                        if (bean.getBatchNo().equals(temp.getBatchNo())) {
                            flag = true;
                        }
                    }
                    if (!flag) {
                        List<BatchinfoBean> batchList = mSelectGoods.getBatchinfoList();
                        bean.setBatchCount(1);
                        batchList.add(bean);
                        mSelectGoods.setBatchinfoList(batchList);
                        mGoodsOutstockAdapter.notifyDataSetChanged();
                    }
                }
            });
            batchSelectDialog.getAddBatchView().setVisibility(View.GONE);
        } else {
            batchSelectDialog.setBatchList(mSelectGoods.getBatchList());
        }
        batchSelectDialog.show();
    }

    private Dialog noticeDialog;
    private AlertDialog.Builder builder;
    private TextView tv_des;

    @TargetApi(17)
    private void showNoticeDialog(final String error_info) {
        if (noticeDialog == null) {
            builder = new AlertDialog.Builder(this);
            view = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des = (TextView) view.findViewById(R.id.tv_order_des);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    noticeDialog.cancel();
                    setGoodsData();
                    getWriteLog(error_info);
                }
            });
            builder.setView(view);
        }
        // The same inflated view is reused for every dialog, and a view can have only one parent.
        // Detaching it from the previous dialog's container keeps builder.create() from failing
        // with "child already has a parent".
        ViewGroup v = (ViewGroup) view.getParent();
        if (v != null) {
            v.removeAllViews();
        }
        tv_des.setText(error_info + "\r\n确认继续吗？");
        // A new dialog is built on every call and stored here, so the confirm listener, which
        // reads noticeDialog when clicked, cancels the dialog currently showing.
        noticeDialog = builder.create();
        // Activity.isDestroyed() needs API 17, which is why the method is marked @TargetApi(17).
        // Showing a dialog on a destroyed activity would throw.
        if (!mContext.isDestroyed()) {
            noticeDialog.show();
        }
    }

    private Dialog postDialog;
    private AlertDialog.Builder pBuilder;
    private TextView tv_des2;
    private TextView tv_cancle, tv_sure;
    private View postView;

    @TargetApi(17)
    private void showPostDialog(String des) {
        if (postDialog == null) {
            pBuilder = new AlertDialog.Builder(this);
            postView = getLayoutInflater().inflate(R.layout.dialog_refured, null);
            tv_des2 = (TextView) postView.findViewById(R.id.tv_order_des);
            tv_cancle = (TextView) postView.findViewById(R.id.tv_cancle);
            tv_sure = (TextView) postView.findViewById(R.id.tv_sure);
            pBuilder.setView(postView);
        }
        // The view is reused across calls the same way as in showNoticeDialog, so it must be
        // detached before it is set on a newly created dialog.
        ViewGroup v = (ViewGroup) postView.getParent();
        if (v != null) {
            v.removeAllViews();
        }
        // Listeners are reattached on every call so they always act on the postDialog created
        // below.
        tv_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postDialog.cancel();
                reset();
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postDialog.cancel();
                StockOutCHKConfirm();
            }
        });
        tv_des2.setText(des);
        postDialog = pBuilder.create();
        if (!mContext.isDestroyed()) {
            postDialog.show();
        }
    }
}

package com.df.cloud;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.PcInfo;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.model.Goods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.NumberUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WaveSingleActivity extends BaseActivity implements View.OnClickListener {
    private Context mContext;
    private ScanEditText et_barcode;
    private String waveid;
   
    private String printPattern;
    private String printOportunity;
  
    private String picking_no;
    private SingleGoods mGoods;
    private int sound_type;
    
    private ProgressDialog goodsStockDialog;
    private int update = 0;
    private Dialog signTypeDialog;
  
    private TextView top_btn_right;
    private boolean picking_next;
   
  
    private ProgressDialog updateDialog;
    private boolean updateFlag = true;
    private boolean wave_auto_finish;
    private boolean upNumFlag = false;
    private boolean wave_auto_post;
    private List<String> tradeNoList = new ArrayList<>();
   
   
    private boolean updateWaveStatus;//验证是否正在更新波次状态
	private boolean finishWaitUpdateStatus;
	
	private List<String> lackLayout;// 缺货层标识

    /**
     * Sends the wave status update. The updateWaveStatus flag lets only one request run at a time,
     * so repeat calls return at once until a callback clears it. updateFlag stays false while the
     * request is pending and turns true again on success or once retries stop.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void UpdateWiveStatus(final String status, final String type){
		if (updateWaveStatus) {
			return;
		}
		updateWaveStatus = true;
		// update counts attempts. A first call takes it from 0 to 1, so a failure schedules
		// message 77 because 1 < 2. If that leads back here, update becomes 2 and the next failure
		// gives up with the cloud-side toast.
		update++;
		updateFlag = false;
		if (updateDialog == null) {
			updateDialog = DialogUtil.showProgressDialog(mContext,"波次状态更新中...",true);
		}
		// isDestroyed() needs API 17, which is why this method carries TargetApi. Every dialog
		// call in the callbacks is guarded the same way so a finished activity is never touched.
		if (!isDestroyed() && updateDialog != null && !updateDialog.isShowing()) {
			updateDialog.show();
		}
		if (updateDialog != null) {
			updateDialog.setCancelable(false);
		}
		
		HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
		hashMap.put("method", "wdgj.com.updata.wavestatus");
		hashMap.put("id", status);
		hashMap.put("trade_status", type);
		RequestParams requestParams = HttpUtil.getMapToRequestParams(hashMap);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, requestParams,new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
					updateDialog.cancel();
				}
				updateWaveStatus = false;
				
				int code = response.optInt("error_code");
				if (code == -2) {
					// Error code -2 means the session must end. Logout is handed message 77 and
					// the update dialog.
					LoginOutUtil.logout(mContext, mHandler, 77, updateDialog);
				} else if (code == 0) {
					updateFlag = true;
					speak(0);
					// Local SingleGoods rows for this picking number are removed only after the
					// server confirms the status change.
					DataSupport.deleteAll(SingleGoods.class, "single_no = ? ",picking_no);

					// A success raises update again, so a later failure in this screen will not
					// schedule another retry.
					update++;
					// A finish that was requested while the update was pending runs now.
					if (finishWaitUpdateStatus) {
						finishData();
					}
					if (preciseFlag) {
						top_btn_right.setText("完成");
						upNumFlag = true;
					}
					
					// Orders needing lack printing take priority over auto finish. lackLayout,
					// printOportunity and printPattern must be non-null here.
					if (picking_next) {
						//分拣完成后按时机自动打单时，这里不做处理
						if (!printOportunity.equals("分拣完成后打印") || !printPattern.equals("按时机自动打单")) {
							//判断是否有缺货单需要打印
							if (lackLayout.size() > 0) {
								showLackGoodsLayout();
							} else{
								if (wave_auto_finish) {
									// The post dialog is shown only when there are trade numbers
									// to post. Otherwise auto finish closes the screen directly.
									if (wave_auto_post && tradeNoList.size() > 0) {
										showWavePostDialog();
									} else {
										finish();
									}
								}
							}
						}
					} else {
						//判断是否有缺货单需要打印
						if (lackLayout.size() > 0) {
							showLackGoodsLayout();
						} else{
							//自动完成
							if (wave_auto_finish) {
								if (wave_auto_post && tradeNoList.size() > 0) {
									showWavePostDialog();
								} else {
									finish();
								}
							}
						}
					}
				} else {
					String info = response.optString("error_info");
					CustomToast.showToast(mContext, info);
					speak(2);
					if (update < 2) {
						mHandler.sendEmptyMessageDelayed(77, 1000);
					} else {
						updateFlag = true;
						CustomToast.showToast(mContext,"网络错误，请至云端改变该波次状态");
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
					updateDialog.cancel();
				}
				updateWaveStatus = false;
				
				if (update < 2) {
					mHandler.sendEmptyMessageDelayed(77, 1000);
				} else {
					updateFlag = true;
					CustomToast.showToast(mContext,"网络错误，请至云端改变该波次状态");
				}
				speak(2);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && updateDialog != null && updateDialog.isShowing()) {
					updateDialog.cancel();
				}
				updateWaveStatus = false;
				if (update < 2) {
					mHandler.sendEmptyMessageDelayed(77, 1000);
				} else {
					updateFlag = true;
					CustomToast.showToast(mContext,"网络错误，请至云端改变该波次状态");
				}
				speak(2);
			}
		});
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
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
            }
        });
        builder.create().show();
	}
    
    /**
	 * 检验当前拣货的商品位置剩余的商品是否足够拣货需求的商品数量
	 * @param wave_picking_num为拣货的商品数量
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getGoodsPositionStock(final String wave_picking_num) {
		// The scan box is cleared before the request, so the next scan starts empty whatever the
		// result.
		et_barcode.setText("");
		goodsStockDialog = DialogUtil.showProgressDialog(mContext,R.string.dialog_loading,true);
		
		HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
		hashMap.put("method", "wdgj.pda.position.list");
		hashMap.put("PostionName", mGoods.getPosition_name());
		hashMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0)+"");
		RequestParams requestParams = HttpUtil.getMapToRequestParams(hashMap);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, requestParams,new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Logger.json(response.toString());
				Util.hideInput(mContext, et_barcode);
				if (!isDestroyed() && goodsStockDialog != null && goodsStockDialog.isShowing()) {
					goodsStockDialog.cancel();
				}
				int code = response.optInt("error_code");
				if (code == 0) {
					String goods_listStr = response.optString("goods_list");
					if (!TextUtils.isEmpty(goods_listStr)) {
						List<Goods> goodList = JSONArray.parseArray(goods_listStr, Goods.class);
						if (goodList != null && goodList.size() > 0) {
							// The success sound plays as soon as the list is non-empty, even if no
							// entry matches the goods and spec below.
							speak(sound_type);
							for(Goods goods : goodList){
								// Only the first entry with the same goods id and spec id decides.
								// If none matches, no dialog or toast appears.
								if (mGoods.getGoods_id().equals(goods.getGoods_id()) && mGoods.getSpec_id().equals(goods.getSpec_id())) {
									// Only a strictly larger need counts as shortage. For example,
									// needing 5 against stock 3 opens the lack dialog, while
									// needing 3 against stock 3 reports enough stock. Postionstock
									// is parsed with Double.parseDouble, so a non-numeric value
									// throws.
									if (NumberUtil.parseDouble(wave_picking_num) > Double.parseDouble(goods.getPostionstock())) {
										//库存不足，提示缺货的商品
										showSignTypeDialogs();
									} else {
										CustomToast.showToast(mContext, "当前货位下该货品库存足够，请勿标记缺货！");
										speak(2);
									}
									return;
								}
							}
						}
					}
				} else { 
					speak(2);
					String info = response.optString("error_info");
					CustomToast.showToast(mContext, info);
					clear();
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!isDestroyed() && goodsStockDialog != null && goodsStockDialog.isShowing()) {
					goodsStockDialog.cancel();
				}
				speak(2);
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && goodsStockDialog != null && goodsStockDialog.isShowing()) {
					goodsStockDialog.cancel();
				}
				speak(2);
			}
		});
	
	}

    private void showSignDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("确定剔除缺货货品订单？");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleOrder();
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
    

   
    private boolean preciseFlag;
	/**
	 * 选择标记缺货方式的弹框
	 */
	private void showSignTypeDialogs() {
		// The dialog is built once and reused. Its two option rows send clicks to this activity's
		// onClick.
		if (signTypeDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_signtype, null);
			TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
			
			tv_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					signTypeDialog.cancel();
				}
			});
			view.findViewById(R.id.ll_sign_goods).setOnClickListener(this);
			view.findViewById(R.id.ll_delete_goods).setOnClickListener(this);
			builder.setView(view);
			signTypeDialog = builder.create();
		}
		signTypeDialog.show();
	}
    
	private Dialog printDialog;//打印机弹框
	private Handler mHandler;
	/*
	 * 显示扫码打单的弹窗
	 */
	private void showPrintDialogs() {
		// The dialog is built once and reused on later calls.
		if (printDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_bind_van, null);
			final ScanEditText et_carbarcode = (ScanEditText) view.findViewById(R.id.et_barcode);
			TextView tv_cancle = (TextView) view.findViewById(R.id.tv_cancle);
			TextView tv_sure = (TextView) view.findViewById(R.id.tv_sure);
			TextView tv_wave_code = (TextView) view.findViewById(R.id.tv_wave_code);
			tv_wave_code.setText("扫码打单");
			et_carbarcode.setHint("扫描打印条码");
			tv_sure.setText("连接");
			tv_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					printDialog.cancel();
				}
			});
			tv_sure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String barcode = et_carbarcode.getText().toString();
					// The connect button does nothing while waveid is empty. The scan path below
					// does not check it.
					if (!TextUtils.isEmpty(waveid)) {
						if (TextUtils.isEmpty(barcode)) {
							CustomToast.showToast(mContext, "条码不能为空");
						} else {
							printDialog.cancel();
							et_carbarcode.setText("");
							//根据条码获取打印机参数
							getPrinterInfo(barcode);
						}
					}
				}
			});
			et_carbarcode.setOnScanListener(new ScanEditText.OnScanListener() {
				@Override
				public boolean onScan() {
					String barcode = et_carbarcode.getText().toString();
					if (!TextUtils.isEmpty(barcode)) {
						printDialog.cancel();
						//根据条码获取打印机参数
						et_carbarcode.setText("");
						getPrinterInfo(barcode);
					}
					// Returning false leaves the scan event unconsumed.
					return false;
				}
			});
			builder.setView(view);
			printDialog = builder.create();
		}
		printDialog.show();
	}
	
	private boolean isGettingIp;
	private String ip;
	private int port;
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getPrinterInfo(final String scanString) {
		// This guard stops a second printer lookup from starting while one is in flight.
		if (isGettingIp) {
			return;
		}
		isGettingIp = true;
		final ProgressDialog dialog = DialogUtil.showProgressDialog(mContext,"获取打印信息中...",true);
		
		HashMap<String, String> hashMap = HttpUtil.getBasicMap(mContext);
		hashMap.put("method", "wdgj.com.print.configure");
		hashMap.put("barcode", scanString);
		RequestParams requestParams = HttpUtil.getMapToRequestParams(hashMap);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, requestParams,new JsonHttpResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				isGettingIp = false;
				int code = response.optInt("error_code");
				if (code == -2) {
					LoginOutUtil.logout(mContext, mHandler, 100, dialog);
				} else if (code == 0) {
					String print_str = response.optString("printlist");
					if (!TextUtils.isEmpty(print_str)) {
						List<PcInfo> pcInfos = JSON.parseArray(print_str, PcInfo.class);
						if (pcInfos != null && pcInfos.size() > 0) {
							speak(0);
							// When several printers are returned, the last entry is used.
							PcInfo pcInfo = pcInfos.get(pcInfos.size() - 1);
							ip = pcInfo.getSrvip();
							// Integer.valueOf throws if the port is missing or not numeric.
							port = Integer.valueOf(pcInfo.getSrvport());
							if (Util.socketClient != null && Util.socketClient.isConnected()) {
								// A live connection to a different printer is dropped and
								// connectFlag is cleared. ip keeps the new address for the next
								// connection.
								if (!pcInfo.getSrvip().equals(Util.socketClient.getRemoteIP())) {
									Util.connectFlag = false;
									try {
										Util.socketClient.disconnect();
									} catch (Exception e) {}
								} else {
									//相同，则不再连接
									ip = null;
									VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
								}
							} else {
								// With no live connection, verification runs with ip and port set
								// from the response.
								VerifyPrintingRepeat(waveid, "4", 1, Util.getSinglePrintType());
							}
						}
					}
				} else {
					speak(2);
					String info = response.optString("error_info");
					CustomToast.showToast(mContext, info);
					speak(info);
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
				
				isGettingIp = false;
			}
			@Override
			public void onFailure(int statusCode, Header[] headers,Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!isDestroyed() && dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				speak(2);
				
				isGettingIp = false;
			}
		});
	
	}
}

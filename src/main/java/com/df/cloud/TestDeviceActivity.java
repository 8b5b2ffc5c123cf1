/*
 * Startup check that asks the server whether this device may log in, then routes to the next
 * screen. A progress dialog covers the request; on a rejected device the "active" flag is cleared
 * and LoginActivity opens. On acceptance, preferences written elsewhere ("changeName",
 * "warehouseid", "main_page_big") choose among LoginActivity, the main page, or warehouse
 * selection, and a saved PC connection may be reopened. Each path that routes onward finishes this
 * activity.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class TestDeviceActivity extends BaseActivity {

	private Context mContext;
	private ProgressDialog activeDialog;// 验证对话框
	/**
	 * Only read in the success check; when true a failing error code is ignored and the device is
	 * treated as accepted.
	 */
	private boolean noTestingDevice = false;// 是否跳过设备验证

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the about-us layout, hiding its back button and download link because this screen
		// only waits for the check.
		setContentView(R.layout.activity_about_us);
		mContext = this;
		setUpView();
		testDevice();
		isCanShowFloatBall = false;
	}

	private void setUpView() {
		TextView tv_version = (TextView) findViewById(R.id.tv_version);
		View view = findViewById(R.id.home_top_about);
		TextView tv_title = (TextView) view.findViewById(R.id.top_title);
		TextView top_btn_left = (TextView) view.findViewById(R.id.top_btn_left);
		top_btn_left.setVisibility(View.INVISIBLE);
		TextView tv_download = (TextView) findViewById(R.id.tv_download);
		tv_download.setVisibility(View.INVISIBLE);
		tv_title.setText("设备验证");
		try {
			String version = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
			tv_version.setText("V" + version+" (build 201702211730)");
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	
	@TargetApi(17)
	private void testDevice() {
		activeDialog = DialogUtil
				.showProgressDialog(mContext, "设备验证中...", false);
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
		basicMap.put("method", "wdgj.pda.allow.login");
		// The device serial number is sent as the code the server checks.
		basicMap.put("allowcode", DeviceUtil.getSerialNo());
		RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(
				PreferenceUtils.getPrefString(mContext, "address", ""),
				params, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						if (!isDestroyed() && activeDialog != null
								&& activeDialog.isShowing()) {
							activeDialog.dismiss();
						}
						int error_code = response.optInt("error_code");
						// Rejection needs all three conditions; if Util.getNeedToken() is false,
						// any error code is accepted and routing continues as for success.
						if (error_code != 0
								&& Util.getNeedToken()
								&& !noTestingDevice) {
							PreferenceUtils.setPrefBoolean(mContext, "active",
									false);
							if (!isDestroyed()) {
								CustomToast.showToast(mContext, "设备验证失败，请重新激活！");
								mContext.startActivity(new Intent(mContext,
										LoginActivity.class));
								finish();
							}
						} else {
							// 是否需要切换帐号登录
							if (PreferenceUtils.getPrefBoolean(mContext,
									"changeName", true)) {
								Intent intent = new Intent(mContext,
										LoginActivity.class);
								startActivity(intent);
								finish();
							} else {
								// A stored warehouse id above 0 opens the main page style saved by
								// the settings dialog; otherwise the version is stored under
								// "updatefalg" and warehouse selection opens.
								if (PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) > 0) {
									Intent intent;
									boolean isMainPageBig = PreferenceUtils.getPrefBoolean(mContext, "main_page_big", true);
									if (isMainPageBig) {
										intent = new Intent(mContext, MainActivity.class);
									}else {
										intent = new Intent(mContext, FullFunctionActivity.class);
									}
									startActivity(intent);
								} else {
									PreferenceUtils.setPrefInt(
											mContext,
											"updatefalg",
											Util.getVersion(mContext));
									Intent intent = new Intent(mContext,
											WarehouseSelectActivity.class);
									startActivity(intent);
								}
								// Reconnects only when auto connect is on and a PC address is
								// saved, creating a client if none exists or reconnecting one that
								// is not connected; the port defaults to 0.
								if (PreferenceUtils.getPrefBoolean(mContext, "pc_auto_connect", false) && !TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "pc_ip", ""))) {
									if (Util.socketClient != null) {
										if (!Util.getInstance().socketClient.isConnected()) {
											Util.getInstance().client(PreferenceUtils.getPrefString(mContext, "pc_ip", ""), PreferenceUtils.getPrefInt(MyApplication.context, "pc_port", 0));
										}
									}else {
										Util.getInstance().client(PreferenceUtils.getPrefString(mContext, "pc_ip", ""), PreferenceUtils.getPrefInt(MyApplication.context, "pc_port", 0));
									}
								}
								finish();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String res, Throwable t) {
						super.onFailure(statusCode, headers, res, t);
						// The failure body text is shown as a toast, but LoginActivity opens only
						// if the activity is alive and the progress dialog is still showing.
						CustomToast.showToast(mContext, res);
						if (!isDestroyed() && activeDialog != null
								&& activeDialog.isShowing()) {
							activeDialog.dismiss();
							mContext.startActivity(new Intent(mContext,
									LoginActivity.class));
							finish();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable error, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, error,
								errorResponse);
						if (!isDestroyed() && activeDialog != null
								&& activeDialog.isShowing()) {
							activeDialog.dismiss();
							mContext.startActivity(new Intent(mContext,
									LoginActivity.class));
							finish();
						}
					}
				});

	}

}

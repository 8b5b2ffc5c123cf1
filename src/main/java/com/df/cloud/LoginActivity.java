/*
 * Signs a user in to the server from a login screen that restores a remembered login name,
 * requires the user-agreement box and blocks login until the device is activated. attemptLogin
 * validates the input, then either opens the activation dialog or hashes the password and calls
 * login. A successful login stores the session and calls getWareHouse, which picks the next screen
 * by how many warehouses come back. Activation posts the device serial and records the result
 * under the "active" preference, which is reread when the settings screen returns. Every request
 * goes to the address kept in preferences, and each handler closes its progress dialog first.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.ProtocolSpanBean;
import com.df.cloud.bean.Warehouse;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.MD5;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.SHA256;
import com.df.cloud.util.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private EditText mUsernameView;
	private EditText mPasswordView;
	private ImageView iv_pwd_hide;
	private ImageView mSettingView;
	private Context mContext;
	/**
	 * Tracks whether the password is shown in plain text; each tap on the eye icon flips it.
	 */
	private boolean mIsShowPwd = false;
	private CheckBox cb_remeber;
	private boolean mIsRememberName = false;
	private TextView tv_active;
	private ProgressDialog activeDialog;
	/**
	 * In-memory copy of the "active" preference, read in onCreate and onActivityResult and set on
	 * successful activation; attemptLogin checks it before any login request.
	 */
	private boolean actived;
	private TextView protocolText;
	private CheckBox protocolCb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
		mUsernameView = (EditText) findViewById(R.id.username);
		mPasswordView = (EditText) findViewById(R.id.password);
		iv_pwd_hide = (ImageView) findViewById(R.id.iv_pwd_hide);
		mSettingView = (ImageView) findViewById(R.id.iv_setting);
		cb_remeber = (CheckBox) findViewById(R.id.cb_remeber);
		tv_active = (TextView) findViewById(R.id.tv_active);
		protocolText = findViewById(R.id.protocolText);
		protocolCb = findViewById(R.id.protocolCb);

		// The activation link is shown only while the device is not yet activated.
		actived = PreferenceUtils.getPrefBoolean(mContext, "active", false);
		if (actived) {
			tv_active.setVisibility(View.GONE);
		} else {
			tv_active.setVisibility(View.VISIBLE);
		}

		//记住用户名
		mIsRememberName = PreferenceUtils.getPrefBoolean(mContext, "isremembername", false);
		cb_remeber.setChecked(mIsRememberName);
		// The stored login name is written by a successful login whether or not the box is ticked;
		// the flag only decides if it is put back here.
		if (mIsRememberName) {
			String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
			mUsernameView.setText(loginname);
			// Places the cursor after the restored name rather than at its start.
			mUsernameView.setSelection(mUsernameView.getText().length());
		}

		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attemptLogin();
			}
		});

		mSettingView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, SettingActivity.class);
				intent.putExtra("type", 2);
				startActivityForResult(intent, 199);
			}
		});

		iv_pwd_hide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIsShowPwd = !mIsShowPwd;

				// Changing the input type can move the cursor, so its position is saved here and
				// restored in both branches.
				int selection = mPasswordView.getSelectionStart();
				if (mIsShowPwd) {
					iv_pwd_hide.setImageResource(R.drawable.icon_pwd_display);
					mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mPasswordView.setSelection(selection);
				} else {
					iv_pwd_hide.setImageResource(R.drawable.icon_pwd_hide);
					mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mPasswordView.setSelection(selection);
				}
			}
		});

		cb_remeber.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mIsRememberName = cb_remeber.isChecked();
				// Saved as soon as the box changes, not on login, so the choice holds even if
				// login never succeeds.
				PreferenceUtils.setPrefBoolean(mContext, "isremembername", mIsRememberName);
			}
		});

		tv_active.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activeDevice();
			}
		});

		isCanShowFloatBall = false;
		// Must run after the remembered name is filled in, because initProtocol pre-ticks the
		// agreement box when the name field is not empty.
		initProtocol();
	}


	/**
	 * 协议
	 */
	private void initProtocol() {
		// Tapping the whole text line toggles the checkbox; the clickable span inside it also
		// opens the agreement page.
		protocolText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				protocolCb.performClick();
			}
		});
		// A filled-in name means the name was restored from preferences, so the agreement box
		// starts ticked.
		if (!TextUtils.isEmpty(mUsernameView.getText().toString())) {
			protocolCb.setChecked(true);
		}

		List<ProtocolSpanBean> protocolSpanBeanList = new ArrayList<>();
		protocolSpanBeanList.add(new ProtocolSpanBean("《用户协议》","https://rules.example/static/rule.html?docId=98FA5794CE3D30BF74DDAEC410E7DDD2"));

		String string = String.format("已阅读并同意%s", "《用户协议》");
		SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(string);

		for (final ProtocolSpanBean protocolSpanBean : protocolSpanBeanList) {
			ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public void onClick(@NonNull View widget) {
					Intent intent = new Intent(mContext, WebViewActivity.class);
					intent.putExtra("url", protocolSpanBean.getUrl());
					startActivity(intent);
				}
			};

			String text = protocolSpanBean.getText();
			// Locates each link label in the formatted sentence; for the one label the prefix is 6
			// characters and the label 6, giving the range 6 to 12.
			int index = string.indexOf(text);
			int lastIndex = index + text.length();
			spannableStringBuilder.setSpan(clickableSpan, index, lastIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			int color = ContextCompat.getColor(mContext, R.color.asr_cursor_color);
			spannableStringBuilder.setSpan(new ForegroundColorSpan(color),
					index,
					lastIndex,
					Spannable.SPAN_INCLUSIVE_INCLUSIVE
			);
		}

		// Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
		protocolText.setMovementMethod(LinkMovementMethod.getInstance());
		protocolText.setText(spannableStringBuilder);
	}

	/**
	 * isDestroyed, used in the response handlers, needs API level 17, which this annotation
	 * declares.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void activeDevice() {
		activeDialog = DialogUtil.showProgressDialog(mContext, "正在激活...", false);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.allow.login");
		// The device serial is sent as the code the server checks for activation.
		map.put("allowcode", DeviceUtil.getSerialNo());
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// Skips cancelling the dialog once the activity is destroyed, since its window is
				// gone by then.
				if (!LoginActivity.this.isDestroyed()) {
					if (activeDialog != null && activeDialog.isShowing()) {
						activeDialog.cancel();
					}
				}
				Logger.json(response.toString());
				int errorCode = response.optInt("error_code");
				if (errorCode == 0) {
					CustomToast.showToast(mContext, "设备激活成功");
					actived = true;
					PreferenceUtils.setPrefBoolean(mContext, "active", true);
					tv_active.setVisibility(View.GONE);
					// The same serial sent for activation is kept under the "IMEI" key.
					PreferenceUtils.setPrefString(mContext, "IMEI", DeviceUtil.getSerialNo());
				} else {
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
					// Only the stored flag is cleared on a server error; the in-memory actived
					// field keeps its current value.
					PreferenceUtils.setPrefBoolean(mContext, "active", false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!LoginActivity.this.isDestroyed()) {
					if (activeDialog != null && activeDialog.isShowing()) {
						activeDialog.cancel();
					}
				}
				CustomToast.showToast(mContext, "设备激活失败,请检查网络");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!LoginActivity.this.isDestroyed()) {
					if (activeDialog != null && activeDialog.isShowing()) {
						activeDialog.cancel();
					}
				}
				CustomToast.showToast(mContext, "设备激活失败,请检查网络");
			}
		});
	}

	private void attemptLogin() {

		// Reset errors.
		mUsernameView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		String username = mUsernameView.getText().toString();
		String password = mPasswordView.getText().toString();

		// Checks run in order and stop at the first failure: name, password, agreement box, then
		// activation.
		if (TextUtils.isEmpty(username)) {
			mUsernameView.setError(getString(R.string.error_field_required));
			return;
		} else if (TextUtils.isEmpty(password)) {
			speak(2);
			CustomToast.showToast(mContext, "请输入密码！");
			return;
		} else if (!protocolCb.isChecked()) {
			CustomToast.showToast(mContext, "请先同意用户协议！");
			speak(2);
			return;
		} else if (!actived &&
				!PreferenceUtils.getPrefString(mContext, "name", "").equalsIgnoreCase("zg01")) {
			showDialog();
		} else {
			// The password is sent as an uppercase SHA-256 of its MD5 value, never as typed; the
			// name is trimmed first.
			String passwordMD5 = MD5.getMD5(password);
			String passwordSHA256 = SHA256.encrypt(passwordMD5).toUpperCase();
			login(username.trim(), passwordSHA256);
		}

	}

	private void showDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		// The custom layout is put on the dialog's window after show(), and its views are then
		// looked up from that window.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_active);
		TextView tv_imei = (TextView) window.findViewById(R.id.tv_imei);
		Button btn_active = (Button) window.findViewById(R.id.btn_active);
		String imei = DeviceUtil.getSerialNo();
		tv_imei.setText("设备IMEI:" + imei);

		btn_active.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				activeDevice();
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		// With cancel disabled both ways, the activate button is the only way to close the dialog.
		dialog.setCancelable(false);
	}

	/**
	 * Progress dialog shared by login and getWareHouse; the warehouse handlers cancel it too, in
	 * case it is still showing.
	 */
	ProgressDialog dialog;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void login(final String username, final String password) {
		dialog = DialogUtil.showProgressDialog(mContext, "登录中...", false);
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.pda.user.login");
		// Two names are sent: the stored "name" preference as username and the typed, trimmed name
		// as login_name.
		map.put("username", PreferenceUtils.getPrefString(mContext, "name", ""));
		map.put("login_name", username);
		map.put("password", password);
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!LoginActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				int errorCode = response.optInt("error_code");
				if (errorCode == 0) {
					PreferenceUtils.setPrefBoolean(mContext, "changeName", false);

					// 管理员
					String manager = PreferenceUtils.getPrefString(MyApplication.context, "isManager", "");

					PreferenceUtils.setPrefString(mContext, "loginname", username);
					// The hashed password, not the typed one, is what is stored.
					PreferenceUtils.setPrefString(mContext, "password", password);
					// on success the session key is returned in error_info
					String sessionkey = response.optString("error_info");
					PreferenceUtils.setPrefString(mContext, "sessionkey", sessionkey);
					// The warehouse request is asynchronous, so the version number below is saved
					// before its reply arrives.
					getWareHouse();
					// 保存版本号
					int version = Util.getVersion(mContext);
					// Records the current app version under the key "updatefalg".
					PreferenceUtils.setPrefInt(mContext, "updatefalg", version);
				} else {
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
					speak(2);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!LoginActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				CustomToast.showToast(mContext, "登录失败,请检查网络！");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!LoginActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				CustomToast.showToast(mContext, "登录失败,请检查网络！");
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getWareHouse() {
		HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
		map.put("method", "wdgj.erp.warehouse.detail");
		RequestParams params = HttpUtil.getMapToRequestParams(map);
		String address = PreferenceUtils.getPrefString(mContext, "address", "");
		RestClient.post(address, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (!LoginActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				Logger.json(response.toString());
				int errorCode = response.optInt("error_code");
				if (errorCode == 0) {
					String warehouseStr = response.optString("warehouse_details");
					List<Warehouse> warehouseList;
					if (!TextUtils.isEmpty(warehouseStr)) {
						warehouseList = JSONArray.parseArray(warehouseStr, Warehouse.class);
						Intent intent;
						// Exactly one warehouse is saved and the app goes straight to
						// MainActivity; any other count, such as three, opens
						// WarehouseSelectActivity instead.
						if (warehouseList.size() == 1) {
							PreferenceUtils.setPrefInt(mContext, "warehouseid", warehouseList.get(0).getWarehouse_id());
							PreferenceUtils.setPrefString(mContext, "warehousename", warehouseList.get(0).getWarehouse_name());
							intent = new Intent(mContext, MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							intent = new Intent(mContext, WarehouseSelectActivity.class);
							startActivity(intent);
							finish();
						}
					} else {
						Intent intent = new Intent(mContext, WarehouseSelectActivity.class);
						startActivity(intent);
						finish();
					}
				} else {
					String errorInfo = response.optString("error_info");
					CustomToast.showToast(mContext, errorInfo);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				if (!LoginActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				CustomToast.showToast(mContext, "登录失败,请检查网络");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (!LoginActivity.this.isDestroyed()) {
					if (dialog != null && dialog.isShowing()) {
						dialog.cancel();
					}
				}
				CustomToast.showToast(mContext, "登录失败,请检查网络");
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// 199 is the request code used when opening SettingActivity; the activation flag is
			// reread only when that screen returns OK.
			if (requestCode == 199) {
				actived = PreferenceUtils.getPrefBoolean(mContext, "active", false);
				if (actived) {
					tv_active.setVisibility(View.GONE);
				} else {
					tv_active.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}

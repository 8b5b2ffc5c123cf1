/*
 * Shows and edits the app's system settings: warehouse and login name, two on/off preferences,
 * version, paired PC name and the main page style, with links to the password, about, warehouse,
 * PC and update screens. onCreate binds views and click handlers once, and onResume refreshes the
 * version label and toggle icons each time the screen returns. Both settings rows set
 * goToAllSettingActivity and then call getPassword, whose server reply decides whether to open the
 * target directly or ask for a password first. Logout and the main page dialog write the
 * preferences that TestDeviceActivity reads at startup to pick the next screen.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.Operater;
import com.df.cloud.bean.PreciseInfo;
import com.df.cloud.util.AppManager;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.UpdateManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 系统设置
 * 
 */

public class SystemSettingActivity extends BaseActivity {
	private Context mContext;

	private TextView tv_warehouse_name;
	private TextView tv_user;
	private Button btn_logout;
	private LinearLayout ll_boot;
	private LinearLayout ll_user_present;
	private ImageView iv_boot;
	private ImageView iv_user_present;
	private TextView tv_version;
	
	private LinearLayout ll_pwd_edit;// 密码修改
	private LinearLayout ll_version; // 版本更新
	private LinearLayout ll_about_us; // 关于我们
	private LinearLayout ll_select_warehouse; // 仓库选择
	private LinearLayout ll_business_setting; // 本地设置
	private LinearLayout ll_connect_pc; // 连接PC
	private TextView tv_pc_name; // 连接的pc名称
	private LinearLayout ll_wave_setting; // 全部设置
	private LinearLayout ll_set_mainpage; // 设置首页

	/**
	 * Request code passed to ConnectPcActivity; onActivityResult does not compare against it, so
	 * any RESULT_OK reply carrying "pcName" updates the label.
	 */
	private int connectCode = 199; // 连接pc 请求码
	private List<Operater> mOperator_Infos = new ArrayList<Operater>();

	private boolean isAllSetting = true;// 是否有全部设置权限

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_setting);
		mContext = this;
		initView();
		initTitle();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initData();
	}

	/**
	 * Runs from onResume, so icons changed here or in another screen are redrawn every time this
	 * screen comes back into view.
	 */
	private void initData() {
		try {
			String version = getPackageManager().getPackageInfo(
					getPackageName(),
					PackageManager.GET_CONFIGURATIONS).versionName;
			tv_version.setText("V" + version);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Both preferences default to false, so a fresh install shows the closed icon for both
		// rows.
		if (PreferenceUtils.getPrefBoolean(this, "boot", false)) {
			iv_boot.setImageResource(R.drawable.icon_open);
		} else {
			iv_boot.setImageResource(R.drawable.icon_close);
		}
		
		if (PreferenceUtils.getPrefBoolean(this, "user_present", false)) {
			iv_user_present.setImageResource(R.drawable.icon_open);
		} else {
			iv_user_present.setImageResource(R.drawable.icon_close);
		}
	}
	private void initView() {
		tv_warehouse_name = (TextView) findViewById(R.id.tv_warehouse_name);
		// The warehouse name is read only here, during onCreate, so it is not refreshed by
		// onResume.
		String warehouseName = PreferenceUtils.getPrefString(mContext,
				"warehousename", "");
		tv_warehouse_name.setText(warehouseName);

		tv_user = (TextView) findViewById(R.id.tv_user);
		tv_user.setText(PreferenceUtils.getPrefString(mContext,
				"loginname", ""));
		
		ll_boot = (LinearLayout) findViewById(R.id.ll_boot);
		ll_user_present = (LinearLayout) findViewById(R.id.ll_user_present);
		iv_boot = (ImageView) findViewById(R.id.iv_boot);
		iv_user_present = (ImageView) findViewById(R.id.iv_user_present);
		ll_pwd_edit = (LinearLayout) findViewById(R.id.ll_pwd_edit);
		ll_version = (LinearLayout) findViewById(R.id.ll_version);
		tv_version = (TextView) findViewById(R.id.tv_version);
		ll_about_us = (LinearLayout) findViewById(R.id.ll_about_us);
		ll_select_warehouse = (LinearLayout) findViewById(R.id.ll_select_warehouse);
		ll_set_mainpage = (LinearLayout) findViewById(R.id.ll_set_mainpage);
		ll_business_setting = (LinearLayout) findViewById(R.id.ll_business_setting);
		ll_connect_pc = (LinearLayout) findViewById(R.id.ll_connect_pc);
		tv_pc_name = (TextView) findViewById(R.id.tv_pc_name);
		ll_wave_setting = (LinearLayout) findViewById(R.id.ll_wave_setting);
		tv_user = (TextView) findViewById(R.id.tv_user);

		ll_connect_pc.setVisibility(View.VISIBLE);// 连接pc
		((View) findViewById(R.id.view_line)).setVisibility(View.VISIBLE); // 分割线
		tv_user.setText(PreferenceUtils.getPrefString(mContext,
				"loginname", ""));
		ll_boot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each toggle reads the stored value, then writes its opposite and sets the
				// matching icon, keeping the preference and the picture in step on every tap.
				if (PreferenceUtils.getPrefBoolean(mContext, "boot", false)) {
					iv_boot.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "boot",
							false);
				} else {
					iv_boot.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "boot",
							true);
				}
			}
		});
		
		ll_user_present.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (PreferenceUtils.getPrefBoolean(mContext, "user_present", false)) {
					iv_user_present.setImageResource(R.drawable.icon_close);
					PreferenceUtils.setPrefBoolean(mContext, "user_present",
							false);
				} else {
					iv_user_present.setImageResource(R.drawable.icon_open);
					PreferenceUtils.setPrefBoolean(mContext, "user_present",
							true);
				}
			}
		});

		ll_pwd_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ModifyPwdActivity.class);
				startActivity(intent);
			}
		});

		ll_about_us.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AboutUsActivity.class);
				startActivity(intent);
			}
		});

		ll_business_setting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag must be set before getPassword, because the asynchronous reply reads it
				// later to choose LocalSettingActivity (false) or AllSettingActivity (true).
				goToAllSettingActivity = false;
				getPassword();
			}
		});

		ll_connect_pc.setOnClickListener(new OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ConnectPcActivity.class);
				// Launched for a result so the chosen PC name comes back through onActivityResult.
				startActivityForResult(intent, connectCode, null);
			}
		});
		
		ll_wave_setting.setOnClickListener(new OnClickListener() {
			@Override
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			public void onClick(View v) {
				goToAllSettingActivity = true;
				getPassword();
			}
		});
		
		
		ll_version.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdateManager mUpdateManager = new UpdateManager(
						SystemSettingActivity.this, true);
				mUpdateManager.checkUpdate(0, null);
			}
		});

		ll_select_warehouse.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, WarehouseSelectActivity.class);
				mContext.startActivity(intent);
			}
		});

		btn_logout = (Button) findViewById(R.id.btn_logout);
		btn_logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 是否需要切换帐号登录
				PreferenceUtils.setPrefBoolean(mContext, "changeName",
						true);
				PreferenceUtils.setPrefString(MyApplication.context,
						"isManager", "");
				// Closes the activities tracked by AppManager before opening LoginActivity.
				AppManager.getInstance().exit();
				Intent intent = new Intent(mContext, LoginActivity.class);
				mContext.startActivity(intent);
			}
		});
		ll_set_mainpage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog();
			}
		});


		ll_wave_setting.setVisibility(View.VISIBLE);

	}

	/**
	 * Opens a chooser for the main page style; the stored "main_page_big" flag (default true)
	 * marks the current choice, and TestDeviceActivity later opens MainActivity when it is true
	 * and FullFunctionActivity when it is false.
	 */
	private void showDialog() {
		AlertDialog dlg = new AlertDialog.Builder(mContext).create();
		dlg.show();
		// The custom layout is placed on the dialog's window after show(), so its rows are found
		// through that window.
		Window window = dlg.getWindow();

		// 设置布局
		window.setContentView(R.layout.dialog_mainpage);
		boolean isMainPageBig = PreferenceUtils.getPrefBoolean(mContext, "main_page_big", true);
		LinearLayout ll_big = (LinearLayout) window.findViewById(R.id.linear_big);
		LinearLayout ll_small = (LinearLayout) window.findViewById(R.id.linear_small);
		ImageView iv_big = (ImageView) window.findViewById(R.id.iv_big);
		ImageView iv_small = (ImageView) window.findViewById(R.id.iv_small);
		// Only the chosen option's check image is visible; INVISIBLE keeps the other one's space
		// so both rows stay aligned.
		if (isMainPageBig) {
			iv_big.setVisibility(View.VISIBLE);
			iv_small.setVisibility(View.INVISIBLE);
		}else {
			iv_big.setVisibility(View.INVISIBLE);
			iv_small.setVisibility(View.VISIBLE);
		}
		ll_big.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Either row closes the dialog and saves the choice; the new style applies the
				// next time TestDeviceActivity routes to the main page.
				dlg.cancel();
				PreferenceUtils.setPrefBoolean(mContext, "main_page_big", true);
			}
		});
		ll_small.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.cancel();
				PreferenceUtils.setPrefBoolean(mContext, "main_page_big", false);
			}
		});
	}

	private void initTitle() {
		TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
		TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
		TextView top_title = (TextView) findViewById(R.id.top_title);
		top_btn_right.setVisibility(View.GONE);
		top_title.setText("系统设置");
		top_btn_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left title button sends a synthetic back key through onKeyDown so it behaves
				// the same as the hardware back button.
				KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,
						KeyEvent.KEYCODE_BACK);
				onKeyDown(KeyEvent.KEYCODE_BACK, event);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only the first back event (repeat count 0) finishes the screen; held-key repeats
			// fall through to the default handling.
			if (event.getRepeatCount() == 0) {
				finish();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Activity.RESULT_OK == resultCode) {
			if (!TextUtils.isEmpty(data.getStringExtra("pcName"))) {
				tv_pc_name.setText(data.getStringExtra("pcName"));
			}

		}

	}

	/**
	 * Splits the comma separated "id_list" preference and checks for an exact "2098" entry. For
	 * example "15,2098" gives true, while "20980" or an empty preference (split into one empty
	 * string) gives false.
	 */
	private boolean getAllSettingGurisdiction() {
		boolean isAllSetting = false;

		String id_list = PreferenceUtils.getPrefString(mContext, "id_list", "");
		String[] id_lists = id_list.split(",");
		List<String> id_listss = Arrays.asList(id_lists);
		if (id_listss.contains("2098")) {
			isAllSetting = true;
		}
		return isAllSetting;
	}

	/**
	 * Shared between the click handlers and the getPassword callback: true means the password gate
	 * leads to AllSettingActivity, false to LocalSettingActivity.
	 */
	private boolean goToAllSettingActivity;

	private Dialog passwordDialog;

	private EditText et_password;

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void showPasswordDialog(final String pcPassword) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View v = getLayoutInflater().inflate(R.layout.dialog_setting_password_input, null);
		et_password = (EditText)v.findViewById(R.id.et_password);
		TextView tv_cancle = (TextView)v.findViewById(R.id.tv_cancle);
		TextView tv_sure = (TextView)v.findViewById(R.id.tv_sure);
		tv_cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordDialog.cancel();
			}
		});
		tv_sure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The input is trimmed and must equal the server's password exactly; an empty
				// input is always rejected even if it matches.
				String password = et_password.getText().toString().trim();
				if (!TextUtils.isEmpty(password) && password.equals(pcPassword)) {
					passwordDialog.cancel();
					if (goToAllSettingActivity) {
						Intent intent = new Intent(mContext, AllSettingActivity.class);
						startActivity(intent);
					}else {
						Intent intent = new Intent(mContext, LocalSettingActivity.class);
						startActivity(intent);
					}
				}else {
					CustomToast.showToast(mContext,"密码不正确");
					// On a wrong password the field is cleared and the error sound and toast are
					// given, while the dialog stays open for another try.
					et_password.setText("");
					speak(2);
				}
			}
		});
		builder.setView(v);
		passwordDialog = builder.create();
		passwordDialog.setCancelable(false);
		// Called from an asynchronous network callback, so the dialog is shown only if the
		// activity has not been destroyed meanwhile.
		if (!isDestroyed()) {
			passwordDialog.show();
		}
		
	}


	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getPassword() {
		HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
		basicMap.put("method", "wdgj.com.getsysconfig");
		basicMap.put("searchType", "0");
		RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
		RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				// mPD_dialog is a progress dialog that may be showing; it is closed first on every
				// response path.
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				// optInt gives 0 when "error_code" is absent, so a reply without it is handled as
				// success.
				int error_code = response.optInt("error_code");
				// An error code of -2 is handled by doing nothing: no screen opens and no message
				// is shown.
				if (error_code == -2) {
				} else if (error_code == 0) {
					String jsontry = response.optString("datalist");
					List<PreciseInfo> preciseInfos = JSONArray.parseArray(
							jsontry, PreciseInfo.class);
					if (preciseInfos != null && preciseInfos.size() > 0) {
						for (PreciseInfo preciseInfo : preciseInfos) {
							if (preciseInfo.getKey().equals("PDASysSetPWD")
									) {
								if (TextUtils.isEmpty(preciseInfo.getValue())) {
									if (goToAllSettingActivity) {
										Intent intent = new Intent(mContext, AllSettingActivity.class);
										startActivity(intent);
									}else {
										Intent intent = new Intent(mContext, LocalSettingActivity.class);
										startActivity(intent);
									}
									// Returns right after the first "PDASysSetPWD" entry so the
									// fallback below does not open a second screen.
									return;
								}else {
									showPasswordDialog(preciseInfo.getValue());
									return;
								}
							}
						}
					}
					// Reached when the list is empty, cannot be parsed to entries, or holds no
					// password entry, so no password is asked for.
					if (goToAllSettingActivity) {
						Intent intent = new Intent(mContext, AllSettingActivity.class);
						startActivity(intent);
					}else {
						Intent intent = new Intent(mContext, LocalSettingActivity.class);
						startActivity(intent);
					}
				} else {
					// Any other error code gives the error sound and shows the server's
					// "error_info" text.
					speak(2);
					String error_info = response.optString("error_info");
					CustomToast.showToast(mContext, error_info);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String res,
								  Throwable t) {
				super.onFailure(statusCode, headers, res, t);
				// Both failure overloads only close the progress dialog and play the error sound;
				// no settings screen is opened.
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				speak(2);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable error, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, error, errorResponse);
				if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
					mPD_dialog.cancel();
				}
				speak(2);
			}   
		});
	}

}

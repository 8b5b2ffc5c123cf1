/*
 * Lets the user enter a member name and code, exchanges them with the server for an access token,
 * and stores the result in preferences. The "type" extra picks the mode. With 0 the screen jumps
 * to TestDeviceActivity when a name is already saved, hides the back button, and opens
 * LoginActivity after a successful save; any other value returns RESULT_OK to the caller. onResume
 * reloads the saved name and code and, only when a marker file exists in the external download
 * folder, shows four server choices highlighted from the "address" preference. Saving posts to
 * whatever "address" holds, and on success logout wipes cached preferences and local tables before
 * the new token, name and code are written.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.bean.AllotGoods;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.InventoryGoods;
import com.df.cloud.bean.OrderInfo;
import com.df.cloud.bean.OrderInfoGoods;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.bean.SingleGoods;
import com.df.cloud.bean.SortingGoods;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.model.InstockGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DeviceUtil;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private EditText et_name, et_code;
    private TextView tv_check_imei;
    private Button btn_save;
    /**
     * Mode from the launching Intent's "type" extra, 0 when absent; read by onCreate, initTitle
     * and the save callback.
     */
    private int type;
    private Context mContext;
    /**
     * Progress dialog shown during the token request; each callback cancels it only if the
     * activity is not destroyed and the dialog is still showing.
     */
    private ProgressDialog dialog;
    private static final String SAMPLE_DIR_NAME = "baiduTTS";
    /**
     * Built lazily by initialEnv on first use and kept for later calls.
     */
    private String mSampleDirPath;
    private LinearLayout ll_url_setting;
    private TextView tv_dev_url, tv_collection_url, tv_sys_url, tv_official_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;
        if (getIntent() != null) {
            type = getIntent().getIntExtra("type", 0);
        }
        if (type == 0) {
            if (!TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "name", ""))) {
                // mContext was just set to this activity, so ctx is normally an Activity and the
                // NEW_TASK flag is added only for a non-Activity context, which startActivity
                // requires in that case.
                Context ctx = mContext == null ? getApplicationContext() : mContext;

                Intent intent = new Intent(ctx, TestDeviceActivity.class);
                if (!(ctx instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                ctx.startActivity(intent);
                // finish only schedules closing; onCreate keeps running and still builds the views
                // below.
                finish();

            }
        }
        initView();
        initTitle();
        // Directory creation runs on a worker thread so file I/O stays off the main thread;
        // shutdown lets the submitted task finish but accepts no more work.
        ExecutorService envExecutor = Executors.newFixedThreadPool(3);
        envExecutor.submit(new Runnable() {
            @Override
            public void run() {
                initialEnv();
            }
        });
        envExecutor.shutdown();
        // This field is not declared in this class and comes from the BaseActivity hierarchy; it
        // is cleared on each creation of this screen.
        isCanShowFloatBall=false;
    }

    /**
     * 在SD卡上创建示例目录
     */
    private void initialEnv() {
        // On API 24 and above the absolute path string is used, below that File.toString supplies
        // it; either way a slash is appended, then another slash and the directory name.
        if (mSampleDirPath == null) {
            String sdcardPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" : Environment.getExternalStorageDirectory() + "/";
            mSampleDirPath = sdcardPath + "/" + SAMPLE_DIR_NAME;
        }
        File file = new File(mSampleDirPath);
        // mkdirs also creates missing parents; its boolean result is ignored, so a failure passes
        // silently here.
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 将assets中的资源文件拷贝到SD卡中
     *
     * @param isCover 是否覆盖已存在的目标文件
     * @param source
     * @param dest
     */
    private void copyFromAssetsToSdcard(boolean isCover, String source, String dest) {
        File file = new File(dest);
        // Copies when overwriting is requested or the target is absent; an existing file is left
        // alone when isCover is false.
        if (isCover || (!isCover && !file.exists())) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = getResources().getAssets().open(source);
                fos = new FileOutputStream(dest);
                byte[] buffer = new byte[1024];
                int size = 0;
                // read returns -1 at end of stream, which ends the loop; a zero-length read writes
                // nothing and loops again.
                while ((size = is.read(buffer, 0, 1024)) >= 0) {
                    fos.write(buffer, 0, size);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each stream is closed in its own try so an error closing one does not skip the
                // other; errors are only printed.
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Running initData on each resume refreshes the fields and the server highlight after
        // returning from another screen.
        initData();
    }

    private void initData() {
        String code = PreferenceUtils.getPrefString(mContext, "code", "");
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        et_code.setText(code);
        et_name.setText(name);
        // Puts the cursor after the restored name.
        et_name.setSelection(et_name.length());

        String sdcardPath = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Environment.getExternalStorageDirectory().getAbsolutePath() + "/" : Environment.getExternalStorageDirectory() + "/";
        // This file's presence in the download folder is the only switch that shows the server
        // chooser.
        File appDir = new File(sdcardPath + "download", "PDAURL_BATE.txt");
        if (appDir.exists()) {
            ll_url_setting.setVisibility(View.VISIBLE);
            // All four entries start in the main text colour, then exactly one turns blue: the
            // entry whose address matches, or the official entry for any unmatched value,
            // including the default.
            String url = PreferenceUtils.getPrefString(mContext, "address", "https://api.erp-cloud.example/cloud/pda");
            tv_dev_url.setTextColor(getResources().getColor(R.color.text_main_color));
            tv_collection_url.setTextColor(getResources().getColor(R.color.text_main_color));
            tv_sys_url.setTextColor(getResources().getColor(R.color.text_main_color));
            tv_official_url.setTextColor(getResources().getColor(R.color.text_main_color));
            if (url.equals("http://203.0.113.10:8080/cloud/pda")) {
                tv_dev_url.setTextColor(getResources().getColor(R.color.blue));
            } else if (url.equals("http://203.0.113.11:7002/cloud/pda")) {
                tv_collection_url.setTextColor(getResources().getColor(R.color.blue));
            } else if (url.equals("http://203.0.113.12:8080/cloud/pda")) {//系统测试环境
                tv_sys_url.setTextColor(getResources().getColor(R.color.blue));
            } else {//正式环境
                tv_official_url.setTextColor(getResources().getColor(R.color.blue));
            }
        } else {
            // Without the marker file the address is reset to the default on each resume, so an
            // earlier chosen test server does not persist.
            PreferenceUtils.setPrefString(mContext, "address", "https://api.erp-cloud.example/cloud/pda");
            ll_url_setting.setVisibility(View.GONE);
        }
    }

    private void initView() {
        et_code = (EditText) findViewById(R.id.et_code);
        et_name = (EditText) findViewById(R.id.et_name);
        btn_save = (Button) findViewById(R.id.btn_save);
        tv_check_imei = (TextView) findViewById(R.id.tv_check_imei);
        tv_dev_url = (TextView) findViewById(R.id.tv_dev_url);
        tv_collection_url = (TextView) findViewById(R.id.tv_collection_url);
        tv_sys_url = (TextView) findViewById(R.id.tv_sys_url);
        tv_official_url = (TextView) findViewById(R.id.tv_official_url);
        ll_url_setting = (LinearLayout) findViewById(R.id.ll_url_setting);

        tv_dev_url.setOnClickListener(this);
        tv_collection_url.setOnClickListener(this);
        tv_sys_url.setOnClickListener(this);
        tv_official_url.setOnClickListener(this);

        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = et_name.getText().toString().trim();
                String code = et_code.getText().toString().trim();
                // Input is trimmed first, so whitespace-only entries count as empty and stop the
                // save with a toast.
                if (TextUtils.isEmpty(name)) {
                    CustomToast.showToast(mContext, "请输入管家会员名");
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    CustomToast.showToast(mContext, "请输入会员验证码");
                    return;
                }
                // When Util.getNeedToken returns false, the device is flagged active before the
                // request is sent, whether or not the request then succeeds.
                if (!Util.getNeedToken()) {
                    PreferenceUtils.setPrefBoolean(mContext, "active", true);
                }
                getAcctocken(name, code);
            }
        });
        tv_check_imei.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNoticeDialog();
            }
        });
    }

    private void showNoticeDialog() {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        // The dialog only displays the serial from DeviceUtil; nothing is stored.
        builder.setMessage(DeviceUtil.getSerialNo());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        // 显示对话框
        builder.create().show();
    }

    /**
     * 清空用户信息缓存
     */
    private void logout(Context mContext) {
        // Five values are read before the wipe and written back after it, so clearing keeps the
        // server address, login name, remember flag, active flag and member name and drops every
        // other preference.
        String address = PreferenceUtils.getPrefString(mContext, "address", "");
        String loginname = PreferenceUtils.getPrefString(mContext, "loginname", "");
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        boolean isrememberpass = PreferenceUtils.getPrefBoolean(mContext, "isremembername", false);
        boolean newuser = PreferenceUtils.getPrefBoolean(mContext, "active", false);
        // The clear goes through the application-wide context from MyApplication, while the
        // restores use the passed context.
        Context context = MyApplication.context;
        PreferenceUtils.clear(context);
        PreferenceUtils.setPrefString(mContext, "address", address);
        PreferenceUtils.setPrefString(mContext, "loginname", loginname);
        PreferenceUtils.setPrefBoolean(mContext, "isremembername", isrememberpass);
        PreferenceUtils.setPrefBoolean(mContext, "active", newuser);
        PreferenceUtils.setPrefString(mContext, "name", name);
        // Every row of these LitePal models is deleted, so locally cached records of the previous
        // account do not carry over.
        DataSupport.deleteAll(OrderInfo.class);
        DataSupport.deleteAll(OrderInfoGoods.class);
        DataSupport.deleteAll(PickingGoods.class);
        DataSupport.deleteAll(SortingGoods.class);
        DataSupport.deleteAll(SingleGoods.class);
        DataSupport.deleteAll(TradeGoods.class);
        DataSupport.deleteAll(InventoryGoods.class);
        DataSupport.deleteAll(GoodsWarehouse.class);
        DataSupport.deleteAll(InstockGoods.class);
        DataSupport.deleteAll(AllotGoods.class);
        DataSupport.deleteAll(BatchinfoBean.class);
    }

    /**
     * isDestroyed, used in the callbacks, exists only from API 17, the level this annotation
     * declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getAcctocken(final String name, final String code) {
        dialog = DialogUtil.showProgressDialog(mContext, "保存中...", true);
        HashMap<String, String> httpparentmap = HttpUtil.getBasicMap(mContext);
        httpparentmap.put("method", "wdgj.pda.tocken.query");
        httpparentmap.put("username", name);
        httpparentmap.put("allowcode", code);
        httpparentmap.put("platformtype", "yunpda");
        RequestParams params = HttpUtil.getMapToRequestParams(httpparentmap);
        // The request goes to the "address" preference as stored at call time, which the server
        // chooser may have changed without saving.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                Logger.json(response.toString());
                // optInt yields 0 when error_code is missing, so a response without that field
                // takes the success branch.
                int error_code = response.optInt("error_code");
                if (error_code == 0) {
                    // On success the token comes back in the error_info field.
                    String acctocken = response.optString("error_info");
                    // logout must run before the new values are written; otherwise its clear would
                    // erase the fresh token and code.
                    logout(mContext);
                    PreferenceUtils.setPrefString(mContext, "acctocken", acctocken);
                    PreferenceUtils.setPrefString(mContext, "name", name);
                    PreferenceUtils.setPrefString(mContext, "code", code);
                    CustomToast.showToast(mContext, "保存成功!");
                    // In first-run mode the login screen opens next; in either mode the result is
                    // RESULT_OK and this screen closes.
                    if (type == 0) {
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                    }
                    setResult(RESULT_OK);
                    SettingActivity.this.finish();
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    // speak is called with 2 on each failure path, whether the server reports an
                    // error or the network fails.
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                CustomToast.showToast(mContext, "设备激活失败,请检查网络");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && null != dialog && dialog.isShowing()) {
                    dialog.cancel();
                }
                speak(2);
                CustomToast.showToast(mContext, "设备激活失败,请检查网络");
            }
        });
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("会员设置");
        top_btn_right.setVisibility(View.GONE);
        // In first-run mode the left title button is hidden; otherwise it finishes without setting
        // a result, unlike a successful save.
        if (type == 0) {
            top_btn_left.setVisibility(View.GONE);
        } else {
            top_btn_left.setVisibility(View.VISIBLE);
        }
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Each server entry stores its address at once, without pressing save, and recolours all
        // four entries so only the clicked one is blue, matching the rule initData applies on
        // resume.
        switch (view.getId()) {
            case R.id.tv_dev_url:
                PreferenceUtils.setPrefString(mContext, "address", "http://203.0.113.10:8080/cloud/pda");
                tv_dev_url.setTextColor(getResources().getColor(R.color.blue));
                tv_collection_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_sys_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_official_url.setTextColor(getResources().getColor(R.color.text_main_color));
                break;

            case R.id.tv_collection_url:
                PreferenceUtils.setPrefString(mContext, "address", "http://203.0.113.11:7002/cloud/pda");
                tv_dev_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_collection_url.setTextColor(getResources().getColor(R.color.blue));
                tv_sys_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_official_url.setTextColor(getResources().getColor(R.color.text_main_color));
                break;

            case R.id.tv_sys_url://系统测试环境
                PreferenceUtils.setPrefString(mContext, "address", "http://203.0.113.12:8080/cloud/pda");
                tv_dev_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_collection_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_sys_url.setTextColor(getResources().getColor(R.color.blue));
                tv_official_url.setTextColor(getResources().getColor(R.color.text_main_color));
                break;

            case R.id.tv_official_url://正式环境
                PreferenceUtils.setPrefString(mContext, "address", "https://api.erp-cloud.example/cloud/pda");
                tv_dev_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_collection_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_sys_url.setTextColor(getResources().getColor(R.color.text_main_color));
                tv_official_url.setTextColor(getResources().getColor(R.color.blue));
                break;
        }
    }
}

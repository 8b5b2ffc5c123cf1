/*
 * Android screen that shows the installed app version, a tappable phone number and a download link
 * for the latest package. onCreate inflates the layout, then setUpView fills the top bar and
 * version label and routes all clicks to onClick. onClick picks an action by view id: back closes
 * the screen, the phone row places a call, and download runs getUrl. getUrl posts a version query
 * to the stored server address and passes the returned link to UpdateManager. The progress dialog
 * is kept in the inherited mPD_dialog field so each response callback can close it.
 */
package com.df.cloud;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.UpdateManager;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.json.JSONObject;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout ll_us_phone;
    private TextView moblie_text;
    private TextView tv_version;
    private View top_panel;
    private TextView top_btn_left;
    private TextView top_btn_right;
    private TextView top_title;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        setUpView();
    }

    private void setUpView() {
        tv_version = findViewById(R.id.tv_version);

        top_panel = findViewById(R.id.home_top_about);
        top_btn_left = top_panel.findViewById(R.id.top_btn_left);
        top_btn_right = top_panel.findViewById(R.id.top_btn_right);
        top_title = top_panel.findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.GONE);
        top_title.setText("关于我们");
        // Only the left button gets a listener; onClick finishes the activity for it.
        top_btn_left.setOnClickListener(this);

        ll_us_phone = findViewById(R.id.ll_us_phone);
        moblie_text = findViewById(R.id.mobile_text);

        // If the package lookup fails, the label keeps its layout text and the exception is only
        // printed. Otherwise it reads "V" plus versionName plus a fixed build suffix, e.g.
        // versionName "1.2" gives "V1.2 (build ...)".
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_CONFIGURATIONS).versionName;
            tv_version.setText("V" + version + " (build 201702211730)");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ll_us_phone.setOnClickListener(this);
        findViewById(R.id.tv_download).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_btn_left:
                finish();
                break;
            case R.id.ll_us_phone:
                // An empty number shows a toast and returns, so a bare "tel:" URI is never
                // launched.
                if ("".equals(moblie_text.getText().toString())) {
                    CustomToast.showToast(AboutUsActivity.this, "号码为空！");
                    return;
                }
                Intent intent = new Intent();
                // ACTION_CALL dials straight away rather than opening the dialer, which Android
                // allows only with the CALL_PHONE permission.
                intent.setAction(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + moblie_text.getText().toString()));
                startActivity(intent);
                break;
            case R.id.tv_download:
                getUrl();
                break;
        }
    }

    /**
     * isDestroyed, used in the callbacks below, exists only from API 17, which this annotation
     * declares.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)

    private void getUrl() {

        // Stored in the shared field so the asynchronous callbacks can cancel the same dialog.
        mPD_dialog = DialogUtil.showProgressDialog(mActivity, "获取下载地址中...", false);

        HashMap<String, String> signMap = HttpUtil.getBasicMap(mActivity);
        signMap.put("method", "wdgj.pda.version.get");
        // Edition is taken out of the basic parameter map, so it is not sent with this request.
        signMap.remove("Edition");
        RequestParams requestParams = HttpUtil.getMapToRequestParams(signMap);


        RestClient.post(PreferenceUtils.getPrefString(mActivity, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // The dialog is only cancelled while the activity is still alive and the dialog is
                // showing.
                if (!AboutUsActivity.this.isDestroyed() && (mPD_dialog != null && mPD_dialog.isShowing())) {
                    mPD_dialog.cancel();
                }

                // On success, error_info carries the download address of the apk
                int code = response.optInt("error_code");
                // optInt yields 0 when error_code is absent, so such a response takes the success
                // branch. With code 0, a non-empty error_info starts the download. An empty one is
                // shown as an empty toast. Any other code shows the server's message.
                if (code == 0) {
                    String error_info = response.optString("error_info");
                    if (!TextUtils.isEmpty(error_info)) {
                        UpdateManager update = new UpdateManager(AboutUsActivity.this, false);
                        update.downApk(error_info);
                    } else {
                        error_info = response.optString("error_info");
                        CustomToast.showToast(AboutUsActivity.this, error_info);
                    }
                } else {
                    CustomToast.showToast(AboutUsActivity.this, response.optString("error_info"));
                }

            }


            // Called when the error body parses as JSON. It only closes the dialog, with no
            // message to the user.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!AboutUsActivity.this.isDestroyed() && (mPD_dialog != null && mPD_dialog.isShowing())) {
                    mPD_dialog.cancel();
                }
            }

            // Covers error bodies that are not JSON, with the same dialog-only handling.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!AboutUsActivity.this.isDestroyed() && (mPD_dialog != null && mPD_dialog.isShowing())) {
                    mPD_dialog.cancel();
                }
            }
        });
    }
}

/*
 * Lets a signed-in user change the account password: the save button runs a chain of local checks
 * on the three input fields, and only when all of them pass does modify() send the request. Both
 * the current and the new password leave the device as an upper-cased SHA-256 of their MD5 digest.
 * They are posted with the shared basic parameters to the server address kept in preferences. The
 * JSON reply decides the outcome: code 0 logs the user out, -2 goes to the logout helper together
 * with mHandler, and any other code shows the server's message. The progress dialog opened by
 * modify() is shared by all the callbacks, and each one cancels it only if it is still showing.
 */
package com.df.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.MD5;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.SHA256;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *  密码修改界面
 */

public class ModifyPwdActivity extends BaseActivity implements View.OnClickListener{
    private Context mContext;
    //当前密码
    private EditText et_currentPwd;
    /**
     * New password; its text is read untrimmed for the checks in onClick and trimmed when it is
     * hashed in modify().
     */
    private EditText et_Pwd;
    private EditText et_ConfirmPwd;

    /**
     * Bound to the btn_save view, whose id is the only case onClick handles.
     */
    private Button btn_ok;

    //进度条
    private ProgressDialog mPD_dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView and initTitle run, because both look up their
        // views in it with findViewById.
        setContentView(R.layout.activity_modify_pwd);
        mContext = ModifyPwdActivity.this;

        initView();
        initTitle();
        //此界面关闭悬浮球的功能
        super.isCanShowFloatBall = false;
    }


    private void initView() {
        et_currentPwd = (EditText) findViewById(R.id.et_currentPwd);
        et_Pwd = (EditText) findViewById(R.id.et_Pwd);
        et_ConfirmPwd = (EditText) findViewById(R.id.et_ConfirmPwd);
        btn_ok = (Button) findViewById(R.id.btn_save);
        btn_ok.setOnClickListener(this);
    }

    private void initTitle() {

        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_right = (TextView) findViewById(R.id.top_btn_right);
        TextView tv_title = (TextView) findViewById(R.id.top_title);

        tv_right.setVisibility(View.GONE);
        tv_title.setText("修改密码");
        tv_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_save://确定按钮
                // The typed current password must not be empty; the request sends its digest.
                if (TextUtils.isEmpty(et_currentPwd.getText().toString())) {
                    CustomToast.showToast(mContext, "请输入当前密码！");
                    return;
                }
                // The checks run in a fixed order and return at the first failure, so each tap
                // shows at most one toast.
                String Pwd = et_Pwd.getText().toString();
                if (TextUtils.isEmpty(Pwd)) {
                    CustomToast.showToast(mContext, "请输入新密码");
                    return;
                }
                // Length is measured after trimming and accepted from 8 to 16 inclusive: for
                // example "  abcd1234  " trims to 8 characters and passes, while a 17-character
                // entry is rejected.
                if (Pwd.trim().length() < 8 || Pwd.trim().length() > 16) {
                    CustomToast.showToast(mContext, "密码长度必须大于8小于16个字符");
                    return;
                }
                if (TextUtils.isEmpty(et_ConfirmPwd.getText().toString())) {
                    CustomToast.showToast(mContext, "请输入确认密码");
                    return;
                }
                // The confirmation must equal the untrimmed new password exactly, including any
                // surrounding spaces.
                if (!et_ConfirmPwd.getText().toString().equals(Pwd)) {
                    CustomToast.showToast(mContext, "新密码和确认密码不一致！");
                    return;
                }

                // Character composition is judged by SHA256.validatePassword, and modify() is
                // reached only when it returns true.
                if(!SHA256.validatePassword(Pwd)){
                    CustomToast.showToast(mContext, "密码至少包含数字和字母或者特殊符号2种！");
                    return;
                }
                //修改密码
                modify();

            default:
                break;
        }
    }

    private void modify(){
        //弹出等待对话框
        mPD_dialog = DialogUtil.showProgressDialog(mContext,R.string.dialog_handle,false);

        //组装请求参数
        HashMap<String,String> map = HttpUtil.getBasicMap(mContext);
        map.put("method","wdgj.pda.password.update");

        //原密码 = SHA256(MD5(明文))，与登录时相同
        String currentPwd = SHA256.encrypt(MD5.getMD5(et_currentPwd.getText().toString())).toUpperCase();
        map.put("password", currentPwd);

        //新密码 = SHA256(MD5(明文))
        String newPassword = et_Pwd.getText().toString().trim();
        String SHAPassword = SHA256.encrypt(MD5.getMD5(newPassword)).toUpperCase();
        map.put("newpassword", SHAPassword);
        RequestParams params = HttpUtil.getMapToRequestParams(map);
        // The target URL is the "address" preference, and the call falls back to an empty string
        // when none is stored.
        RestClient.post(
                PreferenceUtils.getPrefString(mContext,"address",""),
                params,
                new JsonHttpResponseHandler(){
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject object) {
                        super.onSuccess(statusCode, headers, object);
                        Logger.json(object.toString());

                        // optInt returns 0 when error_code is absent or not numeric, so such a
                        // reply takes the success branch.
                        int errCode = object.optInt("error_code");
                        // On -2 the dialog is handed to LoginOutUtil together with mHandler and
                        // the code 100, which is the message value that makes mHandler call
                        // modify() again.
                        if(errCode == -2){
                            //退出登录操作
                            LoginOutUtil.logout(mContext,mHandler,100,mPD_dialog);
                        }else if(errCode == 0){//error_code = 0为修改成功
                            if(null!=mPD_dialog&&mPD_dialog.isShowing()){
                                mPD_dialog.cancel();
                            }
                            //退出登录
                            CustomToast.showToast(mContext,"密码修改成功");
                            // Unlike the -2 path, this call gets only the context, because the
                            // dialog was already cancelled just above.
                            LoginOutUtil.logout(mContext);

                        }else{
                            if(null!=mPD_dialog&&mPD_dialog.isShowing()){
                                mPD_dialog.cancel();
                            }
                            //请求失败
                            String info = object.optString("error_info");
                            CustomToast.showToast(mContext,info);
                        }
                    }

                    // Runs when the reply body is not JSON; like the JSON failure callback below,
                    // it closes the dialog and shows the same retry message.
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        super.onFailure(statusCode, headers, responseString, throwable);

                        if(null!=mPD_dialog&&mPD_dialog.isShowing()){
                            mPD_dialog.cancel();
                        }
                        CustomToast.showToast(mContext,"密码修改失败，请重试");
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if(null!=mPD_dialog&&mPD_dialog.isShowing()){
                            mPD_dialog.cancel();
                        }
                        CustomToast.showToast(mContext,"密码修改失败，请重试");
                    }
                }
        );


    }




    /**
     * Bound to the main looper, so modify() and the dialog it opens run on the UI thread; any
     * message other than 100 is ignored.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what == 100){
                modify();
            }
        }
    };




}

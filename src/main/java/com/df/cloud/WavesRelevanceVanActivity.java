/*
 * Binds pick carts to the records of one wave by scanning barcodes. onCreate reads the wave id
 * from the intent, and getOrderDetail fills the adapter with that wave's records. Each scan, from
 * the scan field or the camera icon, goes through verify, which posts a binding request for the
 * adapter's focused record with the scanned code. A successful bind marks that record bound and
 * moves focus; once no unbound records remain, the wave id goes to CheckGoodToWavesActivity and
 * this screen closes. A conflict reply offers a forced bind that resends with trade status 1, and
 * a logged-out reply hands mHandler to LoginOutUtil with code 100, the message that reloads the
 * list.
 */
package com.df.cloud;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.df.cloud.adapter.WavesRelevanceVanAdapter;
import com.df.cloud.bean.WavesRelevanceBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class WavesRelevanceVanActivity extends BaseActivity {

    private ImageView iv_camera;
    private ListView lv_goods;

    private Activity mContext;
    /**
     * Shared by both requests; each call replaces it with a fresh dialog, and the callbacks cancel
     * whichever dialog is current.
     */
    private ProgressDialog mPD_dialog;
    private ScanEditText et_barcode;
    /**
     * Wave id from the "waveLogo" extra; it is sent as ID when querying and passed on as WaveId
     * once every record is bound.
     */
    private String id;
    /**
     * Sound for a successful bind, set by each scan before verify runs and read only in verify's
     * success branch.
     */
    private int sound_type;
    /**
     * Code being verified; clear() empties it right after each request is built, so later reads
     * see "" unless the conflict branch restores it.
     */
    private String mBarCode;
    private WavesRelevanceVanAdapter adapter;
    /**
     * Starts empty so the first scan always counts as a new code with sound 0.
     */
    private String mLastBarCode = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waves_van);
        mContext = this;

        id = getIntent().getStringExtra("waveLogo");

        initView();
        initTitle();
        // Runs after initView because the response handler writes into the adapter created there.
        getOrderDetail();
    }

    /**
     * 功能描述：获取波次相关的集包业务
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void getOrderDetail() {
        mPD_dialog = DialogUtil.showProgressDialog(mContext, "数据获取中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.clientwave.query");
        map.put("ID", id);
        map.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // isDestroyed needs API 17, hence the TargetApi annotation; the check keeps a late
                // response from touching the dialog of a closed screen.
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    // Passes mHandler with code 100, the code mHandler answers by calling
                    // getOrderDetail again.
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    List<WavesRelevanceBean> beans = JSON.parseArray(response.optString("wellenlist"), WavesRelevanceBean.class);
                    // Clearing first makes a reload replace the list rather than append to it.
                    adapter.getList().clear();
                    adapter.addAll(beans);
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Network failures only dismiss the progress dialog; no message or sound is given
                // and the list stays as it was.
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
            }
        });
    }

    private void initView() {
        et_barcode = (ScanEditText) findViewById(R.id.et_barcode);
        iv_camera = (ImageView) findViewById(R.id.iv_camera);
        lv_goods = (ListView) findViewById(R.id.lv_goods);

        adapter = new WavesRelevanceVanAdapter(mContext, new ArrayList<WavesRelevanceBean>());
        lv_goods.setAdapter(adapter);

        iv_camera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera icon verifies whatever text is in the field, the same way a hardware
                // scan does.
                mBarCode = et_barcode.getText().toString();
                // Sound 0 plays for the first code or one matching the previous code, and 1 for
                // any other. For example, scanning "A", "A", "B", "B" gives 0, 0, 1, then 0.
                if(TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarCode;
                    sound_type =0;
                }else {
                    if(mLastBarCode.equals(mBarCode)){
                        sound_type =0;
                    }else {
                        sound_type =1;
                        mLastBarCode = mBarCode;
                    }
                }


                // verify copies mBarCode into the request before clear() empties it, so clearing
                // here does not change what is sent.
                verify("");
                clear();
            }
        });
        et_barcode.setOnScanListener(new ScanEditText.OnScanListener() {
            @Override
            public boolean onScan() {
                mBarCode = et_barcode.getText().toString();
                if(TextUtils.isEmpty(mLastBarCode)){
                    mLastBarCode = mBarCode;
                    sound_type =0;
                }else {
                    if(mLastBarCode.equals(mBarCode)){
                        sound_type =0;
                    }else {
                        sound_type =1;
                        mLastBarCode = mBarCode;
                    }
                }
                // Same sound choice and verify-then-clear order as the camera button.
                verify("");
                clear();
                return false;
            }
        });

    }


    private void bindSuccess() {
        Util.hideInput(mContext, et_barcode);

        // Marks the focused record bound before changeFocuse, because getFocuseBean must still
        // return the record the request named when it is updated.
        adapter.getFocuseBean().setBindstatus("1");
        adapter.notifyDataSetChanged();
        adapter.changeFocuse();

        // When the unbound count reaches zero, for example after the last of three records binds,
        // the wave id is forwarded and this screen finishes so back does not return here.
        if (adapter.getUnBindCount()<=0) {
            //跳转到装车
            Intent intent = new Intent(this, CheckGoodToWavesActivity.class);
            intent.putExtra("WaveId", id);
            startActivity(intent);
            finish();
        }
    }


    /**
     * 功能描述：验证箱号是否可用&&是否已经绑定
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void verify(String trade_status) {
        // With no records there is no focused record to bind, so no request is sent and no sound
        // plays; the caller still clears the field.
        if (adapter.getCount() == 0) {
            return;
        }

        mPD_dialog = DialogUtil.showProgressDialog(mContext, "绑定中...", true);
        HashMap<String, String> map = HttpUtil.getBasicMap(mContext);
        map.put("method", "wdgj.com.wellencode.binding");
        map.put("id", adapter.getFocuseBean().getWellenid());
        // Empty for a normal scan and "1" when the user confirms a forced bind from the conflict
        // dialog.
        map.put("trade_status", trade_status);
        map.put("BarCode", mBarCode);
        // Kept because the caller's clear() empties mBarCode at once; restoring it lets the forced
        // retry resend the same code. For example, scanning "C1" gets code 1, the user confirms,
        // and verify("1") sends "C1" again.
        final String barCode = mBarCode;
        map.put("SearchType", "1");
        map.put("operater", PreferenceUtils.getPrefString(mContext, "loginname", ""));


        RequestParams params = HttpUtil.getMapToRequestParams(map);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }

                int error_code = response.optInt("error_code");
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 100, mPD_dialog);
                } else if (error_code == 0) {
                    CustomToast.showToast(mContext, "绑定成功");
                    // bindSuccess may start the next screen and finish this one; the sound below
                    // still plays afterwards.
                    bindSuccess();
                    // The success sound depends on the previous-code match. Every failure plays 2.
                    speak(sound_type);
                } else if (error_code == 1) {
                    mBarCode = barCode;
                    // No sound here; the outcome of the forced retry decides which sound plays.
                    showNoticeDialog();
                } else {
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                    speak(2);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                // A transport failure plays the same failure sound as a rejected bind.
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (!isDestroyed() && mPD_dialog != null && mPD_dialog.isShowing()) {
                    mPD_dialog.cancel();
                }
                speak(2);
            }


        });

    }

    private void showNoticeDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该拣货车已经关联其他波次,是否强制绑定");
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Resends the restored mBarCode for the record that is focused at that moment.
                verify("1");
            }
        });
        builder.setNegativeButton(R.string.soft_update_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling leaves mBarCode holding the restored code until the next scan
                // overwrites it.
                dialog.dismiss();
            }
        });

        builder.create().show();
    }

    private void clear() {
        mBarCode = "";
        et_barcode.setText("");
        // Focus returns to the scan field so the next scan lands there.
        et_barcode.requestFocus();
    }

    @SuppressLint("HandlerLeak")
    private Handler mHandler=new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(100==msg.what){
                getOrderDetail();
            }
        }
    };



    private void initTitle() {
        TextView tv_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);

        tv_title.setText("批量关联拣货车");

        tv_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A synthetic back key with repeat count 0 goes through onKeyDown, so the title
                // button closes the screen the same way the back key does.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press finishes the screen; repeats from a held key
        // fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            WavesRelevanceVanActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

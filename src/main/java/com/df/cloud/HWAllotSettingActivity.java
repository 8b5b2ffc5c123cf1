/*
 * Edits the settings for fast down-shelf allotment: an on/off switch, a fixed target position and
 * a source position, all kept in preferences. Both positions go through one shared input dialog,
 * by scan or by typing and confirming. Each entered name is checked with a position list request
 * against the current warehouse. It is stored and shown only when the reply's error_code is 0.
 * Leaving the screen is refused while the switch is on and no target is stored; otherwise the
 * screen finishes with RESULT_OK.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.CustomToast;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;
import com.df.cloud.view.ScanEditText;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class HWAllotSettingActivity extends BaseActivity implements View.OnClickListener, ScanEditText.OnScanListener {

    private Context mContext;
    private ImageView iv_guide;
    private TextView tv_guide;
    private LinearLayout ll_guide;
    private LinearLayout ll_fixed_target_hw;
    private TextView tv_fixed_target_hw;
    private LinearLayout ll_fixed_source_position;
    private TextView tv_source_hw;
    private Dialog thisDialog;
    private ScanEditText et_hw_barcode;
    private TextView tv_clear_source_hw;
    /**
     * Cached copy of the "fast_down_shelf" preference; the toggle handler reads the preference
     * again instead of trusting this value.
     */
    private boolean fast_down_shelf;
    /**
     * Read when a validation reply arrives, not when the request is sent, to choose which
     * preference and view receive the position.
     */
    private boolean settingTargetPosition;  //默认是修改起始货位

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_position_allot_setting);

        mContext = this;

        initView();

        initTitle();

    }

    private void initView() {
        ll_guide = (LinearLayout) findViewById(R.id.ll_guide);
        iv_guide = (ImageView) findViewById(R.id.iv_guide);
        tv_guide = (TextView) findViewById(R.id.tv_guide);
        ll_fixed_target_hw = (LinearLayout) findViewById(R.id.ll_fixed_target_hw);
        tv_fixed_target_hw = (TextView) findViewById(R.id.tv_fixed_target_hw);
        ll_fixed_source_position = (LinearLayout) findViewById(R.id.ll_fixed_source_position);
        tv_source_hw = (TextView) findViewById(R.id.tv_source_hw);
        tv_clear_source_hw = (TextView) findViewById(R.id.tv_clear_source_hw);

        // At start, the switch icon and whether the target row accepts clicks both follow the
        // stored flag, which defaults to off.
        fast_down_shelf = PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false);
        if (fast_down_shelf) {
            iv_guide.setImageResource(R.drawable.icon_open);
            ll_fixed_target_hw.setClickable(true);
        } else {
            iv_guide.setImageResource(R.drawable.icon_close);
            ll_fixed_target_hw.setClickable(false);
        }
        ll_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click flips the stored flag and writes it back, e.g. stored true gives the
                // close icon, false saved, and a white, non-clickable target row.
                fast_down_shelf = PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false);
                if (fast_down_shelf) {
                    iv_guide.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "fast_down_shelf", false);

                    ll_fixed_target_hw.setClickable(false);
                    tv_fixed_target_hw.setTextColor(getResources().getColor(R.color.white));
                } else {
                    iv_guide.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "fast_down_shelf", true);

                    ll_fixed_target_hw.setClickable(true);
                    tv_fixed_target_hw.setTextColor(getResources().getColor(R.color.text_main_color));
                }
            }
        });

        ll_fixed_target_hw.setOnClickListener(this);
        // setOnClickListener on the line above makes the row clickable again, so the stored flag
        // has to be applied once more to keep the target row disabled while the switch is off.
        ll_fixed_target_hw.setClickable(fast_down_shelf);
        tv_fixed_target_hw.setText(PreferenceUtils.getPrefString(mContext, "fast_down_fixed_hw", ""));

        ll_fixed_source_position.setOnClickListener(this);
        tv_source_hw.setText(PreferenceUtils.getPrefString(mContext, "fast_down_source_hw", ""));
        // The clear button is only made visible when a source position is already stored;
        // otherwise it keeps its layout visibility.
        if (!TextUtils.isEmpty(tv_source_hw.getText().toString())) {
            tv_clear_source_hw.setVisibility(View.VISIBLE);
        }
        tv_clear_source_hw.setOnClickListener(this);

    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("调拨设置");

        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a synthetic back key with repeat count 0, so the title button passes
                // through the same target check as the hardware key.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press of back is handled, so a held key does not repeat the toast or the
        // finish; the event is consumed in both branches.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            // For example, switch on with target "" shows a toast and stays; with the switch off
            // the screen closes even when no target is stored.
            if (PreferenceUtils.getPrefBoolean(mContext, "fast_down_shelf", false) && TextUtils.isEmpty(PreferenceUtils.getPrefString(mContext, "fast_down_fixed_hw", ""))) {
                CustomToast.showToast(mContext, "请先输入目的货位");
            } else {
                setResult(RESULT_OK);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_fixed_target_hw:
                // The input dialog is shared by both positions, so this flag must be set before
                // every show; it decides which preference the validated position is written to.
                settingTargetPosition = true;
                showInputPosition();
                break;
            case R.id.ll_fixed_source_position:
                settingTargetPosition = false;
                showInputPosition();
                break;
            case R.id.tv_clear_source_hw:
                // Only the source position can be cleared here; it is stored as an empty string
                // and its clear button is hidden again.
                PreferenceUtils.setPrefString(mContext, "fast_down_source_hw", "");
                tv_source_hw.setText("");
                tv_clear_source_hw.setVisibility(View.GONE);
                CustomToast.showToast(mContext, "清除成功！");
                break;
            // These two ids belong to the dialog's view, whose buttons are wired to this listener
            // in showInputPosition.
            case R.id.tv_cancle:
                thisDialog.cancel();
                break;
            case R.id.tv_sure:
                String positionName = et_hw_barcode.getText().toString();
                // An empty field shows a prompt and leaves the dialog open with nothing sent.
                if (TextUtils.isEmpty(positionName)) {
                    CustomToast.showToast(mContext, "请扫描或者输入货位号");
                    return;
                }
                // The field is cleared right after the request is sent. The position is captured in
                // the request, so the response still stores the value that was checked.
                getGoodsPosition(positionName);
                et_hw_barcode.setText("");
                break;
        }
    }

    private void showInputPosition() {
        // The dialog and its scan field are built on the first call only and reused after that, so
        // et_hw_barcode is only set once a position row has been tapped.
        if (thisDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_update_position, null);
            et_hw_barcode = (ScanEditText) view.findViewById(R.id.et_barcode);
            view.findViewById(R.id.tv_cancle).setOnClickListener(this);
            view.findViewById(R.id.tv_sure).setOnClickListener(this);
            et_hw_barcode.setOnScanListener(this);
            builder.setView(view);
            thisDialog = builder.create();
        }
        thisDialog.show();
    }

    @Override
    public boolean onScan() {
        // Same path as the confirm button, except that an empty scan is ignored without a prompt.
        String positionName = et_hw_barcode.getText().toString();
        if (!TextUtils.isEmpty(positionName)) {
            getGoodsPosition(positionName);
            et_hw_barcode.setText("");
        }
        return false;
    }


    /**
     * 进行网络请求
     */
    private void getGoodsPosition(final String positionName) {

        // The request is the shared basic map plus the list method, the position name and the
        // stored warehouse id (0 if none). It is posted to the address kept in preferences.
        HashMap<String, String> basicMap = HttpUtil.getBasicMap(mContext);
        basicMap.put("method", "wdgj.pda.position.list");
        basicMap.put("PostionName", positionName);
        basicMap.put("WareHouse_ID", PreferenceUtils.getPrefInt(mContext, "warehouseid", 0) + "");

        RequestParams params = HttpUtil.getMapToRequestParams(basicMap);
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());

                // The keyboard is hidden for every parsed reply, whether the position is accepted
                // or not.
                Util.hideInput(mContext, et_hw_barcode);

                // optInt gives 0 when error_code is absent, so a reply without that key is also
                // treated as an accepted position.
                if (response.optInt("error_code") == 0) {
                    speak(0);
                    if (settingTargetPosition) {
                        tv_fixed_target_hw.setText(positionName);
                        PreferenceUtils.setPrefString(mContext, "fast_down_fixed_hw", positionName);
                    } else {
                        tv_source_hw.setText(positionName);
                        PreferenceUtils.setPrefString(mContext, "fast_down_source_hw", positionName);
                        tv_clear_source_hw.setVisibility(View.VISIBLE);
                    }
                    // The dialog is only closed on acceptance; after a rejection it stays open
                    // with an empty field, so the user can try again.
                    thisDialog.cancel();
                } else {
                    speak(2);
                    // The server's error_info text is shown as is; an absent key gives an empty
                    // toast.
                    String errorInfo = response.optString("error_info");
                    CustomToast.showToast(mContext, errorInfo);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                // Transport or parse failures only play the error sound, with no toast, and the
                // dialog stays open.
                speak(2);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Same reaction when the failure carries a JSON body; errorResponse is not read.
                speak(2);
            }
        });
    }


}

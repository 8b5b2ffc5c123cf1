/*
 * A settings screen where each toggle row flips a boolean preference through PreferenceUtils and
 * swaps its row icon between icon_open and icon_close, while an edit box holds the car column
 * count. The back path, whether from the hardware key or from the title's left button, stores that
 * count and closes the screen. The confirm button runs saveSetting, which gathers many preference
 * values into a list of SettingInfo pairs and posts them as JSON to the address stored in the
 * "address" preference. If the server answers error_code -2, LoginOutUtil.logout is given
 * mHandler, and its message 99 runs saveSetting again.
 */
package com.df.cloud;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.bean.SettingInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.DialogUtil;
import com.df.cloud.util.HttpUtil;
import com.df.cloud.util.LoginOutUtil;
import com.df.cloud.util.PreferenceUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.logger.Logger;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 全局设置界面
 */
public class AllSettingActivity extends BaseActivity {
    /**
     * Set in onCreate before InitView runs, because InitView and every click handler read and
     * write preferences through this context.
     */
    private Context mContext;
    /**
     * Row icons; each shows the current state of one boolean preference and is swapped at once in
     * its row's click handler.
     */
    private ImageView iv_user_present, iv_boot, iv_blooth_picking, iv_autorelate_deliverier, iv_inventory_promote, iv_detect_ignore_shipped, iv_fzBarcode_Unit, iv_auto_verify;
    private EditText et_blooth_car_columns;
    private ProgressDialog mPD_dialog;
    /**
     * Snapshots read once in InitView and used only to pick each starting icon; the click handlers
     * read the preference again, so these fields are not updated when a row is toggled.
     */
    private boolean single_blooth, none_inventory_promote, autorelatedeiliverier, UsefzBarcodeUnit;
    private LinearLayout ll_user_present, ll_boot, ll_blooth_picking, ll_auto_relatedeliverier, ll_inventory_promote, ll_fzBarcode_Unit;

    /**
     * Main-looper handler given to LoginOutUtil.logout with what = 99 when the server returns
     * error_code -2; after the new login the settings are saved again.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 99) {
                saveSetting();
            }
        }
    };

    /**
     * Sets mContext before InitView, because InitView reads preferences through that field as soon
     * as it runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_setting);
        mContext = this;
        InitTitle();
        InitView();
    }

    private void InitView() {
        ll_auto_relatedeliverier = findViewById(R.id.ll_autorelate_delierier);
        iv_autorelate_deliverier = findViewById(R.id.iv_autorelate_delierier);
        ll_fzBarcode_Unit = findViewById(R.id.ll_fzBarcode_Unit);
        iv_fzBarcode_Unit = findViewById(R.id.iv_fzBarcode_Unit);
        iv_auto_verify = findViewById(R.id.iv_auto_verify);
        ll_boot = (LinearLayout) findViewById(R.id.ll_boot);
        ll_user_present = (LinearLayout) findViewById(R.id.ll_user_present);
        iv_boot = (ImageView) findViewById(R.id.iv_boot);
        iv_user_present = (ImageView) findViewById(R.id.iv_user_present);
        iv_detect_ignore_shipped = (ImageView) findViewById(R.id.iv_detect_ignore_shipped);
        ll_blooth_picking = (LinearLayout) findViewById(R.id.ll_blooth_picking);
        iv_blooth_picking = (ImageView) findViewById(R.id.iv_blooth_picking);
        et_blooth_car_columns = (EditText) findViewById(R.id.et_blooth_car_columns);
        // Shows 25 when no count has ever been saved. The typed value is written back only in
        // onKeyDown, not by the confirm button.
        et_blooth_car_columns.setText("" + PreferenceUtils.getPrefInt(mContext, "blooth_car_columns", 25));

        single_blooth = PreferenceUtils.getPrefBoolean(mContext, "wave_single_blooth", false);
        if (single_blooth) {
            iv_blooth_picking.setImageResource(R.drawable.icon_open);
        } else {
            iv_blooth_picking.setImageResource(R.drawable.icon_close);
        }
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

        // Every toggle row works the same way: it reads the current preference, writes the
        // opposite value, and sets the matching icon. The preference stays the source of truth, so
        // two quick taps always return it to where it started.
        ll_boot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "boot", false)) {
                    iv_boot.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "boot", false);
                } else {
                    iv_boot.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "boot", true);
                }
            }
        });
        ll_user_present.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "user_present", false)) {
                    iv_user_present.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "user_present", false);
                } else {
                    iv_user_present.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "user_present", true);
                }
            }
        });
        // Read before the listener is attached; the icon is set from this snapshot just below.
        autorelatedeiliverier = PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false);
        ll_auto_relatedeliverier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false)) {
                    iv_autorelate_deliverier.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "autorelatedeliverier", false);
                } else {
                    iv_autorelate_deliverier.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "autorelatedeliverier", true);
                }
            }
        });
        if (autorelatedeiliverier) {
            iv_autorelate_deliverier.setImageResource(R.drawable.icon_open);
        } else {
            iv_autorelate_deliverier.setImageResource(R.drawable.icon_close);
        }
        // Stored under "usefzbarcodeunit", which saveSetting sends as PDA_goods_fz_barcode.
        UsefzBarcodeUnit = PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false);
        if (UsefzBarcodeUnit) {
            iv_fzBarcode_Unit.setImageResource(R.drawable.icon_open);
        } else {
            iv_fzBarcode_Unit.setImageResource(R.drawable.icon_close);
        }
        ll_fzBarcode_Unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false)) {
                    iv_fzBarcode_Unit.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "usefzbarcodeunit", false);
                } else {
                    iv_fzBarcode_Unit.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "usefzbarcodeunit", true);
                }
            }
        });
        // Opens another settings screen. This screen does not read its values again on return;
        // only saveSetting reads their preferences, at the time it runs.
        findViewById(R.id.ll_wave_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, BusinessSettingActivity.class));
            }
        });
        // Only the toggles that saveSetting lists reach the server. wave_single_blooth,
        // none_inventory_promote, detect_ignore_shipped and blooth_car_columns stay local.
        findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSetting();
            }
        });
        findViewById(R.id.ll_wave_single_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(mContext, WaveSingleSettingActivity.class));
            }
        });

        // Stored as "wave_picking_auto" and sent to the server as PDA_wave_scan_next.
        if (PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false)) {
            iv_auto_verify.setImageResource(R.drawable.icon_open);
        } else {
            iv_auto_verify.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_auto_verify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false)) {
                    iv_auto_verify.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "wave_picking_auto", false);
                } else {
                    iv_auto_verify.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "wave_picking_auto", true);
                }
            }
        });

        ll_blooth_picking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "wave_single_blooth", false)) {
                    iv_blooth_picking.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "wave_single_blooth", false);
                } else {
                    iv_blooth_picking.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "wave_single_blooth", true);
                }
            }
        });

        ll_inventory_promote = (LinearLayout) findViewById(R.id.ll_inventory_promote);
        iv_inventory_promote = (ImageView) findViewById(R.id.iv_inventory_promote);
        none_inventory_promote = PreferenceUtils.getPrefBoolean(mContext, "none_inventory_promote", false);
        if (none_inventory_promote) {
            iv_inventory_promote.setImageResource(R.drawable.icon_open);
        } else {
            iv_inventory_promote.setImageResource(R.drawable.icon_close);
        }
        ll_inventory_promote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "none_inventory_promote", false)) {
                    iv_inventory_promote.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "none_inventory_promote", false);
                } else {
                    iv_inventory_promote.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "none_inventory_promote", true);
                }
            }
        });
        if (PreferenceUtils.getPrefBoolean(mContext, "detect_ignore_shipped", false)) {
            iv_detect_ignore_shipped.setImageResource(R.drawable.icon_open);
        } else {
            iv_detect_ignore_shipped.setImageResource(R.drawable.icon_close);
        }
        // Reads the state once into isIgnore, sets the icon, and then stores the negation. The
        // effect matches the other rows, which read and write inside each branch.
        findViewById(R.id.ll_detect_ignore_shipped).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isIgnore = PreferenceUtils.getPrefBoolean(mContext, "detect_ignore_shipped", false);
                if (isIgnore)
                    iv_detect_ignore_shipped.setImageResource(R.drawable.icon_close);
                else
                    iv_detect_ignore_shipped.setImageResource(R.drawable.icon_open);
                PreferenceUtils.setPrefBoolean(mContext, "detect_ignore_shipped", !isIgnore);
            }
        });
    }

    private void InitTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_btn_right.setVisibility(View.GONE);
        top_title.setText("全局设置");
        // A synthetic ACTION_DOWN back event has a repeat count of 0, so it passes the check in
        // onKeyDown and takes the same save-and-finish path as the hardware key.
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 模拟返回键
                KeyEvent backEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, backEvent);
            }
        });
    }

    /**
     * On the first back press (repeat count 0), the column count is stored and the screen
     * finishes, and true is returned so the default back handling is skipped. Repeated back events
     * and every other key go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            String blooth_car_columns = et_blooth_car_columns.getText().toString();
            // Empty text leaves the stored count unchanged. For example, "30" stores 30, while
            // "3a" or a number too large for int throws, the exception is swallowed, and the old
            // value is kept; either way the screen still closes.
            if (!TextUtils.isEmpty(blooth_car_columns)) {
                try {
                    int columns = Integer.parseInt(blooth_car_columns);
                    PreferenceUtils.setPrefInt(mContext, "blooth_car_columns", columns);
                } catch (Exception e) {
                }
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }



    // 保存设置到服务器
    private void saveSetting() {
        // Kept in a field so the response callbacks, and the logout path on error -2, can close
        // the same dialog. Each call replaces the previous reference.
        mPD_dialog = DialogUtil.showProgressDialog(mContext, R.string.dialog_save, false);// 初始化对话框
        // Starts from the common request map from HttpUtil and adds the method name and the JSON
        // content below.
        HashMap<String, String> params = HttpUtil.getBasicMap(mContext);
        params.put("method", "wdgj.pda.keyvalue.set");
        List<SettingInfo> settingInfos = new ArrayList<SettingInfo>();
        // Boolean preferences are turned into the text "true" or "false" by concatenating with an
        // empty string, so every SettingInfo value is a String.
        settingInfos.add(new SettingInfo("PDA_starting_up", "" + PreferenceUtils.getPrefBoolean(mContext, "boot", false)));
        settingInfos.add(new SettingInfo("PDA_deblocking", "" + PreferenceUtils.getPrefBoolean(mContext, "user_present", false)));
        // outstock_verify_flag and tobox_bussiness have no toggle on this screen; whatever is
        // currently stored under them is sent.
        settingInfos.add(new SettingInfo("PDA_stock_serial", "" + PreferenceUtils.getPrefBoolean(mContext, "outstock_verify_flag", false)));
        settingInfos.add(new SettingInfo("PDA_goods_fz_barcode", "" + PreferenceUtils.getPrefBoolean(mContext, "usefzbarcodeunit", false)));
        settingInfos.add(new SettingInfo("PDA_picking_box", "" + PreferenceUtils.getPrefBoolean(mContext, "tobox_bussiness", false)));
        // String preferences are sent exactly as stored, with the literal shown here used when a
        // key is absent.
        settingInfos.add(new SettingInfo("PDA_wave_picking_type", PreferenceUtils.getPrefString(mContext, "business_set_pick_type", "\u5206\u5355\u6c47\u603b")));
        settingInfos.add(new SettingInfo("PDA_wave_goods_distribution", PreferenceUtils.getPrefString(mContext, "business_set_goods_distribution", "\u6587\u5b57\u63cf\u8ff0")));
        settingInfos.add(new SettingInfo("PDA_wave_window_num", PreferenceUtils.getPrefString(mContext, "business_set_window_num", "4")));
        settingInfos.add(new SettingInfo("PDA_wave_sorting_print_type", PreferenceUtils.getPrefString(mContext, "business_set_twice_print_type", "\u4ec5\u6253\u5370\u8d27\u8fd0\u5355")));
        settingInfos.add(new SettingInfo("PDA_wave_sorting_print_opp", PreferenceUtils.getPrefString(mContext, "business_set_twice_print_opp", "\u5206\u62e3\u5b8c\u6210\u540e\u6253\u5370")));
        settingInfos.add(new SettingInfo("PDA_wave_single_print_type", PreferenceUtils.getPrefString(mContext, "business_set_after_print_type", "\u4ec5\u6253\u5370\u8d27\u8fd0\u5355")));
        settingInfos.add(new SettingInfo("PDA_wave_single_print_opp", PreferenceUtils.getPrefString(mContext, "business_set_print_singleopp", "\u5206\u62e3\u5f00\u59cb\u65f6\u6253\u5370")));
        settingInfos.add(new SettingInfo("PDA_wave_pattern_print_type", PreferenceUtils.getPrefString(mContext, "business_set_print_pattern", "\u6309\u65f6\u673a\u81ea\u52a8\u6253\u5355")));
        settingInfos.add(new SettingInfo("PDA_trade_format", PreferenceUtils.getPrefString(mContext, "box_barcode_format", "\u8ba2\u5355\u53f7-x\uff08x\u4e3a\u7528\u6237\u81ea\u5df1\u8f93\u5165\uff09")));
        // These display flags default to true when never set; wave_goods_code, a few lines down,
        // defaults to false instead.
        settingInfos.add(new SettingInfo("PDA_single_foods_isshow", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true)));
        settingInfos.add(new SettingInfo("PDA_single_spec_isshow", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true)));
        settingInfos.add(new SettingInfo("PDA_single_barcode_isshow", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true)));
        settingInfos.add(new SettingInfo("PDA_single_unit_isshow", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true)));
        settingInfos.add(new SettingInfo("PDA_single_remark_isshow", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true)));
        settingInfos.add(new SettingInfo("PDA_single_nextposition_isshow", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_next_positon_is_show", true)));
        settingInfos.add(new SettingInfo("PDA_single_goodscode_isshow", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false)));
        settingInfos.add(new SettingInfo("PDA_wave_picker_register", "" + PreferenceUtils.getPrefBoolean(mContext, "autorelatedeliverier", false)));
        settingInfos.add(new SettingInfo("PDA_wave_scan_next", "" + PreferenceUtils.getPrefBoolean(mContext, "wave_picking_auto", false)));
        // fastjson serializes the list to array text, which is then placed unchanged as the value
        // of a "datalist" key in a hand-built object, giving {"datalist":[...]}.
        String content = JSONArray.toJSONString(settingInfos);
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"datalist\"");
        builder.append(":");
        builder.append(content);
        builder.append("}");
        Logger.d(builder.toString());
        params.put("content", builder.toString());
        RequestParams requestParams = HttpUtil.getMapToRequestParams(params);
        // The URL comes from the "address" preference, with an empty string when it has never been
        // set; RestClient.post and HttpUtil's conversion of the map decide how the fields are
        // sent.
        RestClient.post(PreferenceUtils.getPrefString(mContext, "address", ""), requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Logger.json(response.toString());
                // optInt returns 0 when error_code is missing or not numeric, so a response
                // without that field takes the success branch.
                int error_code = response.optInt("error_code");
                // The dialog is handed to LoginOutUtil.logout rather than cancelled here. When the
                // handler later gets message 99, saveSetting rebuilds the list from the current
                // preferences and posts again.
                if (error_code == -2) {
                    LoginOutUtil.logout(mContext, mHandler, 99, mPD_dialog);
                } else if (error_code == 0) {
                    // Checks for null and isShowing so the dialog is cancelled only while it is
                    // still on screen.
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                    speak(0);
                    CustomToast.showToast(mContext, "保存成功");
                } else {
                    // Any other nonzero code closes the dialog, calls speak(2) and shows the
                    // server's error_info text; optString gives an empty string when that field is
                    // absent.
                    if (mPD_dialog != null && mPD_dialog.isShowing())
                        mPD_dialog.cancel();
                    speak(2);
                    String error_info = response.optString("error_info");
                    CustomToast.showToast(mContext, error_info);
                }
            }

            // Failure with a plain-text body: closes the dialog and calls speak(2), with no toast,
            // so the user gets no text message for this case.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                if (mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }

            // Failure with a JSON error body is handled the same way as the plain-text failure;
            // errorResponse is not read.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (mPD_dialog != null && mPD_dialog.isShowing())
                    mPD_dialog.cancel();
                speak(2);
            }
        });
    }
}

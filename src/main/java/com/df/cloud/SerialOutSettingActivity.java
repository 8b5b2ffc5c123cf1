/*
 * Shows one on/off switch for the "serial_out_auto_save" preference and closes with RESULT_OK when
 * the user goes back. onCreate inflates the layout, sets the context, then calls initView and
 * initTitle. initView draws the icon from the stored flag and wires the row to flip it. initTitle
 * routes the title bar's left button through onKeyDown so it acts like a back press.
 */
package com.df.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

public class SerialOutSettingActivity extends BaseActivity {

    private Context mContext;
    private LinearLayout ll_auto_save;
    private ImageView iv_auto_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_serial_out_setting);
        // mContext must be set before initView, which reads and writes preferences through it.
        mContext = this;
        initView();
        initTitle();
    }

    private void initView() {
        ll_auto_save = (LinearLayout) findViewById(R.id.ll_auto_save);
        iv_auto_save = (ImageView) findViewById(R.id.iv_auto_save);
        // With no stored value the switch starts closed, since the default is false.
        if (PreferenceUtils.getPrefBoolean(mContext, "serial_out_auto_save", false)) {
            iv_auto_save.setImageResource(R.drawable.icon_open);
        } else {
            iv_auto_save.setImageResource(R.drawable.icon_close);
        }
        ll_auto_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is re-read from preferences on each click, so the icon and the stored
                // value flip together: a stored true shows the closed icon and stores false.
                if (PreferenceUtils.getPrefBoolean(mContext, "serial_out_auto_save", false)) {
                    iv_auto_save.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "serial_out_auto_save", false);
                } else {
                    iv_auto_save.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "serial_out_auto_save", true);
                }
            }
        });
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        top_title.setText("配置");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A synthetic ACTION_DOWN back event has repeat count zero, so it takes the same
                // branch in onKeyDown as a real first back press.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first down event of a back press is handled; key repeats and other keys fall to
        // the default handling. The result Intent carries no extras, so the caller learns only
        // that the screen closed.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

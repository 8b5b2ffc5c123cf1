/*
 * Shows a settings screen for returned-goods stock-in with six on/off switches, each backed by a
 * boolean stored through PreferenceUtils. initView binds each icon and paints it open or closed
 * from the stored value, which is false when absent. It also gives each row a click handler that
 * reads the stored value again, flips it, and writes it back together with the matching icon.
 * initTitle sets the title and routes the left title button through onKeyDown, which ends the
 * screen with RESULT_OK.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

public class InstockReturnSettingActivity extends BaseActivity {
    private Context mContext;
    private LinearLayout ll_default_count;//默认数量
    private ImageView iv_default_count;
    /**
     * Like the other flag fields below, this is only a cached copy; each click handler reloads it
     * from preferences, so the stored value, not the field, decides the next state.
     */
    private boolean return_count;//默认数量开关

    private ImageView iv_remark;//备注
    private boolean mark_show;//备注开关

    private ImageView iv_confirm_position;//确认货位
    private boolean position_by_scan;//确认货位开关

    private ImageView iv_serial_input;//序列号录入
    private boolean serialInput;//序列号录入开关

    private ImageView iv_print_label;//打印标签
    private boolean printLabel;//打印标签开关

    private ImageView iv_partial_storage;//是否允许部分入库
    private boolean partialStorage;//是否允许部分入库开关

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instock_return_setting);
        // Must be assigned before initView runs, because every preference read and write there,
        // including those inside the click handlers, passes mContext.
        mContext = this;
        initView();
        initTitle();
    }

    private void initView() {
        ll_default_count = (LinearLayout) findViewById(R.id.ll_default_count);
        iv_default_count = (ImageView) findViewById(R.id.iv_default_count);
        iv_remark = (ImageView) findViewById(R.id.iv_remark);
        iv_confirm_position = (ImageView) findViewById(R.id.iv_confirm_position);
        iv_print_label = (ImageView) findViewById(R.id.iv_print_label);
        iv_serial_input = (ImageView) findViewById(R.id.iv_serial_input);
        iv_partial_storage = (ImageView) findViewById(R.id.iv_partial_storage);

        // Defaults to false, so a key that was never saved shows the closed icon.
        return_count = PreferenceUtils.getPrefBoolean(mContext, "return_count", false);
        if (return_count) {
            iv_default_count.setImageResource(R.drawable.icon_open);
        } else {
            iv_default_count.setImageResource(R.drawable.icon_close);
        }

        ll_default_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Re-reading the preference keeps the toggle in step with what is stored: a stored
                // true leads to icon_close and false being written, and a stored false leads to
                // icon_open and true.
                return_count = PreferenceUtils.getPrefBoolean(mContext, "return_count", false);
                if (return_count) {
                    iv_default_count.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "return_count", false);
                } else {
                    iv_default_count.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "return_count", true);
                }
            }
        });

        mark_show = PreferenceUtils.getPrefBoolean(mContext, "mark_show", false);
        if (mark_show) {
            iv_remark.setImageResource(R.drawable.icon_open);
        } else {
            iv_remark.setImageResource(R.drawable.icon_close);
        }
        // The remaining rows are looked up inline rather than kept as fields; only their icons are
        // needed after setup.
        findViewById(R.id.ll_remark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mark_show = PreferenceUtils.getPrefBoolean(mContext, "mark_show", false);
                if (mark_show) {
                    iv_remark.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "mark_show", false);
                } else {
                    iv_remark.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "mark_show", true);
                }
            }
        });

        position_by_scan = PreferenceUtils.getPrefBoolean(mContext, "position_by_scan", false);
        if (position_by_scan) {
            iv_confirm_position.setImageResource(R.drawable.icon_open);
        } else {
            iv_confirm_position.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_confirm_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                position_by_scan = PreferenceUtils.getPrefBoolean(mContext, "position_by_scan", false);
                if (position_by_scan) {
                    iv_confirm_position.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "position_by_scan", false);
                } else {
                    iv_confirm_position.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "position_by_scan", true);
                }
            }
        });

        // This key and the next two carry an instock_return_ prefix, while the first three do not,
        // so any reader of these settings must use the exact strings shown.
        serialInput = PreferenceUtils.getPrefBoolean(mContext, "instock_return_serial_input", false);
        if (serialInput) {
            iv_serial_input.setImageResource(R.drawable.icon_open);
        } else {
            iv_serial_input.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_serial_input).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serialInput = PreferenceUtils.getPrefBoolean(mContext, "instock_return_serial_input", false);
                if (serialInput) {
                    iv_serial_input.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "instock_return_serial_input", false);
                } else {
                    iv_serial_input.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "instock_return_serial_input", true);
                }
            }
        });

        // The key has a capital L; a lookup with a lowercase spelling would be a different key and
        // would read the default false.
        printLabel = PreferenceUtils.getPrefBoolean(mContext, "instock_return_print_Label", false);
        if (printLabel) {
            iv_print_label.setImageResource(R.drawable.icon_open);
        } else {
            iv_print_label.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_print_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                printLabel = PreferenceUtils.getPrefBoolean(mContext, "instock_return_print_Label", false);
                if (printLabel) {
                    iv_print_label.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "instock_return_print_Label", false);
                } else {
                    iv_print_label.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "instock_return_print_Label", true);
                }
            }
        });

        partialStorage = PreferenceUtils.getPrefBoolean(mContext, "instock_return_partial_storage", false);
        if (partialStorage) {
            iv_partial_storage.setImageResource(R.drawable.icon_open);
        } else {
            iv_partial_storage.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_partial_storage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                partialStorage = PreferenceUtils.getPrefBoolean(mContext, "instock_return_partial_storage", false);
                if (partialStorage) {
                    iv_partial_storage.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "instock_return_partial_storage", false);
                } else {
                    iv_partial_storage.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "instock_return_partial_storage", true);
                }
            }
        });
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);

        top_title.setText("退货入库配置");

        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A synthetic ACTION_DOWN event has a repeat count of 0, so it passes the check in
                // onKeyDown and tapping the title button acts like a single Back press.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
    }

    /**
     * 键盘监听,具体功能点实现
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats from a held Back key have a repeat count above 0 and fall through to super, so
        // only the first press finishes the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {

            // RESULT_OK is returned whether or not any switch changed. Each change was already
            // saved when it was clicked, so nothing is written here.
            setResult(RESULT_OK);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Presents one on/off switch backed by the boolean preference "single_blooth_lamp", reusing the
 * put-on settings layout with its unrelated rows hidden. initView sets the icon from the stored
 * value and wires a click that flips both preference and icon; initTitle sets the heading and lets
 * the left button close the screen.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

/**
 * 电子标签小车设置
 */
public class SingleBloothCarSettingActivity extends BaseActivity {
    private Context mContext;
    /**
     * Mirrors the stored switch value, but it is reread from preferences on every click rather
     * than relied on.
     */
    private boolean putOn_setting;

    private LinearLayout ll_guide;
    private ImageView iv_guide;
    private TextView tv_setting_des;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_puton_setting);
        mContext = this;
        initView();
        initTitle();
    }

    private void initView() {
        ll_guide = (LinearLayout) findViewById(R.id.ll_guide);
        iv_guide = (ImageView) findViewById(R.id.iv_guide);
        // The description text sits in the view with id tv_guide, so the field name and the id
        // differ.
        tv_setting_des = (TextView)findViewById(R.id.tv_guide);
        tv_setting_des.setText("分单汇总配货时拍灯");
        // These rows belong to the shared layout and have no role for this setting, so GONE
        // removes them from the layout entirely.
        findViewById(R.id.ll_pick_hw).setVisibility(View.GONE);
        findViewById(R.id.ll_pickup_position).setVisibility(View.GONE);
        putOn_setting = PreferenceUtils.getPrefBoolean(mContext, "single_blooth_lamp", false);
        if (putOn_setting) {
            iv_guide.setImageResource(R.drawable.icon_open);
        } else {
            iv_guide.setImageResource(R.drawable.icon_close);
        }
        ll_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reading the preference at click time keeps the toggle correct even if another
                // screen changed it: stored true becomes false with icon_close, stored false or
                // unset becomes true with icon_open.
                putOn_setting = PreferenceUtils.getPrefBoolean(mContext, "single_blooth_lamp", false);
                if (putOn_setting) {
                    iv_guide.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "single_blooth_lamp", false);
                } else {
                    iv_guide.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "single_blooth_lamp", true);
                }
            }
        });
    }

    private void initTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_tv_title = (TextView) findViewById(R.id.top_title);
        top_tv_title.setText("电子标签小车设置");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}

/*
 * Shows one on/off row that flips the boolean preference "smooth_to_top" and shows its state with
 * an open or closed icon. The shared setting layout is reused, and its two other rows are hidden.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.util.PreferenceUtils;

public class InventoryHpSettingActivity extends BaseActivity {

    private LinearLayout ll_guide;
    private ImageView iv_to_top;
    private Context mContext;
    private boolean smooth_to_top;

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
        iv_to_top = (ImageView) findViewById(R.id.iv_guide);
        TextView tv_smooth_to_top = (TextView) findViewById(R.id.tv_guide);
        tv_smooth_to_top.setText("盘点货品置顶");
        // Unset means true; the click handler uses the same default, so the icon and the stored
        // value agree.
        smooth_to_top = PreferenceUtils.getPrefBoolean(mContext, "smooth_to_top", true);
        if (smooth_to_top) {
            iv_to_top.setImageResource(R.drawable.icon_open);
        } else {
            iv_to_top.setImageResource(R.drawable.icon_close);
        }

        ll_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored value is read again on each click, and the icon and the stored value
                // are set to its opposite; the field is not updated to the new value.
                smooth_to_top = PreferenceUtils.getPrefBoolean(mContext, "smooth_to_top", true);
                if (smooth_to_top) {
                    iv_to_top.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "smooth_to_top", false);
                } else {
                    iv_to_top.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "smooth_to_top", true);
                }
            }
        });

        View ll_pick_hw = findViewById(R.id.ll_pick_hw);//拣货是否含货位
        View ll_pickup_position = findViewById(R.id.ll_pickup_position);
        // These rows belong to the shared layout and are hidden on this screen.
        ll_pick_hw.setVisibility(View.GONE);
        ll_pickup_position.setVisibility(View.GONE);
    }

    private void initTitle() {
        TextView btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("货品盘点设置");
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}

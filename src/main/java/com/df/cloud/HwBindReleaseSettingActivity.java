/*
 * Shows and toggles one switch: whether unbinding is done by scanning goods, kept as the boolean
 * preference "release_by_scan_goods". The icon is set from the stored value when the screen opens.
 * Each tap swaps the icon, writes the opposite value and flips the local copy, so both stay in
 * step with the preference.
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
 * 绑定/解绑配置
 */
public class HwBindReleaseSettingActivity extends BaseActivity {


    private Context mContext;
    private LinearLayout ll_release;
    private ImageView iv_release;
    private boolean releaseByGoods;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_bind_setting);
        mContext = this;
        initView();
        initTitle();
    }

    private void initView() {
        ll_release = (LinearLayout) findViewById(R.id.ll_release);
        iv_release = (ImageView) findViewById(R.id.iv_release);

        // When the preference has never been written, it counts as off.
        releaseByGoods = PreferenceUtils.getPrefBoolean(mContext,
                "release_by_scan_goods", false);

        if (releaseByGoods) {
            iv_release.setImageResource(R.drawable.icon_open);
        } else {
            iv_release.setImageResource(R.drawable.icon_close);
        }

        //切换扫描商品解绑开关
        ll_release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //更换图标
                if (releaseByGoods) {
                    iv_release.setImageResource(R.drawable.icon_close);
                    //把配置缓存起来
                    PreferenceUtils.setPrefBoolean(mContext, "release_by_scan_goods", false);
                } else {
                    iv_release.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "release_by_scan_goods", true);
                }
                // The flip happens after the write, so the branch above reads the state from
                // before the tap.
                releaseByGoods = !releaseByGoods;
            }
        });
    }


    private void initTitle() {
        TextView tv_back = (TextView) findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) findViewById(R.id.top_title);
        tv_title.setText("配置");
        tv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

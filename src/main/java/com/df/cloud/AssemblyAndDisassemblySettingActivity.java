/*
 * Shows two on/off switches for assembly and disassembly, each stored as a boolean preference that
 * defaults to false. initView reads each preference once to pick the open or closed icon, then
 * adds click listeners that read the stored value again, flip it and swap the icon to match.
 * initTitle sets the heading and makes the left title button close the screen. Both helpers run
 * after setContentView because they look up views in that layout.
 */
package com.df.cloud;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;

public class AssemblyAndDisassemblySettingActivity extends BaseActivity {
    private Context mContext;
    private ImageView iv_cross_warehouse_assembly;
    private ImageView iv_price_info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventoryhp_install);
        // The preference calls below use mContext, so it must be set before initView runs.
        mContext = this;
        initView();
        initTitle();
    }

    private void initView() {
        // The row, icon and label ids don't match the settings they hold here; the label texts set
        // below decide what the user sees.
        iv_cross_warehouse_assembly = (ImageView) findViewById(R.id.iv_play_pick_position);
        TextView tv_cross_warehouse_assembly = (TextView) findViewById(R.id.tv_play_pick_position);
        tv_cross_warehouse_assembly.setText("跨仓库组装拆卸");

        iv_price_info = (ImageView) findViewById(R.id.iv_price_info);
        TextView tv_shows_money = (TextView) findViewById(R.id.tv_show_money) ;
        tv_shows_money.setText("成品手动修改数量引用BOM") ;

        // The key contains spaces and must be spelled the same in all three calls, or the icon and
        // the stored value drift apart.
        if (PreferenceUtils.getPrefBoolean(mContext, "cross warehouse assembly", false)) {
            iv_cross_warehouse_assembly.setImageResource(R.drawable.icon_open);
        } else {
            iv_cross_warehouse_assembly.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_play_pick_position).setVisibility(View.VISIBLE);
        // Hides the search-type row that the layout also contains.
        findViewById(R.id.ll_seach_type).setVisibility(View.GONE);
        findViewById(R.id.ll_play_pick_position).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click reads the stored value instead of a cached field, so the icon always
                // follows the preference: stored false becomes true with icon_open.
                if (PreferenceUtils.getPrefBoolean(mContext, "cross warehouse assembly", false)) {
                    iv_cross_warehouse_assembly.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "cross warehouse assembly", false);
                } else {
                    iv_cross_warehouse_assembly.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "cross warehouse assembly", true);
                }
            }
        });

        if (PreferenceUtils.getPrefBoolean(mContext, "material_Count_Update_By_Production_Goods", false)) {
            iv_price_info.setImageResource(R.drawable.icon_open);
        } else {
            iv_price_info.setImageResource(R.drawable.icon_close);
        }
        findViewById(R.id.ll_show_price_info).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_show_price_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "material_Count_Update_By_Production_Goods", false)) {
                    iv_price_info.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "material_Count_Update_By_Production_Goods", false);
                } else {
                    iv_price_info.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "material_Count_Update_By_Production_Goods", true);
                    // The toast shows only when the switch turns on. It says that manually editing
                    // a finished-product quantity will then change the matching raw-material
                    // quantities through the BOM.
                    CustomToast.showToast(mContext, "开关打开时，手动修改成品数量，将引用BOM修改对应原材料的数量！");
                }
            }
        });
    }

    private void initTitle() {
        TextView back = (TextView) findViewById(R.id.top_btn_left);
        TextView title = (TextView) findViewById(R.id.top_title);
        title.setText("组装拆卸设置");
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click already writes its preference, so closing the screen needs no save
                // step.
                finish();
            }
        });
    }
}

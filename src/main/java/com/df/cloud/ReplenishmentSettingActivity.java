/*
 * A settings screen for replenishment options. Four rows are on/off switches: each is stored as a
 * boolean preference, and its icon shows the current state. A fifth row opens a picker dialog. The
 * value chosen there is saved as a string preference and shown in that row. The type field picks
 * which string array getList copies into the shared list. The adapter shows that list, and the
 * dialog's click handler reads the picked entry from it.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 补货设置
 */
public class ReplenishmentSettingActivity extends BaseActivity {
    private Context mContext;
    private LinearLayout ll_count_scan, ll_hw_release, ll_fast_replenishment, ll_replenishment_num, ll_replenishment;
    private ImageView iv_count_scan, iv_hw_release, iv_replenishment, iv_replen;
    private ListView lv_pick;
    private TextView tv_replenishment_num;
    /**
     * Shared list that getList refills in place and returns. The adapter displays it and the
     * dialog reads the tapped entry from it by position, so all three must use this same instance.
     */
    private List<GoodsPicker> list = new ArrayList<>();
    private Dialog layoutDialog;// 选择对话框
    private GoodsPickerAdapter adapter;
    /**
     * Choices used while type is 19. Since type starts at 19, the adapter is first built from
     * these before any click switches it.
     */
    private String[] windowNums = {"10号", "13号", "16号", "19号", "22号"};
    /**
     * Choices for the order-count picker (type 21). Each becomes one GoodsPicker row, and the
     * tapped string is stored exactly as shown.
     */
    private String[] replenishmentOrders = {"1", "2", "3", "4", "5", "10", "20"};
    private int type = 19;    //19代表窗口号，21代表补货单领取数量
    /**
     * Holds the last value read from the put_on_scan preference. The click handler reads the
     * preference again before toggling, so the preference, not this field, decides the new state.
     */
    private boolean putOn_scan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replenishment_setting);

        mContext = this;
        InitTitle();
        InitView();
    }

    private void InitView() {
        // Built from the type-19 list because type is still 19 here. The row click below switches
        // the adapter's type and contents before use.
        adapter = new GoodsPickerAdapter(ReplenishmentSettingActivity.this, getList());

        ll_replenishment_num = (LinearLayout) findViewById(R.id.ll_replenishment_num);
        tv_replenishment_num = (TextView) findViewById(R.id.tv_replenishment_num);
        // Shows the stored limit, or "2" when none has been saved yet.
        tv_replenishment_num.setText(PreferenceUtils.getPrefString(mContext, "replenishment_num_limit", "2"));

        ll_replenishment_num.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // showMyDialog attaches the adapter and shows it. The lines after it then switch
                // type to 21 and refill the same list with the order-count choices.
                showMyDialog();
                type = 21;
                adapter.setType(21);
                adapter.setList(getList());
            }
        });

        ll_fast_replenishment = findViewById(R.id.ll_fast_replenishment);
        iv_replenishment = findViewById(R.id.iv_replenishment);
        // Every toggle below follows one pattern. At startup the icon is set from the stored
        // boolean. On each click the handler reads the preference again, writes the opposite value
        // and swaps the icon to match.
        if (PreferenceUtils.getPrefBoolean(mContext, "fast_replenishment", false)) {
            iv_replenishment.setImageResource(R.drawable.icon_open);
        } else {
            iv_replenishment.setImageResource(R.drawable.icon_close);
        }
        ll_fast_replenishment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOpen = PreferenceUtils.getPrefBoolean(mContext, "fast_replenishment", false);
                if (isOpen) {
                    iv_replenishment.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "fast_replenishment", false);
                } else {
                    iv_replenishment.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "fast_replenishment", true);
                }
            }
        });

        ll_replenishment = findViewById(R.id.ll_replenishment);
        iv_replen = findViewById(R.id.iv_replen);
        // The row becomes visible only for two specific stored login names or when Precise_open is
        // true. Otherwise it keeps the visibility set in the layout.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_staff") || PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_test") || PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)) {
            ll_replenishment.setVisibility(View.VISIBLE);
        }
        if (PreferenceUtils.getPrefBoolean(mContext, "replenishment", false)) {
            iv_replen.setImageResource(R.drawable.icon_open);
        } else {
            iv_replen.setImageResource(R.drawable.icon_close);
        }
        ll_replenishment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOpen = PreferenceUtils.getPrefBoolean(mContext, "replenishment", false);
                if (isOpen) {
                    iv_replen.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "replenishment", false);
                } else {
                    iv_replen.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "replenishment", true);
                }
            }
        });

        ll_hw_release = (LinearLayout) findViewById(R.id.ll_hw_release);
        iv_hw_release = (ImageView) findViewById(R.id.iv_hw_release);
        if (PreferenceUtils.getPrefBoolean(mContext, "release_hw", false)) {
            iv_hw_release.setImageResource(R.drawable.icon_open);
        } else {
            iv_hw_release.setImageResource(R.drawable.icon_close);
        }
        ll_hw_release.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOpen = PreferenceUtils.getPrefBoolean(mContext, "release_hw", false);
                if (isOpen) {
                    iv_hw_release.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "release_hw", false);
                } else {
                    iv_hw_release.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "release_hw", true);
                }
            }
        });

        ll_count_scan = findViewById(R.id.ll_count_scan);
        iv_count_scan = findViewById(R.id.iv_count_scan);

        putOn_scan = PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
        if (putOn_scan) {
            iv_count_scan.setImageResource(R.drawable.icon_open);
        } else {
            iv_count_scan.setImageResource(R.drawable.icon_close);
        }

        ll_count_scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                putOn_scan = PreferenceUtils.getPrefBoolean(mContext, "put_on_scan", false);
                if (putOn_scan) {
                    iv_count_scan.setImageResource(R.drawable.icon_close);
                    PreferenceUtils.setPrefBoolean(mContext, "put_on_scan", false);
                } else {
                    iv_count_scan.setImageResource(R.drawable.icon_open);
                    PreferenceUtils.setPrefBoolean(mContext, "put_on_scan", true);
                }
            }
        });

    }

    private void InitTitle() {
        TextView title_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView title_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView title_title = (TextView) findViewById(R.id.top_title);
        title_btn_right.setVisibility(View.GONE);
        title_title.setText("补货设置");
        title_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title's back button builds a first-press back event, so it takes the same
                // path as the hardware key into onKeyDown, which finishes the activity.
                KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }

        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press (repeat count 0) finishes the screen. Held-key repeats and other
        // keys go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Clears the shared list and refills it from the array chosen by type, then returns that same
     * instance. For example, with type 21 it holds seven GoodsPicker rows, from "1" through "20".
     */
    private List getList() {
        list.clear();
        String[] times = null;
        switch (type) {
            case 19:
                times = windowNums;
                break;
            case 21:
                times = replenishmentOrders;    //设置补货单领取数量
                break;
            default:
                break;
        }
        for (int i = 0; i < times.length; i++) {
            list.add(new GoodsPicker(times[i]));
        }
        return list;
    }

    /**
     * 自定义对话框
     */
    private void showMyDialog() {
        // The dialog and its list view are built only on the first call. Later calls skip this
        // block and just attach the adapter and show the dialog again.
        if (layoutDialog == null) {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            View view = getLayoutInflater().inflate(R.layout.dialog_picker,
                    null);
            b.setView(view);
            lv_pick = (ListView) view.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Hides the tapped row's check mark, then stores the picked name as
                    // replenishment_num_limit and shows it in the row. For example, tapping
                    // position 5 of the order-count list stores "10".
                    view.findViewById(R.id.iv_choose).setVisibility(View.GONE);
                    String pick = list.get(position).getName();
                    tv_replenishment_num.setText(pick);
                    PreferenceUtils.setPrefString(mContext, "replenishment_num_limit", pick);
                    layoutDialog.dismiss();
                }
            });

            TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
            tv_title.setVisibility(View.VISIBLE);
            tv_title.setText("补货单领取数量设置");
            layoutDialog = b.create();
        }

        // The adapter is attached on every call, after the one-time build, so the list view always
        // uses the current adapter.
        lv_pick.setAdapter(adapter);
        layoutDialog.show();
    }

}

/*
 * Settings screen for scan boxing with three choices: creation mode, print timing and print type.
 * Each is saved as its label text under its own string preference. One lazily built picker dialog
 * and one GoodsPickerAdapter serve all three rows. The type field records which row was tapped,
 * getList refills the shared list with that row's options, and onItemClick uses type to pick the
 * label and preference to update. The print-type row is grey and unclickable while print timing is
 * "不打印". Both back paths set RESULT_OK before finishing.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/*
* 装箱设置
* */

public class JitTradeBoxUpSettingActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LinearLayout ll_box_creat_type, ll_box_print_opportunity, ll_print_type;
    private TextView tv_box_creat_type, tv_print_opportunity, tv_print_type;
    private Context mContext;
    /**
     * The option labels themselves are stored as preference values, so initView shows whatever
     * text was saved, even if it no longer matches an entry here.
     */
    private String[] boxCreatTypes = new String[]{"自动生成", "扫描录入"};
    private String[] boxPrintOpportunityTypes = new String[]{"不打印", "装箱完成时打印"};
    private String[] boxPrintTypes = new String[]{"仅打印装箱单", "仅打印箱唛", "同时打印装箱单和箱唛"};
    /**
     * A single list instance is refilled by getList; onItemClick indexes it, so it must hold the
     * current type's options when a row is picked.
     */
    private List<GoodsPicker> list = new ArrayList<>();
    /**
     * Built on the first showMyDialog call and reused for every later one.
     */
    private Dialog thisDialog;
    private ListView lv_pick;
    private GoodsPickerAdapter adapter;

    /*
    * 34为生成方式
    * 35为打印时机
    * 36为打印类型
    * */
    private int type = 34;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jit_trade_setting);
        mContext = this;
        initView();
        initTitle();
    }

    private void initView() {
        ll_box_creat_type = (LinearLayout) this.findViewById(R.id.ll_box_creat_type);
        tv_box_creat_type = (TextView) this.findViewById(R.id.tv_box_creat_type);
        // Each default matches the first entry of its option array.
        tv_box_creat_type.setText(PreferenceUtils.getPrefString(mContext, "box_creat_type", "自动生成"));
        ll_box_creat_type.setOnClickListener(this);

        ll_box_print_opportunity = (LinearLayout) this.findViewById(R.id.ll_box_print_opportunity);
        tv_print_opportunity = (TextView) this.findViewById(R.id.tv_print_opportunity);
        tv_print_opportunity.setText(PreferenceUtils.getPrefString(mContext, "box_print_opportunity", "不打印"));
        ll_box_print_opportunity.setOnClickListener(this);

        ll_print_type = (LinearLayout) this.findViewById(R.id.ll_print_type);
        tv_print_type = (TextView) this.findViewById(R.id.tv_print_type);
        tv_print_type.setText(PreferenceUtils.getPrefString(mContext, "box_print_type", "仅打印装箱单"));
        ll_print_type.setOnClickListener(this);
        // This runs after setOnClickListener, which makes the row clickable again, so the disable
        // sticks.
        if (tv_print_opportunity.getText().toString().equals("不打印")) {
            ll_print_type.setClickable(false);
            tv_print_type.setTextColor(getResources().getColor(R.color.gray));
        }
        // The adapter starts with the creation-mode options; onClick retargets it each time a row
        // is tapped.
        adapter = new GoodsPickerAdapter(this, getList(type));
    }

    private void initTitle() {
        TextView tv_btn_left = (TextView) this.findViewById(R.id.top_btn_left);
        TextView tv_title = (TextView) this.findViewById(R.id.top_title);
        tv_title.setText("扫描装箱设置");
        tv_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title button sends a synthetic back key through onKeyDown, so both exits set
                // the result the same way.
                KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, key);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Only the first press acts; repeats from a held key are ignored.
                if (event.getRepeatCount() == 0) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_box_creat_type:
                // Each row sets type, shows the shared dialog, then points the adapter at that
                // type's options.
                type = 34;
                showMyDialog();
                adapter.setType(type);
                adapter.setList(getList(type));
                break;
            case R.id.ll_box_print_opportunity:
                type = 35;
                showMyDialog();
                adapter.setType(type);
                adapter.setList(getList(type));
                break;
            case R.id.ll_print_type:
                type = 36;
                showMyDialog();
                adapter.setType(type);
                adapter.setList(getList(type));
                break;
        }
    }

    private void showMyDialog() {
        // The dialog, lv_pick and its item listener are created once. The adapter is reattached on
        // every show.
        if (thisDialog == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // 获取自定义View
            View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_picker, null);

            builder.setView(dialogLayout);

            lv_pick = (ListView) dialogLayout.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(this);

            thisDialog = builder.create();
        }
        lv_pick.setAdapter(adapter);
        thisDialog.show();
    }

    /**
     * Clears the shared list, adds one GoodsPicker per label of the requested type and returns
     * that same list. For example, type 36 yields three entries. Only 34, 35 and 36 are passed in
     * this class.
     */
    private List getList(int pickerType) {
        list.clear();
        String[] datas = null;
        switch (pickerType) {
            case 34:
                datas = boxCreatTypes;
                break;
            case 35:
                datas = boxPrintOpportunityTypes;
                break;
            case 36:
                datas = boxPrintTypes;
                break;
        }
        for (int i = 0; i < datas.length; i++) {
            GoodsPicker goodsPicker = new GoodsPicker(datas[i]);
            list.add(goodsPicker);
        }
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's choice marker is hidden here and shown again after the setting is
        // saved, so it ends visible.
        view.findViewById(R.id.iv_choose).setVisibility(View.GONE);
        switch (type) {
            case 34:
                tv_box_creat_type.setText(list.get(position).getName());
                PreferenceUtils.setPrefString(mContext, "box_creat_type", list.get(position).getName());
                break;
            case 35:
                tv_print_opportunity.setText(list.get(position).getName());
                PreferenceUtils.setPrefString(mContext, "box_print_opportunity", list.get(position).getName());
                // "不打印" locks the print-type row in grey; any other timing unlocks it in blue, the
                // same rule initView applies at start.
                if (list.get(position).getName().toString().equals("不打印")) {
                    ll_print_type.setClickable(false);
                    tv_print_type.setTextColor(getResources().getColor(R.color.gray));
                }else {
                    ll_print_type.setClickable(true);
                    tv_print_type.setTextColor(getResources().getColor(R.color.blue_03a));
                }
                break;
            case 36:
                tv_print_type.setText(list.get(position).getName());
                PreferenceUtils.setPrefString(mContext, "box_print_type", list.get(position).getName());
                break;
        }
        view.findViewById(R.id.iv_choose).setVisibility(View.VISIBLE);
        // The dialog is only cancelled, not cleared, so showMyDialog reuses it.
        thisDialog.cancel();
    }
}

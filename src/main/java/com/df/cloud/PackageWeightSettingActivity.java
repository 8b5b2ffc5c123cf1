/*
 * Lets the user choose how parcel weight is obtained and whether postage is calculated, and clear
 * the saved Bluetooth device address, storing each choice in preferences. Tapping either setting
 * row sets type to 30 or 31, refills the shared option list for that type and opens one reusable
 * picker dialog. onItemClick then uses the same type and list to decide which label and preference
 * key to update. Leaving by the back key or the title's left button returns RESULT_OK and
 * finishes.
 */
package com.df.cloud;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.df.cloud.adapter.GoodsPickerAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.BluetoothUtil;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 包裹称重配置
 */
public class PackageWeightSettingActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
    private TextView tv_postprice;
    private TextView tv_packageweight;
    private LinearLayout ll_postprice;
    private Context mContext;
    private Dialog thisDialog;
    private ListView lv_pick;
    private GoodsPickerAdapter adapter;
    /**
     * getList clears and refills this one instance and returns it, and onItemClick reads positions
     * from it, so a tapped position maps into the option set loaded last.
     */
    private List<GoodsPicker> list = new ArrayList<>();
    private String[] packageWeights = new String[]{"手工输入","引用货重","电子秤称重"};
    private String[] postPrices = new String[]{"忽略","自动计算"};
    /**
     * Active picker: 30 for parcel weight, 31 for postage. It starts at 30, so the adapter is
     * first built with the parcel-weight options.
     */
    private int type = 30;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_package_weight_setting);
        mContext= this;
        initView();
        initTitle();
    }
    private void initView() {
        tv_postprice = ((TextView) findViewById(R.id.tv_postprice));
        tv_packageweight = ((TextView) findViewById(R.id.tv_packageweight));
        ll_postprice = ((LinearLayout) findViewById(R.id.ll_postprice));

        findViewById(R.id.ll_packageweight).setOnClickListener(this);
        findViewById(R.id.ll_postprice).setOnClickListener(this);
        findViewById(R.id.ll_bluetooth_cler).setOnClickListener(this);
        adapter = new GoodsPickerAdapter(PackageWeightSettingActivity.this, getList(type));
        // With nothing saved yet, the labels show the scale option and ignoring postage.
        tv_packageweight.setText(PreferenceUtils.getPrefString(mContext,"PARCELTYPE","电子秤称重"));
        tv_postprice.setText(PreferenceUtils.getPrefString(mContext,"POST_PRICE_CALCULATE","忽略"));
    }
    private void initTitle(){

        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_title = (TextView) findViewById(R.id.top_title);

        top_title.setText("包裹称重配置");

        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new KeyEvent has a repeat count of 0, so onKeyDown takes the same
                // return-result-and-finish path as a hardware back press.
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK,event);
            }
        });

    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_packageweight:
                //包裹称重
                type = 30;
                showMyDialog();
                adapter.setType(type);
                adapter.setList(getList(type));
                break;
            case R.id.ll_postprice:
                //邮资计价
                type = 31;
                showMyDialog();
                adapter.setType(type);
                adapter.setList(getList(type));
                break;
            case R.id.ll_bluetooth_cler:
                // Blanks the saved address and clears the Bluetooth helper, then reads the
                // preference back; the success toast appears only when the stored value is now
                // empty.
                PreferenceUtils.setPrefString(mContext,"BlueToothAddress", "");
                BluetoothUtil.getInstance().clear();
                if (PreferenceUtils.getPrefString(mContext,"BlueToothAddress", "").equals("")){
                    CustomToast.showToast(mContext,"清除成功");
                }else {
                    CustomToast.showToast(mContext,"清除失败");
                }
                break;
        }
    }

    private void showMyDialog() {
        // The dialog and its list view are built once and cached; later calls only reattach the
        // adapter and show it again.
        if(thisDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(PackageWeightSettingActivity.this);
            View view = getLayoutInflater().inflate(R.layout.dialog_picker, null);
            builder.setView(view);
            lv_pick = (ListView) view.findViewById(R.id.lv_pick);
            lv_pick.setOnItemClickListener(this);
            thisDialog = builder.create();
        }
        lv_pick.setAdapter(adapter);
        thisDialog.show();
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.findViewById(R.id.iv_choose).setVisibility(View.GONE);
        // The stored value is the option's display text, not its index; for example, tapping
        // position 1 in the parcel-weight picker saves 引用货重 under PARCELTYPE.
        switch (type){
            case 30:
                tv_packageweight.setText(list.get(position).getName());
                PreferenceUtils.setPrefString(mContext,"PARCELTYPE",list.get(position).getName());
                break;
            case 31:
                tv_postprice.setText(list.get(position).getName());
                PreferenceUtils.setPrefString(mContext,"POST_PRICE_CALCULATE",list.get(position).getName());
                break;
        }
        view.findViewById(R.id.iv_choose).setVisibility(View.VISIBLE);
        thisDialog.cancel();
    }

    /**
     * Returns the list field itself, refilled with one GoodsPicker per option name: three entries
     * for type 30 and two for type 31. Callers here pass only 30 or 31, the cases that assign
     * name.
     */
    private List getList(int type) {
        list.clear();
        String [] name= null;
        switch (type){
            case 30:
                name = packageWeights;
                break;
            case 31:
                name = postPrices;
                break;
        }
        for (int i=0;i< name.length;i++){
            list.add(new GoodsPicker(name[i]));
        }
        return list;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first event of a press is handled. The result intent names
        // PackageWeightActivity and carries no extras.
        if(keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
            Intent i = new Intent();
            i.setClass(mContext, PackageWeightActivity.class);
            setResult(RESULT_OK, i);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows six on/off switches that control which goods fields appear on the stock-out screens, each
 * backed by one boolean preference. InitView reads every preference once and draws the matching
 * open or closed icon. On each tap, onClick reads the stored value again, draws the icon for the
 * opposite state and saves the negated value. The title's left button and the hardware back key
 * both close the screen through onKeyDown.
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

/**
 * 出库货品信息展示设置
 */
public class StockOutGoodsSettingActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext;
    /**
     * Hold the last value read from preferences, not the live setting: after a tap each field
     * keeps the value from before the toggle, because onClick assigns the read value and then
     * stores its negation.
     */
    private boolean goods_isshow;
    private boolean spec_isshow;
    private boolean barcode_isshow;
    private boolean unit_isshow;
    private boolean goods_code;
    private boolean goods_alias;//商品别名
    private LinearLayout ll_goods_show, ll_spec_show, ll_barcode_show;
    private LinearLayout ll_unit_show;
    private ImageView iv_goods, iv_spec, iv_barcode;
    private ImageView iv_unit;
    private LinearLayout ll_goods_code;//物品编码
    private ImageView iv_goods_code;
    private ImageView iv_goods_alias;
    private LinearLayout ll_goods_alias_show;//商品别名 显示按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_out_goods_setting);
        mContext = this;
        InitTitle();
        InitView();
    }

    /**
     * 初始化
     */
    private void InitView() {
        ll_goods_show = (LinearLayout) findViewById(R.id.ll_goods_show);
        ll_spec_show = (LinearLayout) findViewById(R.id.ll_spec_show);
        ll_barcode_show = (LinearLayout) findViewById(R.id.ll_barcode_show);
        ll_unit_show = (LinearLayout) findViewById(R.id.ll_unit_show);
        ll_goods_code = (LinearLayout) findViewById(R.id.ll_goods_code);
        ll_goods_alias_show = (LinearLayout) findViewById(R.id.ll_goods_alias_show);
        iv_goods = (ImageView) findViewById(R.id.iv_goods);
        iv_spec = (ImageView) findViewById(R.id.iv_spec);
        iv_barcode = (ImageView) findViewById(R.id.iv_barcode);
        iv_unit = (ImageView) findViewById(R.id.iv_unit);
        iv_goods_code = (ImageView) findViewById(R.id.iv_goods_code);
        iv_goods_alias = (ImageView) findViewById(R.id.iv_goods_alias);

        ll_goods_show.setOnClickListener(this);
        ll_spec_show.setOnClickListener(this);
        ll_barcode_show.setOnClickListener(this);
        ll_unit_show.setOnClickListener(this);
        ll_goods_code.setOnClickListener(this);
        ll_goods_alias_show.setOnClickListener(this);

        // Five switches default to true when unset and the alias switch defaults to false; onClick
        // reads each key with the same default, so an unset key shows and toggles from the same
        // state.
        goods_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_single_goods_isshow", true);
        spec_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_spec_isshow", true);
        barcode_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_barcode_isshow", true);
        unit_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_unit_isshow", true);
        goods_code = PreferenceUtils.getPrefBoolean(mContext, "stock_out_goods_code", true);
        goods_alias = PreferenceUtils.getPrefBoolean(mContext, "stock_out_goods_alias", false);

        // icon_open marks a field as shown and icon_close as hidden; onClick draws these same two
        // icons.
        if (goods_isshow) {
            iv_goods.setImageResource(R.drawable.icon_open);
        } else {
            iv_goods.setImageResource(R.drawable.icon_close);
        }
        if (spec_isshow) {
            iv_spec.setImageResource(R.drawable.icon_open);
        } else {
            iv_spec.setImageResource(R.drawable.icon_close);
        }
        if (barcode_isshow) {
            iv_barcode.setImageResource(R.drawable.icon_open);
        } else {
            iv_barcode.setImageResource(R.drawable.icon_close);
        }
        if (unit_isshow) {
            iv_unit.setImageResource(R.drawable.icon_open);
        } else {
            iv_unit.setImageResource(R.drawable.icon_close);
        }
        if (goods_code) {
            iv_goods_code.setImageResource(R.drawable.icon_open);
        } else {
            iv_goods_code.setImageResource(R.drawable.icon_close);
        }
        if (goods_alias) {
            iv_goods_alias.setImageResource(R.drawable.icon_open);
        } else {
            iv_goods_alias.setImageResource(R.drawable.icon_close);
        }
    }

    /**
     * 初始化标题
     */
    private void InitTitle() {
        TextView top_btn_left = (TextView) findViewById(R.id.top_btn_left);
        TextView top_btn_right = (TextView) findViewById(R.id.top_btn_right);
        TextView top_title = (TextView) findViewById(R.id.top_title);
        // The right title button is not used on this screen, so it is removed from the layout
        // rather than just made invisible.
        top_btn_right.setVisibility(View.GONE);
        top_title.setText("货品信息展示设置");
        top_btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title button takes the same exit path as the hardware back key.
                final KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                // A newly built KeyEvent has a repeat count of 0, so this call always takes the
                // finish branch in onKeyDown.
                onKeyDown(KeyEvent.KEYCODE_BACK, keyEvent);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of back closes the screen; auto-repeat events from a held key, and
        // all other keys, go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_goods_show:
                // The stored value is read again here instead of trusting the field, so the toggle
                // always starts from what is saved. If the stored value is true, the icon becomes
                // icon_close and false is written; a second tap reads false, shows icon_open and
                // writes true.
                goods_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_single_goods_isshow", true);
                if (goods_isshow) {
                    iv_goods.setImageResource(R.drawable.icon_close);
                } else {
                    iv_goods.setImageResource(R.drawable.icon_open);
                }
                PreferenceUtils.setPrefBoolean(mContext, "stock_out_single_goods_isshow", !goods_isshow);
                break;
            case R.id.ll_spec_show:
                spec_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_spec_isshow", true);
                if (spec_isshow) {
                    iv_spec.setImageResource(R.drawable.icon_close);
                } else {
                    iv_spec.setImageResource(R.drawable.icon_open);
                }
                PreferenceUtils.setPrefBoolean(mContext, "stock_out_spec_isshow", !spec_isshow);
                break;
            case R.id.ll_barcode_show:
                barcode_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_barcode_isshow", true);
                if (barcode_isshow) {
                    iv_barcode.setImageResource(R.drawable.icon_close);
                } else {
                    iv_barcode.setImageResource(R.drawable.icon_open);
                }
                PreferenceUtils.setPrefBoolean(mContext, "stock_out_barcode_isshow", !barcode_isshow);
                break;
            case R.id.ll_unit_show:
                unit_isshow = PreferenceUtils.getPrefBoolean(mContext, "stock_out_unit_isshow", true);
                if (unit_isshow) {
                    iv_unit.setImageResource(R.drawable.icon_close);
                } else {
                    iv_unit.setImageResource(R.drawable.icon_open);
                }
                PreferenceUtils.setPrefBoolean(mContext, "stock_out_unit_isshow", !unit_isshow);
                break;
            case R.id.ll_goods_code:
                goods_code = PreferenceUtils.getPrefBoolean(mContext, "stock_out_goods_code", true);
                if (goods_code) {
                    iv_goods_code.setImageResource(R.drawable.icon_close);
                } else {
                    iv_goods_code.setImageResource(R.drawable.icon_open);
                }
                PreferenceUtils.setPrefBoolean(mContext, "stock_out_goods_code", !goods_code);
                break;
            case R.id.ll_goods_alias_show:
                // Because the default is false, the first tap on a never-saved alias key turns it
                // on, unlike the other five switches, whose first tap turns them off.
                goods_alias = PreferenceUtils.getPrefBoolean(mContext, "stock_out_goods_alias", false);
                if (goods_alias) {
                    iv_goods_alias.setImageResource(R.drawable.icon_close);
                } else {
                    iv_goods_alias.setImageResource(R.drawable.icon_open);
                }
                PreferenceUtils.setPrefBoolean(mContext, "stock_out_goods_alias", !goods_alias);
                break;

            // Taps from views without a matching id change nothing.
            default:
                break;
        }
    }
}

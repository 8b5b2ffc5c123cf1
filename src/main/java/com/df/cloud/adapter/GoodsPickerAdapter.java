/*
 * Shows a list of GoodsPicker option names, one per row, and puts a check mark on the row whose
 * name equals a value stored in preferences. The caller picks which setting the list stands for by
 * passing a number to setType. bindView turns that number into a preference key and a default
 * value, and reads the preference again each time a row is bound. A changed preference or type
 * therefore shows up only when rows are bound again. Only a row whose name matches the stored or
 * default value exactly is marked, and every other row stays unmarked.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.GoodsPicker;
import com.df.cloud.util.PreferenceUtils;

import java.util.List;

public class GoodsPickerAdapter extends BaseListAdapter<GoodsPicker> {

    /**
     * Selects which preference key and default bindView compares against. It stays 0 until setType
     * is called, and 0 matches no case, so no row is marked.
     */
    private int type;
    /**
     * Kept for the preference reads in the early cases. The later cases read through the inherited
     * mContext instead.
     */
    private Context context;

    public GoodsPickerAdapter(Context context, List<GoodsPicker> data) {
        super(context, data);
        this.context = context;
    }

    /**
     * Only stores the number and does not redraw. Call it before the list is bound, or trigger a
     * refresh yourself afterwards.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Builds or reuses a row, writes the option name, and shows the check mark only when that name
     * equals the preference chosen by type.
     */
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {

        // A recycled convertView is used as it is. Only a null one causes a fresh inflate, and
        // there is no view holder, so the two lookups below run on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_instock_order, null);
        }
        GoodsPicker picker = getList().get(position);
        TextView mPickerOrder = (TextView) convertView.findViewById(R.id.tv_order);
        ImageView mChoose = (ImageView) convertView.findViewById(R.id.iv_choose);
        // Hidden first on every bind, because a recycled row may still show the mark from a
        // different option.
        mChoose.setVisibility(View.GONE);
        // This name is the value each case compares against, so it must be written exactly as the
        // preference stores it.
        mPickerOrder.setText(picker.getName());

        // Show the check mark when this item matches the stored setting for the current type
        switch (type) {
            // For example, with type 1 and nothing stored under "picker_select", the default
            // string is returned. Only the row whose name equals that default gets the mark.
            case 1:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "picker_select", "记住选择"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "packager_select", "记住选择"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "package_weight_select", "手工输入"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "package_post_price_select", "自动计算"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_pick_type", "分单汇总"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 6:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_twice_print_type", "仅打印货运单"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 7:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_twice_print_opp", "分拣完成后打印"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 8:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_after_print_type", "仅打印货运单"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 9:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_print_singleopp", "分拣开始时打印"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 10:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_goods_distribution", "文字描述"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 11:
                // Numeric settings such as this one are stored and compared as strings. An option
                // named "4" matches the default, but "4.0" would not.
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_window_num", "4"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 12:
                if (picker.getName().equals(PreferenceUtils.getPrefString(context, "business_set_print_pattern", "按时机自动打单"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 13:
                // From here on the preference is read through the base class's mContext rather
                // than the context field. Both come from the constructor argument passed to super.
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "post_print_opp", "不打印"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 14:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "post_print_type", "仅打印货运单"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 15:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "stock_print_opp", "不打印"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 16:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "stock_print_type", "仅打印货运单"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 17:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "box_barcode_format", "订单号-x（x为用户自己输入）"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 18:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "PACKAGE_SELECT", "忽略"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 19:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "single_layout_size", "19号"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 20:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "single_picking_type", "配货汇总"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 21:
                // The comparison is String.equals on the name, so case, spacing and digits must
                // match the stored text exactly.
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "replenishment_num_limit", "2"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 22:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "reservoir_area", "不限"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 23:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "assembler", ""))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 24:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "disassembler", ""))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 25:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "speechsoundtype", "普通女声"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 26:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "speechsoundspeed", "6"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 27:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "rear_order_type", "单品出库"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 28:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "rear_order_print_opp", "匹配到订单后打印"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 29:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "rear_order_print_type", "仅打印货运单"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 30:
                // Some keys here are upper case and others lower case. The key string must match
                // the one used when the setting is saved, or the default is always used.
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "PARCELTYPE", "电子秤称重"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 31:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "POST_PRICE_CALCULATE", "忽略"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 32:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "stock_out_picker_type", "忽略"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 33:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "stock_out_packager_type", "忽略"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 34:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "box_creat_type", "自动生成"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 35:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "box_print_opportunity", "不打印"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 36:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "box_print_type", "仅打印装箱单"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 37:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "wave_list_goods_sort", "按拣货货位升序"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 38:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "goods_by_trade_text_size", "12"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 39:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "speechTTS_speed", "较快"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 40:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "picking_type", "按货品拣货"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                break;
            case 41:
                if (picker.getName().equals(PreferenceUtils.getPrefString(mContext, "stock_out_goods_weight", "忽略"))) {
                    mChoose.setVisibility(View.VISIBLE);
                }
                // There is no default branch. Any type outside 1 to 41, including the initial 0,
                // leaves every row unmarked.
                break;
        }
        // The same view object is returned, whether it was freshly inflated or recycled.
        return convertView;
    }

}

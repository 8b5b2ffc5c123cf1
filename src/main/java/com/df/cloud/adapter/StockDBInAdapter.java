/*
 * Binds each AllotGoods entry to a row showing name, spec, unit, barcode, pending quantity,
 * requested quantity and checked quantity, and outlines the selected row. Which location line
 * appears depends on the "Precise_open" preference and on whether the item has a recommended
 * location or a candidate location list. Tapping the barcode or location copies the text after its
 * label to the clipboard. Location-change and picture taps are passed, by row position, to
 * listeners set through the two setters; either listener may stay null. Clearing serials edits the
 * bound item in place and then rebinds every row.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class StockDBInAdapter extends BaseListAdapter<AllotGoods> {

    /**
     * Index of the row drawn with the blue stroke; -1 matches no row, so nothing is outlined until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    /**
     * Receives the location-change tap; while null, the tap does nothing.
     */
    private ItemHwChangeClick itemHwChangeClick;

    /**
     * Receives the picture-link tap; while null, the tap does nothing.
     */
    private ItemPicClick picClick;

    public StockDBInAdapter(Context context, List<AllotGoods> list) {
        super(context, list);
    }

    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up once per inflated row and kept in the tag, so a recycled row reuses
        // its cached holder instead of searching again.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_stockdb_goods, null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.ll_allot = (LinearLayout) convertView.findViewById(R.id.ll_allot);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_allot_num = (TextView) convertView.findViewById(R.id.tv_allot_num);
            holder.tv_apply_unit = (TextView) convertView.findViewById(R.id.tv_apply_unit);
            holder.tv_goods_position = (TextView) convertView.findViewById(R.id.tv_goods_position);
            holder.ll_position = (LinearLayout) convertView.findViewById(R.id.ll_position);
            holder.tv_hw = (TextView) convertView.findViewById(R.id.tv_hw);
            holder.tv_hw_change = (TextView) convertView.findViewById(R.id.tv_hw_change);

            holder.tv_serials = (TextView) convertView.findViewById(R.id.tv_serials);
            holder.tv_serial_del = (TextView) convertView.findViewById(R.id.tv_serial_del);
            holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // These are reset on every bind because a recycled row can still show state from the item
        // it held before; the picture link starts hidden and is shown further down only when the
        // item has a picture name or URL.
        holder.ll_allot.setVisibility(View.VISIBLE);
        holder.tv_check_pic.setVisibility(View.GONE);
        final AllotGoods mGoods = getList().get(position);
        holder.tv_goods_name.setText(mGoods.getGoodsName());
        holder.tv_spec_name.setText("规格：" + mGoods.getSpecName());
        holder.tv_goods_unit.setText("单位：" + mGoods.getUnit());
        holder.tv_goods_barcode.setText("条码：" + mGoods.getBarCode());
        // Writes "" back into the list's own item, so later reads of the position name on this
        // item no longer see null.
        if (mGoods.getPositionName() == null) {
            mGoods.setPositionName("");
        }
        holder.tv_goods_position.setVisibility(View.GONE);
        holder.tv_allot_num.setText("待入库：" + Util.removeZero(String.valueOf(mGoods.getCanStockIn())));
        holder.tv_apply_unit.setText("申请数量：" + Util.removeZero(mGoods.getGoodsCount()));
        holder.tv_goods_ChkNum.setText("校验量：");
        holder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(mGoods.getGoods_downcount())));

        // Only the row whose index equals mSelectPosition gets the stroke; every other row gets
        // the common selector background.
        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        // In precise mode the location row and the change button are shown whether or not a
        // recommended location exists.
        if (PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)) {
            holder.tv_hw_change.setVisibility(View.VISIBLE);
            holder.ll_position.setVisibility(View.VISIBLE);
            holder.tv_hw.setText("货位：" + mGoods.getRecommendPostion());
        } else {
            //判断推荐货位是否存在
            if (!TextUtils.isEmpty(mGoods.getRecommendPostion())) {
                holder.tv_hw.setText("货位：" + mGoods.getRecommendPostion());
                holder.ll_position.setVisibility(View.VISIBLE);
                holder.tv_hw_change.setVisibility(View.GONE);
            } else {
                // With no recommendation but a candidate list, the label is shown with no value
                // beside a change button, so the user can pick a location.
                if (!TextUtils.isEmpty(mGoods.getPositionlist())) {
                    holder.tv_hw.setText("货位：");
                    holder.ll_position.setVisibility(View.VISIBLE);
                    holder.tv_hw_change.setVisibility(View.VISIBLE);
                } else {
                    // With neither a recommendation nor a candidate list, the whole location row
                    // is hidden.
                    holder.ll_position.setVisibility(View.GONE);
                }
            }
        }
        if (TextUtils.isEmpty(mGoods.getSerialString())) {
            // The serial panel is not cached in the holder, so it is looked up again on every
            // bind.
            convertView.findViewById(R.id.ll_serial).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.ll_serial).setVisibility(View.VISIBLE);
            holder.tv_serials.setText("序列号：" + mGoods.getSerialString());
        }
        // Either a picture name or a picture URL is enough to show the link.
        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }
        // Listeners are set again on every bind so they capture this row's position, not the
        // position the recycled view was first bound to.
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });
        holder.tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemHwChangeClick != null) {
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });
        final ViewHolder finalHolder = holder;
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarCode()) ? View.GONE : View.VISIBLE);
        // Every branch above that sets this text starts it with the label, so in those branches it
        // is never empty and the view stays visible.
        holder.tv_hw.setVisibility(TextUtils.isEmpty(holder.tv_hw.getText().toString()) ? View.GONE : View.VISIBLE);
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Splitting on the label leaves the value as the second part: a text of label plus
                // "6901" gives two parts and "6901" is copied, while a text holding only the label
                // gives fewer than two parts and nothing is copied.
                if (finalHolder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(finalHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        holder.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same label split as the barcode: only text after the location label is copied.
                if (finalHolder.tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(finalHolder.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        holder.tv_serial_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked quantity is recomputed with Util.sub from its current value and the
                // number of comma-separated serials ("A1,A2,A3" counts 3). The serials are then
                // emptied, and the rebind hides the serial panel and shows the new quantity.
                mGoods.setGoods_downcount(Util.sub(mGoods.getGoods_downcount(), mGoods.getSerialString().split(",").length));
                mGoods.setSerialString("");
                CustomToast.showToast(mContext, "清除成功");
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Rebinds every row, so the old outline is removed and the new one drawn; an index matching no
     * row clears the outline.
     */
    public void setSelectPosition(int mSelectPosition) {
        this.mSelectPosition = mSelectPosition;
        notifyDataSetChanged();
    }

    /**
     * Implemented by the caller; receives the list position of the row whose change button was
     * tapped.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    /**
     * Implemented by the caller; receives the list position of the row whose picture link was
     * tapped.
     */
    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    /**
     * Caches one row's views, so bindView does not repeat findViewById for recycled rows.
     */
    static class ViewHolder {
        LinearLayout ll_allot;
        LinearLayout ll_goods_info_panel;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_goods_ChkNum;
        TextView et_goods_ChkNum;
        TextView tv_allot_num;
        TextView tv_apply_unit;
        TextView tv_goods_position;
        LinearLayout ll_position;
        TextView tv_hw;
        TextView tv_hw_change;
        TextView tv_serials;
        TextView tv_serial_del;
        TextView tv_check_pic;
    }
}

/*
 * Binds purchase-return check rows, one InstockGoods per row, into the item_instock_check layout.
 * Each row shows the item's name, spec, unit, barcode, pending quantity, checked quantity and an
 * optional position. A row can show a picture label. Taps on the change-position label and the
 * picture label go to two host callbacks with the row position. Taps on the barcode or position
 * copy the text after its label to the clipboard. The host calls setSelectPosition to pick the
 * highlighted row, and every visible row is then rebound. Binding also writes the first
 * recommended position back onto the entity, so later binds of that row reuse it.
 */
package com.df.cloud.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.model.InstockGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

/** 采购退货 **/
public class PurchaseReturnCheckAdapter extends BaseListAdapter<InstockGoods> {
    /**
     * -1 matches no adapter position, so no row is highlighted until setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    /** 回调换货位之接口 **/
    private ItemHwChangeClick itemHwChangeClick;
    /**
     * Host callback for picture taps. While it is null, a tap on the picture label does nothing.
     */
    private ItemPicClick picClick;

    /**
     * The host implements this to react when a row's change-position label is tapped; itemRow is
     * that row's adapter position.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int itemRow);
    }

    /**
     * Replaces any earlier listener. The click handlers read this field when the tap happens, so a
     * listener set after rows are bound still takes effect.
     */
    public void setOnItemHwChangeClick(ItemHwChangeClick click) {
        this.itemHwChangeClick = click;
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public void setItemPicClick(ItemPicClick imageClick) {
        this.picClick = imageClick;
    }

    public PurchaseReturnCheckAdapter(Activity activity, List<InstockGoods> list) {
        super(activity, list);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Views are looked up only when a new row is inflated; recycled rows get them back from
        // the holder stored in the view's tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_instock_check, null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_allgoods_Count = (TextView) convertView.findViewById(R.id.tv_allgoods_Count);
            holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
            holder.tv_arrival_goods_Count = (TextView) convertView.findViewById(R.id.tv_arrival_goods_Count);
            holder.tv_hw = (TextView) convertView.findViewById(R.id.tv_hw);
            holder.tv_hw_change = (TextView) convertView.findViewById(R.id.tv_hw_change);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Hidden on every bind because a recycled row keeps the previous row's visibility; it is
        // shown again below only when this entity has a picture name or URL.
        holder.tv_check_pic.setVisibility(View.GONE);
        InstockGoods entity = getList().get(position);
        convertView.findViewById(R.id.ll_goods_count).setVisibility(View.GONE);
        holder.tv_goods_name.setText(entity.getGoodsName());
        holder.tv_spec_name.setText("规格：" + entity.getSpecName());
        holder.tv_goods_unit.setText("单位：" + entity.getUnit());
        holder.tv_goods_barcode.setText("条码：" + entity.getBarCode());
        holder.tv_goods_Count.setVisibility(View.GONE);// 入库数量不显示
        holder.tv_goods_ChkNum.setText("验货量：");
        String billgoodscount = entity.getGoodsCount();

        // A null or empty count becomes "0", so the pending label still shows a number and
        // Util.removeZero always gets text.
        if (TextUtils.isEmpty(billgoodscount)) {
            billgoodscount = "0";
        }

        holder.tv_arrival_goods_Count.setVisibility(View.VISIBLE);

        // 此处应为待验量了！！
        holder.tv_arrival_goods_Count.setText("待验量：" + Util.removeZero(billgoodscount));

        holder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(entity
                .getGoodsCHKCount())));

        // Only the row equal to mSelectPosition gets the blue stroke; every other row is set back
        // to the common selector, which also clears the stroke on recycled rows.
        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        // 货位是否显示换货位
        if (!TextUtils.isEmpty(entity.getPositionlist())) {
            convertView.findViewById(R.id.ll_position).setVisibility(View.VISIBLE);
            holder.tv_hw_change.setVisibility(View.VISIBLE);
            // A recommendation already stored on the entity is shown directly, so the JSON list is
            // parsed only on binds that come before one is found.
            if (!TextUtils.isEmpty(entity.getRecommendPostion())) {
                holder.tv_hw.setText("货位：" + entity.getRecommendPostion());
            } else {
                // The first entry with status "1" wins. Its name and id are written onto the
                // entity. Example: entries (status "0", A), (status "1", B), (status "1", C) give
                // the label 货位：B, and B is stored for later binds.
                List<PositionInfo> positions = JSONArray.parseArray(entity.getPositionlist(),
                        PositionInfo.class);
                if (positions != null && positions.size() > 0) {
                    for (PositionInfo postion : positions) {
                        if (postion.getPosition_status().equals("1")) { // 筛选推荐货位
                            holder.tv_hw.setText("货位：" + postion.getPosition_name());
                            entity.setRecommendPostion(postion.getPosition_name());
                            entity.setOutPosition_id(postion.getPosition_id());
                            break;
                        }
                    }
                    // No entry had status "1", so the label shows only its prefix.
                    if (TextUtils.isEmpty(entity.getRecommendPostion())) {
                        holder.tv_hw.setText("货位：");
                    }
                } else {
                    holder.tv_hw.setText("货位：");
                }
            }
        } else {
            convertView.findViewById(R.id.ll_position).setVisibility(View.GONE);
        }
        // A new listener is made on each bind so that it captures this row's position rather than
        // the position of the row the view last showed.
        holder.tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwChangeClick != null) {
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });
        if (!TextUtils.isEmpty(entity.getPicname()) || !TextUtils.isEmpty(entity.getPicurl())) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(entity.getBarCode()) ? View.GONE
                : View.VISIBLE);
        // Visibility follows the label's current text, and the bare prefix 货位： counts as
        // non-empty.
        holder.tv_hw.setVisibility(!TextUtils.isEmpty(holder.tv_hw.getText().toString()) ?
                View.VISIBLE : View.GONE);

        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splitting on the label prefix turns 条码：6901 into an empty part and 6901, so the
                // second part is copied. A bare prefix yields fewer than two parts, so nothing is
                // copied and no toast appears.
                if (holder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        // Same copy rule as the barcode, applied to the text after the position prefix.
        holder.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(holder.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        return convertView;
    }

    /**
     * Cached child views for one row, stored in the row view's tag on first inflation.
     */
    public class ViewHolder {
        LinearLayout ll_goods_info_panel;

        TextView tv_goods_name, // 商品名称
                tv_spec_name, // 规格
                tv_goods_unit, // 单位
                tv_goods_barcode, // 条码
                tv_goods_Count,
                tv_goods_ChkNum, // 验货量
                et_goods_ChkNum, // 已验量
                tv_allgoods_Count,
                tv_hw, // 货位
                tv_check_pic, // 复检图片
                tv_hw_change, // 换货位
                tv_arrival_goods_Count; // 待验量
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which moves the highlight. Passing -1 clears
     * it.
     */
    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        this.notifyDataSetChanged();
    }
}

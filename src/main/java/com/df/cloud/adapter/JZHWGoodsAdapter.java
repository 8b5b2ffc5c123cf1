/*
 * Binds goods rows into the item_old_hw_goods layout, caching the looked-up views in a ViewHolder
 * stored in each row's tag. Each row's look depends on its item's select flag, and on the
 * adapter's type for the register/remove label. Picture and inventory taps are passed by row index
 * to listeners given through the two setters. Barcode and pick-position taps copy the shown text
 * to the clipboard. While binding, the item's positionlist JSON is parsed, and the chosen pick
 * position is written back onto the item with setJhPosition.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.HwGoods;
import com.df.cloud.bean.Position;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class JZHWGoodsAdapter extends BaseListAdapter<HwGoods> {
    /**
     * Optional callback for the picture link; while it is null, tapping the link does nothing.
     */
    private ItemPicClick picClick;
    private ItemInventoryClick inventoryClick;
    private Context context;
    /**
     * Any value other than 1 makes bindView show the register/remove label; with 1, this method
     * leaves that label's visibility as the layout or an earlier bind set it.
     */
    private int type = 1;

    public JZHWGoodsAdapter(Context context, List<HwGoods> list) {
        super(context, list);
        this.context = context;
    }

    public void setItemPicClick(ItemPicClick itemPicClick) {
        this.picClick = itemPicClick;

    }

    public void setItemInventoryClick(ItemInventoryClick itemInventoryClick) {
        this.inventoryClick = itemInventoryClick;
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public interface ItemInventoryClick {
        void setItemInventoryClick(int position);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        final HwGoods hwGoods = getList().get(position);
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_old_hw_goods, null);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);

            viewHolder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            viewHolder.tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            viewHolder.tv_goods_no = (TextView) convertView.findViewById(R.id.tv_goods_no);
            viewHolder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            viewHolder.tv_goods_stock = (TextView) convertView.findViewById(R.id.tv_goods_stock);
            viewHolder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            viewHolder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
            viewHolder.iv_choose = (ImageView) convertView.findViewById(R.id.iv_choose);
            viewHolder.ll_item = (LinearLayout) convertView.findViewById(R.id.ll_item);
            viewHolder.tv_hw_Stock = (TextView) convertView.findViewById(R.id.tv_hw_Stock);
            viewHolder.tv_pick_position = (TextView) convertView.findViewById(R.id.tv_pick_position);
            viewHolder.tv_regist = (TextView) convertView.findViewById(R.id.tv_regist);
            viewHolder.tv_hw_stock = (TextView) convertView.findViewById(R.id.tv_hw_stock);
            viewHolder.tv_inventory = (TextView) convertView.findViewById(R.id.tv_inventory);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // These views are reset to their defaults first because a recycled row may still show the
        // picture link or pick position of the item it last displayed; they are shown again only
        // when this item has that data.
        viewHolder.tv_check_pic.setVisibility(View.GONE);
        viewHolder.tv_pick_position.setVisibility(View.GONE);
        viewHolder.tv_inventory.setVisibility(View.VISIBLE);
        // A select flag of 0 means unselected: the check mark is hidden and the background is
        // white. Any other value shows the check mark with the blue stroke background.
        if (hwGoods.getSelectFlag() == 0) {
            viewHolder.iv_choose.setVisibility(View.GONE);
            viewHolder.ll_item.setBackgroundColor(context.getResources().getColor(R.color.white));
        } else {
            viewHolder.iv_choose.setVisibility(View.VISIBLE);
            viewHolder.ll_item.setBackground(context.getResources().getDrawable(R.drawable.blue_stroke));
        }

        viewHolder.tv_hw_stock.setText("货位库存:");
        if (getList().size() > 0) {
            viewHolder.tv_goods_name.setText(hwGoods.getGoodsname());
            viewHolder.tv_goods_spec.setText(hwGoods.getSpec_name());
            viewHolder.tv_goods_no.setText(hwGoods.getGoodsno());
            viewHolder.tv_goods_barcode.setText(hwGoods.getBarcode());
            // The numeric stock is turned into a string by concatenation before Util.removeZero
            // formats it; tv_goods_unit below shows the goods count through the same helper.
            viewHolder.tv_goods_stock.setText(Util.removeZero(hwGoods.getStock() + ""));
            viewHolder.tv_hw_Stock.setVisibility(View.GONE);
            viewHolder.tv_goods_unit.setText(Util.removeZero(hwGoods.getGoods_count()));

            // The picture link appears when either a picture name or a picture URL is present.
            if (!TextUtils.isEmpty(hwGoods.getPicname()) || !TextUtils.isEmpty(hwGoods.getPicurl())) {
                viewHolder.tv_check_pic.setVisibility(View.VISIBLE);
            }

            // Listeners are attached again on every bind so that they capture this call's position
            // rather than the row index a recycled view was first bound with.
            viewHolder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (picClick != null) {
                        picClick.setItemPicClick(position);
                    }
                }
            });

            viewHolder.tv_inventory.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (inventoryClick != null) {
                        inventoryClick.setItemInventoryClick(position);
                    }
                }
            });

            // The JSON array is parsed again on every bind; an empty or null string skips parsing,
            // leaving the pick position hidden.
            if (!TextUtils.isEmpty(hwGoods.getPositionlist())) {
                List<Position> positionList = JSONArray.parseArray(hwGoods.getPositionlist(),Position.class);

                if (positionList != null && positionList.size() > 0) {
                    // show the first position with status "1" as the pick position
                    for (Position positionBean : positionList) {
                        // Only the first entry whose status is "1" is used, and the loop then
                        // stops. Its name is also stored on the item via setJhPosition. If no
                        // entry matches, the label stays hidden from the reset above and the item
                        // keeps any earlier value.
                        if (positionBean.getPosition_status().equals("1")) {
                            viewHolder.tv_pick_position.setVisibility(View.VISIBLE);
                            viewHolder.tv_pick_position.setText(positionBean.getPosition_name());
                            hwGoods.setJhPosition(positionBean.getPosition_name());
                            break;
                        }
                    }
                }
            }
        }

        if (type != 1) {
            viewHolder.tv_regist.setVisibility(View.VISIBLE);
            // Mirrors the select flag: an unselected item offers 【登记】 in blue, and a selected one
            // offers 【剔除】 in green.
            if (hwGoods.getSelectFlag() == 0) {
                viewHolder.tv_regist.setText("【登记】");
                viewHolder.tv_regist.setTextColor(mContext.getResources().getColor(R.color.blue_00));
            } else {
                viewHolder.tv_regist.setText("【剔除】");
                viewHolder.tv_regist.setTextColor(mContext.getResources().getColor(R.color.Green));
            }
        }

        // Hides the barcode line when the item has no barcode.
        viewHolder.tv_goods_barcode.setVisibility(!TextUtils.isEmpty(hwGoods.getBarcode()) ? View.VISIBLE : View.GONE);
        // A final copy of the holder, so the anonymous listeners below can read the views it
        // holds.
        final ViewHolder holder = viewHolder;
        viewHolder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the text shown in the barcode view, which here is the bare barcode with
                // no label prefix, so no prefix needs stripping.
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setText(holder.tv_goods_barcode.getText().toString());

                CustomToast.showToast(mContext, "复制成功");
            }
        });

        viewHolder.tv_pick_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setText(holder.tv_pick_position.getText().toString());

                CustomToast.showToast(mContext, "复制成功");
            }
        });
        return convertView;
    }

    static class ViewHolder {
        private TextView tv_goods_name;
        private TextView tv_goods_spec;
        private TextView tv_goods_no;
        private TextView tv_goods_barcode;
        private TextView tv_goods_stock;
        private TextView tv_goods_unit;
        private TextView tv_check_pic;
        private ImageView iv_choose;
        private LinearLayout ll_item;
        private TextView tv_hw_Stock;
        private TextView tv_pick_position;
        private TextView tv_regist;
        private TextView tv_hw_stock;
        private TextView tv_inventory;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Binds GoodsWarehouse rows into a goods inventory list. Each row shows name, spec, unit, barcode,
 * stock and the counted quantity (downCount), and the row chosen through setSelectPosition gets a
 * blue stroke. Callers register ItemPicClick to hear taps on a row's picture link, and
 * ItemInitOver to receive the view of row 0 whenever it is bound. The type set by setType decides
 * whether a stored preference overrides the account-based stock visibility. Tapping the barcode
 * copies the code to the clipboard.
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
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class HWGoodsInventoryAdapter extends BaseListAdapter<GoodsWarehouse> {

    /**
     * -1 highlights no row, and so does any value that matches no position.
     */
    private int mSelectPosition = -1;
    private ItemInitOver initOver;
    private ItemPicClick picClick;
    private Context context;
    /**
     * Defaults to 1. Only the value 2 is tested in bindView, where it hands stock visibility to
     * the inventory_stock_show preference.
     */
    private int type = 1;

    public HWGoodsInventoryAdapter(Context context, List<GoodsWarehouse> list) {
        super(context, list);
        this.context = context;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Receives the view of row 0 each time that row is bound, which can happen more than once as
     * the list redraws or scrolls.
     */
    public interface ItemInitOver {
        void setItemInitOver(View item);
    }

    public void setItemInitOver(ItemInitOver itemInitOver) {
        initOver = itemInitOver;
    }

    /**
     * Told the row position when that row's picture link is tapped.
     */
    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public void setItemPicClick(ItemPicClick itemPicClick) {
        picClick = itemPicClick;
    }

    /**
     * Reuses a recycled row when one is passed in, taking its ViewHolder from the tag; otherwise
     * it inflates a new row and caches the child views. Each visibility and listener is set again
     * on every call because a recycled row still carries the previous row's state.
     */
    @Override
    public View bindView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;

        if (view == null) {
            view = View.inflate(context, R.layout.item_goods_instock_detail, null);
            holder = new ViewHolder();
            view.setTag(holder);
            holder.ll_goods_info_panel = (LinearLayout) view.findViewById(R.id.ll_goods_info_panel);
            holder.tv_goods_name = (TextView) view.findViewById(R.id.tv_goods_name);
            holder.tv_goods_spec = (TextView) view.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) view.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) view.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView) view.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView) view.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
            holder.tv_check_pic = (TextView) view.findViewById(R.id.tv_check_pic);

        } else {
            holder = (ViewHolder) view.getTag();
        }

        // stock is hidden for this account
        String name = PreferenceUtils.getPrefString(mContext, "name", "");
        // The stored login name is compared with one fixed account. Any other name, including the
        // empty default, shows the stock line, and type 2 can still override this further down.
        if (name.equals("acme_user")) holder.tv_goods_Count.setVisibility(View.GONE);
        else holder.tv_goods_Count.setVisibility(View.VISIBLE);
        // Hidden first and shown again only when the item has a picture name or URL, so a recycled
        // row never keeps a stale picture link.
        holder.tv_check_pic.setVisibility(View.GONE);
        // With an empty list nothing is bound, and the view is returned with only the visibilities
        // above applied.
        if (getList().size() > 0) {
            GoodsWarehouse item = getList().get(position);
            holder.tv_goods_name.setText(item.getGoodsname());
            holder.tv_goods_spec.setText("规格：" + item.getSpec_name());
            holder.tv_goods_unit.setText("单位：" + item.getUnit());
            holder.tv_goods_barcode.setText("条码：" + item.getBarcode());
            holder.tv_goods_Count.setText("库存：" + Util.removeZero("" + item.getGoods_count()));
            holder.tv_goods_ChkNum.setText("盘点量：");
            String downCount = item.getDownCount();
            // A null counted quantity shows as an empty field rather than the text null.
            if (downCount == null) {
                holder.et_goods_ChkNum.setText("");
            } else {
                holder.et_goods_ChkNum.setText(Util.removeZero("" + downCount));
            }
            // Example: after setSelectPosition(3), only row 3 gets the blue stroke, and every
            // other row goes back to the common selector background.
            if (mSelectPosition == position) {
                holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
            } else {
                holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
            }
            if (!TextUtils.isEmpty(item.getPicname()) || !TextUtils.isEmpty(item.getPicurl()))
                holder.tv_check_pic.setVisibility(View.VISIBLE);
            holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener captures the position of the row as it is bound now, which is
                    // why it is replaced on every bind.
                    if (picClick != null) picClick.setItemPicClick(position);
                }
            });
            // With type 2, the inventory_stock_show preference decides stock visibility and
            // replaces the account-based choice made above. The preference counts as true when
            // unset.
            if (type == 2) {
                boolean inventory_stock = PreferenceUtils.getPrefBoolean(mContext, "inventory_stock_show", true);
                if (inventory_stock) holder.tv_goods_Count.setVisibility(View.VISIBLE);
                else holder.tv_goods_Count.setVisibility(View.GONE);
            }
            if (initOver != null && position == 0) {
                initOver.setItemInitOver(view);
            }
            if (TextUtils.isEmpty(item.getBarcode())) {
                holder.tv_goods_barcode.setVisibility(View.GONE);
            } else {
                holder.tv_goods_barcode.setVisibility(View.VISIBLE);
            }
            holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The copied code is the displayed text after the barcode label. For example,
                    // "条码：690123" splits into "" and "690123", and "690123" is copied. With
                    // nothing after the label, split returns fewer than two parts and nothing is
                    // copied.
                    String data = holder.tv_goods_barcode.getText().toString();

                    String[] split = data.split("条码：");
                    if (split.length > 1) {
                        ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                        cmb.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                        CustomToast.showToast(mContext, "复制成功");
                    }
                }
            });

            // The unit line is hidden when the item has no unit.
            if (TextUtils.isEmpty(item.getUnit())) {
                holder.tv_goods_unit.setVisibility(View.GONE);
            } else {
                holder.tv_goods_unit.setVisibility(View.VISIBLE);
            }

        }
        return view;
    }

    static class ViewHolder {
        private LinearLayout ll_goods_info_panel;
        private TextView tv_goods_name;
        private TextView tv_goods_spec;
        private TextView tv_goods_unit;//单位
        private TextView tv_goods_barcode;//条码
        private TextView tv_goods_Count;//库存
        private TextView tv_goods_ChkNum;
        private TextView et_goods_ChkNum;
        private TextView tv_check_pic;
    }


    /**
     * Stores the highlighted row and redraws the list, so the old row loses the blue stroke and
     * the new one gains it. Pass -1 to clear the highlight.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }
}

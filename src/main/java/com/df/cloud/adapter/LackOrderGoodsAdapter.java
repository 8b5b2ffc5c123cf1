/*
 * Binds shortage goods rows into the item_lack_goods layout, caching views in a ViewHolder kept in
 * the row tag. Position, spec, barcode and shortage count are shown behind Chinese label prefixes.
 * Tapping the barcode or position line copies the text after the prefix by splitting on it. A
 * picture tap is passed by row index to the listener set through setItemPicClick. The picture link
 * and the goods-number line appear only when the item has the matching data.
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.LackTradeBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class LackOrderGoodsAdapter extends BaseListAdapter<LackTradeBean.GoodslistBean> {

    private BaseQuickAdapter adapter;
    /**
     * Optional picture-tap callback; while it is null, tapping the picture link does nothing.
     */
    private ItemPicClick picClick;

    public void setItemPicClick(ItemPicClick itemPicClick) {
        this.picClick = itemPicClick;
    }

    public LackOrderGoodsAdapter(Activity activity, List<LackTradeBean.GoodslistBean> list) {
        super(activity, list);
    }

    @Override
    public View bindView(final int position, View view, ViewGroup parent) {

        ViewHolder viewHolder;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_lack_goods, null);
            viewHolder.ll_goods_info_panel = (LinearLayout) view.findViewById(R.id.ll_goods_info_panel);
            viewHolder.tv_goods_name = (TextView) view.findViewById(R.id.tv_goods_name);
            viewHolder.tv_spec_name = (TextView) view.findViewById(R.id.tv_goods_spec);
            viewHolder.tv_goods_barcode = (TextView) view.findViewById(R.id.tv_goods_barcode);
            viewHolder.tv_check_pic = (TextView) view.findViewById(R.id.tv_check_pic);
            viewHolder.tv_hw = (TextView) view.findViewById(R.id.tv_hw);
            viewHolder.tv_goods_no = (TextView) view.findViewById(R.id.tv_goods_no);
            viewHolder.tv_lack_count = (TextView) view.findViewById(R.id.tv_lack_count);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // These views are reset because a recycled row may carry the previous item's state. The
        // position line's final visibility is decided further down from the raw position name.
        viewHolder.tv_check_pic.setVisibility(View.GONE);
        viewHolder.tv_hw.setVisibility(View.VISIBLE);
        LackTradeBean.GoodslistBean bean = getList().get(position);
        // The "货位：" and "条码：" prefixes written here must stay identical to the strings the tap
        // handlers split on, or nothing will be copied.
        viewHolder.tv_hw.setText("货位：" + Util.stringVal(bean.getPositionsname()));
        viewHolder.tv_goods_name.setText(bean.getGoodsname());
        viewHolder.tv_spec_name.setText("规格：" + Util.stringVal(bean.getSpecname()));
        viewHolder.tv_goods_barcode.setText("条码：" + bean.getBarcode());
        // The shortage count is concatenated into a string before Util.removeZero formats it.
        viewHolder.tv_lack_count.setText("缺货量：" + Util.removeZero(bean.getLackcount() + ""));

        // Both branches set visibility, so an item without a goods number never shows the number
        // of a recycled row.
        if (!TextUtils.isEmpty(bean.getGoodsno())) {
            viewHolder.tv_goods_no.setVisibility(View.VISIBLE);
            viewHolder.tv_goods_no.setText("编号：" + bean.getGoodsno());
        } else {
            viewHolder.tv_goods_no.setVisibility(View.GONE);
        }

        // Only the picture URL is checked here; the picture link stays hidden from the reset above
        // when it is empty.
        if (!TextUtils.isEmpty(bean.getPicurl())) {
            viewHolder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        viewHolder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        // The position line is hidden when the item has no position name, whatever the label text
        // reads.
        viewHolder.tv_hw.setVisibility(TextUtils.isEmpty(bean.getPositionsname()) ? View.GONE : View.VISIBLE);
        viewHolder.tv_goods_barcode.setVisibility(!TextUtils.isEmpty(bean.getBarcode()) ? View.VISIBLE : View.GONE);

        final ViewHolder holder = viewHolder;
        viewHolder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splitting "条码：ABC123" on the prefix gives ["", "ABC123"], so index 1 is the bare
                // barcode. A text holding only the prefix gives fewer than two parts, and nothing
                // is copied.
                if (holder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]);

                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        viewHolder.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Applies the same prefix-split rule to the position line.
                if (holder.tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setText(holder.tv_hw.getText().toString().split("货位：")[1]);

                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        return view;
    }

    /**
     * Holds the views found once when a row is inflated; it is stored in the row's tag and read
     * back when the row is recycled.
     */
    public class ViewHolder {
        LinearLayout ll_goods_info_panel;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_barcode;
        TextView tv_check_pic;
        TextView tv_hw;
        TextView tv_goods_no;
        TextView tv_lack_count;
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }
}

/*
 * Binds each SerialNumberGoods entry to a row showing name, spec, barcode, number, a count of
 * recorded serials, quantity and remark, and turns taps into callbacks. The host registers three
 * listener interfaces, for the picture, quantity and remark buttons. Each callback receives only
 * the row position, so the host looks the item up in its own list. One selected position, set
 * through setSelectPosition, gives that row a blue outline. Tapping the barcode copies its value
 * to the clipboard and shows a toast.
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

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class NoOrderSerialGoodsAdapter extends BaseListAdapter<SerialNumberGoods> {

    /**
     * Position of the highlighted row. -1 matches no position, so no row is outlined until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    /**
     * Null until setItemPicClick is called. The click handler checks for null, so picture taps
     * before then do nothing; the other two listeners behave the same way.
     */
    private ItemPicClick picClick;

    public NoOrderSerialGoodsAdapter(Activity activity,
                                     List<SerialNumberGoods> data, int type) {
        super(activity, data);
    }

    public void setItemGoodsCountClick(ItemGoodsCountClick itemGoodsCountClick) {
        this.itemGoodsCountClick = itemGoodsCountClick;
    }

    private ItemGoodsCountClick itemGoodsCountClick;

    public void setItemGoodsMarkClick(ItemGoodsMarkClick goodsMarkClick) {
        this.goodsMarkClick = goodsMarkClick;
    }

    private ItemGoodsMarkClick goodsMarkClick;

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row inflates the layout and caches its views in a ViewHolder stored as the row's
        // tag. A recycled row takes that holder back from the tag and skips every findViewById
        // lookup.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_no_order_serial_goods, null);
            viewHolder.tv_goods_name = (TextView) convertView
                    .findViewById(R.id.tv_goods_name);
            viewHolder.tv_spec_name = (TextView) convertView
                    .findViewById(R.id.tv_goods_spec);
            viewHolder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            viewHolder.tv_goods_no = (TextView) convertView.findViewById(R.id.tv_goods_no);
            viewHolder.tv_goods_ChkNum = convertView.findViewById(R.id.tv_goods_ChkNum);
            viewHolder.tv_check_pic = convertView.findViewById(R.id.tv_check_pic);
            viewHolder.tv_goods_count = convertView.findViewById(R.id.tv_goods_count);
            viewHolder.tv_goods_mark = convertView.findViewById(R.id.tv_goods_mark);
            viewHolder.tv_update_mark = convertView.findViewById(R.id.tv_update_mark);
            viewHolder.ll_goods_info_panel = convertView.findViewById(R.id.ll_goods_info_panel);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        //隐藏按钮
        viewHolder.tv_check_pic.setVisibility(View.GONE);

        // Every label below is written on each bind because a recycled row still shows the
        // previous item's values. The picture button was hidden just above for the same reason.
        SerialNumberGoods goodsBean = getList().get(position);
        viewHolder.tv_goods_name.setText(goodsBean.getGoodsName());
        viewHolder.tv_spec_name.setText("规格：" + goodsBean.getSpecName());
        viewHolder.tv_goods_barcode.setText("条码：" + goodsBean.getBarCode());
        viewHolder.tv_goods_no.setText("编号：" + goodsBean.getGoodsNo());
        // Counts the comma-separated serials: "S1,S2,S3" gives 3, and a null or empty string gives
        // 0 without calling split. Java's split drops trailing empty pieces, so "S1,S2," gives 2.
        int callSum = TextUtils.isEmpty(goodsBean.getSerialArray()) ? 0 : goodsBean.getSerialArray().split(",").length;
        viewHolder.tv_goods_ChkNum.setText("已录/应录：" + callSum + "/");
        viewHolder.tv_goods_count.setText(Util.removeZero(goodsBean.getGoodsCount()));
        viewHolder.tv_goods_mark.setText(TextUtils.isEmpty(goodsBean.getMark()) ? "备注：" : "备注：" + goodsBean.getMark());
        // The picture button reappears only when the item has a picture name, so a recycled row
        // never keeps an earlier item's button.
        if (!TextUtils.isEmpty(goodsBean.getPicname())) {
            viewHolder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind so that the captured position matches the item the
        // recycled row currently shows.
        viewHolder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null)
                    picClick.setItemPicClick(position);
            }
        });

        // Only the row whose position equals mSelectPosition gets the blue outline. Every other
        // row is reset to the normal selector, which clears an outline left on a recycled view.
        if (mSelectPosition == position) {
            viewHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            viewHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        viewHolder.tv_update_mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goodsMarkClick != null)
                    goodsMarkClick.setGoodsMarkClick(position);
            }
        });

        ViewHolder finalViewHolder = viewHolder;
        viewHolder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the label at tap time rather than the bean. "条码：AB12" splits into "" and
                // "AB12", and the second part is copied. An empty barcode leaves no second part,
                // so nothing is copied.
                if (finalViewHolder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    // 复制数据到剪贴板
                    cm.setText(finalViewHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        viewHolder.tv_goods_count.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemGoodsCountClick != null)
                    itemGoodsCountClick.setItemGoodsCountClick(position);
            }
        });
        return convertView;
    }

    public class ViewHolder {
        TextView tv_goods_name;//商品名称
        TextView tv_spec_name;//规格名称
        TextView tv_goods_barcode;//条码
        TextView tv_goods_no;//编号
        TextView tv_goods_ChkNum;//已录/应录
        TextView tv_serial_in;//录入
        TextView tv_check_pic;//查看图片
        TextView tv_goods_count;//数量
        TextView tv_goods_mark;//备注
        TextView tv_update_mark;//修改备注
        LinearLayout ll_goods_info_panel;
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public interface ItemGoodsCountClick {
        void setItemGoodsCountClick(int position);
    }

    public interface ItemGoodsMarkClick {
        void setGoodsMarkClick(int position);
    }

    /**
     * Stores the highlighted position and calls notifyDataSetChanged so every visible row rebinds
     * and picks the outline or the normal background. Passing -1 clears the highlight, since no
     * row has that position.
     */
    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }

}

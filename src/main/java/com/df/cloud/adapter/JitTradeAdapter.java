/*
 * Binds picked goods detail rows and draws a blue stroke around the one row whose index was passed
 * to setSelectPosition. Views are looked up on every bind instead of through a holder. Spec, unit,
 * barcode, count and position are shown with Chinese label prefixes. Tapping the barcode copies
 * the raw barcode. Tapping the position copies the text after its prefix. Picture taps go to the
 * listener set through setOnItemPicClick.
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
import com.df.cloud.bean.JitTradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * 拣货商品明细适配器
 */
public class JitTradeAdapter extends BaseListAdapter<JitTradeGoods> {
    /**
     * -1 matches no row, since list positions start at 0, so no row is highlighted until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    private ItemPicClick itemPicClick;

    public JitTradeAdapter(Context context, List<JitTradeGoods> list) {
        super(context, list);
    }

    @Override
    public View bindView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = mInflater.inflate(R.layout.item_jit_picked_detail, null);
        }

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.ll_goods_info_panel);
        TextView tvName = (TextView) view.findViewById(R.id.tv_goods_name);
        TextView tvSpec = (TextView) view.findViewById(R.id.tv_goods_spec);
        TextView tvUnit = (TextView) view.findViewById(R.id.tv_goods_unit);
        TextView tvBarcode = (TextView) view.findViewById(R.id.tv_goods_barcode);
        TextView tvCount = (TextView) view.findViewById(R.id.tv_goods_Count);
        TextView tvChkNum = (TextView) view.findViewById(R.id.tv_goods_ChkNum);
        TextView checkPic = (TextView) view.findViewById(R.id.tv_check_pic);
        final TextView tv_goods_position = (TextView) view.findViewById(R.id.tv_goods_position);

        final JitTradeGoods mGoods = getList().get(position);
        checkPic.setVisibility(View.GONE);

        tvName.setText(mGoods.getGoodsname());
        // An empty or null spec name is shown as just the label. Unit and barcode are concatenated
        // directly, so a null value there appears as the text "null".
        tvSpec.setText("规格：" + (TextUtils.isEmpty(mGoods.getSpecname()) ? "" : mGoods.getSpecname()));
        tvUnit.setText("单位：" + mGoods.getUnit());
        tvBarcode.setText("条码：" + mGoods.getBarcode());
        tvCount.setText("数量：" + Util.removeZero(mGoods.getGoodscount()));
        tv_goods_position.setText("货位：" + (TextUtils.isEmpty(mGoods.getPositions_name()) ? "" : mGoods.getPositions_name()));

        // The down count is joined with an empty string so that Util.removeZero receives a string.
        tvChkNum.setText(Util.removeZero(mGoods.getGoods_downcount() + ""));

        // Both branches set the background, so a recycled view never keeps the highlight of the
        // row it showed before.
        if (mSelectPosition == position) {
            layout.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            layout.setBackgroundResource(R.drawable.bg_common_selector);
        }

        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            checkPic.setVisibility(View.VISIBLE);
        }

        // The barcode is copied from the item rather than the view, so the "条码：" prefix is not
        // included.
        tvBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                // 将文本内容放到系统剪贴板里。
                cm.setText(mGoods.getBarcode());

                CustomToast.showToast(mContext, "复制成功");
            }
        });

        // The position listener is attached only when the item has a position name.
        if (!TextUtils.isEmpty(mGoods.getPositions_name())) {
            tv_goods_position.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shown text is split on its own prefix, so "货位：A-01" yields ["", "A-01"]
                    // and index 1 is copied. A text holding only the prefix yields fewer than two
                    // parts, and nothing is copied.
                    if (tv_goods_position.getText().toString().split("货位：").length > 1) {
                        ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                        // 将文本内容放到系统剪贴板里。
                        cm.setText(tv_goods_position.getText().toString().split("货位：")[1]);

                        CustomToast.showToast(mContext, "复制成功");
                    }
                }
            });
        }

        checkPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemPicClick != null) {
                    itemPicClick.setOnItemPicClick(position);
                }
            }
        });

        return view;
    }

    /**
     * Stores the index and redraws every row, so the old highlight is cleared and the new one
     * drawn in the same pass.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    public void setOnItemPicClick(ItemPicClick itemListener) {
        this.itemPicClick = itemListener;
    }

    public interface ItemPicClick {
        void setOnItemPicClick(int position);
    }
}

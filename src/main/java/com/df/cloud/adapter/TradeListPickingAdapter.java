/*
 * Binds each TradeGoods item of a picking list into a row view, reusing recycled views. Each row
 * shows the quantity still to pick, the picked quantity, the location and its remark, optional
 * batch, flag, alias and stock lines, and the product image loaded through Glide. Which optional
 * lines appear is read from boolean preferences on every bind. Label sizes come from the string
 * given to setTextSize, so it must hold an integer before the first bind. Taps on the picked count
 * and the confirm button go to host-registered listeners, a barcode tap copies the barcode, and
 * setSelectPosition highlights one row.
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

import com.bumptech.glide.Glide;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.math.BigDecimal;
import java.util.List;

public class TradeListPickingAdapter extends BaseListAdapter<TradeGoods> {
    /**
     * Listener fields stay null until their setters are called, and each click handler checks for
     * null, so a tap with no listener registered does nothing.
     */
    private TradeListPickingAdapter.ItemPicClick itemPicClick;
    private TradeListPickingAdapter.ItemEdtClick itemEdtClick;
    private TradeListPickingAdapter.ItemToCountClick itemToCountClick;
    /**
     * Row indexes start at 0, so -1 means no row is highlighted.
     */
    private int mSelectPosition = -1;
    /**
     * Parsed with Integer.parseInt on every bind, so it must be a decimal integer string; null or
     * text such as "12.5" makes the parse throw.
     */
    private String textSize;

    public TradeListPickingAdapter(Context mContext, List<TradeGoods> list) {
        super(mContext, list);
    }

    public void setOnItemPicClick(TradeListPickingAdapter.ItemPicClick itemPicClick) {
        this.itemPicClick = itemPicClick;
    }

    public void setOnItemEdtClick(TradeListPickingAdapter.ItemEdtClick itemEdtClick) {
        this.itemEdtClick = itemEdtClick;
    }

    public void setOnItemToCountClick(TradeListPickingAdapter.ItemToCountClick itemToCountClick) {
        this.itemToCountClick = itemToCountClick;
    }
    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when the list has no recycled view to reuse; with a null
        // root, layout parameters declared on the item's root element are not applied.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_tradelist_picking_detail, null);
        }

        // Views are looked up on every bind because there is no holder cache.
        LinearLayout ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
        ImageView iv_mark = (ImageView) convertView.findViewById(R.id.iv_mark);
        TextView tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
        TextView tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
        TextView tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
        TextView tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
        TextView tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_needs_num);
        TextView et_goods_downCount = (TextView) convertView.findViewById(R.id.et_goods_downnum);
        TextView tvConfirm = (TextView) convertView.findViewById(R.id.tv_tocount);
        TextView tv_positionremark = (TextView) convertView.findViewById(R.id.tv_positionremark);
        TextView tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
        TextView tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
        TextView tv_position = (TextView) convertView.findViewById(R.id.tv_position);
        TextView tv_Batch = (TextView) convertView.findViewById(R.id.tv_batch);
        TextView tv_goods_flag = (TextView) convertView.findViewById(R.id.tv_goods_flag);
        TextView tv_goodsAlias = (TextView) convertView.findViewById(R.id.tv_alias);
        TextView tv_goods_stock = (TextView) convertView.findViewById(R.id.tv_goods_stock);
        ImageView iv_goods_img = (ImageView) convertView.findViewById(R.id.iv_goods_img);

        // Declared final so the click listeners created below can capture this row's goods object.
        final TradeGoods mGoods = getList().get(position);

        double goodsCount = mGoods.getGoods_count();
        double goodDownCount = mGoods.getGoods_downcount();
        // The done mark shows once the picked count reaches the needed count: needed 5 and picked
        // 5 shows it, needed 5 and picked 3 hides it. Both branches set visibility because a
        // recycled view keeps its previous state.
        if ((goodsCount) <= (goodDownCount)) {
            iv_mark.setVisibility(View.VISIBLE);
        } else {
            iv_mark.setVisibility(View.GONE);
        }
        tv_remark.setVisibility(View.VISIBLE);
        // An empty or null goods code leaves the label with nothing after it rather than printing
        // "null".
        tv_remark.setText("货品编号："+((TextUtils.isEmpty(mGoods.getGoods_code())) ? "" : mGoods.getGoods_code()));
        tv_check_pic.setVisibility(View.GONE);
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText("规格：" + ((TextUtils.isEmpty(mGoods.getSpec_name())) ? "" : mGoods.getSpec_name()));
        tv_goods_unit.setText("单位：" + mGoods.getUnit());
        tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
        // Shows the amount still to pick, computed by sub: count 5.0 and picked 3.0 give 2.0
        // before Util.removeZero. It turns negative if more was picked than needed.
        tv_goods_Count.setText(sub(mGoods.getGoods_count(), mGoods.getGoods_downcount()));
        et_goods_downCount.setText(Util.removeZero(String.valueOf(mGoods.getGoods_downcount())));
        tv_position.setText("货位：" + mGoods.getPosition_name());
        tv_positionremark.setText("货位备注：" + mGoods.getPosition_remark());
        // Only the row whose index equals mSelectPosition gets the blue stroke; every other row
        // gets the normal selector, which also clears the stroke left on a recycled view.
        if (mSelectPosition == position) {
            ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // 商品图片
        Glide.with(mContext)
                .load(mGoods.getPicurl())
                .error(R.drawable.icon_default_image)
                .placeholder(R.drawable.icon_default_image)
                .into(iv_goods_img);

        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount()) {
            iv_mark.setVisibility(View.VISIBLE);
        } else {
            iv_mark.setVisibility(View.GONE);
        }

        // The batch line needs both a non-empty batch value and the "goods_batch_is_show"
        // preference; otherwise it is hidden.
        if (!TextUtils.isEmpty(mGoods.getBatchinfo()) && PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false)) {
            tv_Batch.setText("批次：" + mGoods.getBatchinfo());
            tv_Batch.setVisibility(View.VISIBLE);
        } else {
            tv_Batch.setVisibility(View.GONE);
        }
        // The barcode line is hidden when there is no barcode, which also makes the copy tap below
        // unreachable.
        tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);
        // The flag line needs both the "goods_flag" preference and a non-empty flag value.
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false) ) {
            if(!TextUtils.isEmpty(mGoods.getGoods_flag())){
                tv_goods_flag.setVisibility(View.VISIBLE);
                tv_goods_flag.setText("货品标记：" + mGoods.getGoods_flag());
            }else{
                tv_goods_flag.setVisibility(View.GONE);
            }
        } else {
            tv_goods_flag.setVisibility(View.GONE);
        }
        // 货品别名
        tv_goodsAlias.setText("货品别名：" + Util.stringVal(mGoods.getGoodsAlias()));
        // The alias text is always filled in, but the line shows only when the
        // "TRADE_SHOW_GOODS_ALIAS" preference is on.
        if (PreferenceUtils.getPrefBoolean(mContext, "TRADE_SHOW_GOODS_ALIAS", false)) {
            tv_goodsAlias.setVisibility(View.VISIBLE);
        } else {
            tv_goodsAlias.setVisibility(View.GONE);
        }
        // 分仓库存
        tv_goods_stock.setText("分仓库存：" + Util.removeZero(Util.StringToDouble(mGoods.getStock()) + ""));
        // The stock text is set above in any case; the "goods_stock" preference only controls
        // whether it shows.
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_stock", false)) {
            tv_goods_stock.setVisibility(View.VISIBLE);
        } else {
            tv_goods_stock.setVisibility(View.GONE);
        }

        // Copies the raw barcode from the goods object rather than the labelled text. The
        // "trade_copy_not_allowed" preference blocks the copy and shows a toast instead.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PreferenceUtils.getPrefBoolean(mContext, "trade_copy_not_allowed", false)) {
                    CustomToast.showToast(mContext, "条码复制功能已关闭！");
                    return;
                }
                // The clipboard service is taken from the application-wide context held by
                // MyApplication, not from the adapter's context.
                ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cm.setText(mGoods.getBarcode());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemPicClick != null) {
                    itemPicClick.setOnItemPicClick(position);
                }
            }
        });
        // Passes the goods object itself, not its position, so the listener can read or change it
        // directly.
        et_goods_downCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemEdtClick != null) {
                    itemEdtClick.setOnItemEdtClick(mGoods);
                }
            }
        });
        // Like the picked-count tap, the confirm tap hands the whole goods object to its listener.
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemToCountClick != null) {
                    itemToCountClick.setOnItemToCountClick(mGoods);
                }
            }
        });
        // The confirm button is hidden when the "trade_hide_complete_picked" preference is on.
        if (PreferenceUtils.getPrefBoolean(mContext, "trade_hide_complete_picked", false)) {
            tvConfirm.setVisibility(View.GONE);
        }

        // Each size is textSize times 1.3 and is read as sp by setTextSize(float): "12" gives
        // 15.6. The count, alias and batch lines are not scaled.
        tv_goods_name.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_goods_spec.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_goods_unit.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_goods_barcode.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_positionremark.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_remark.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_position.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_goods_flag.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        tv_goods_stock.setTextSize((float) (Integer.parseInt(textSize)*1.3));

        return convertView;
    }

    /**
     * Pass -1 to clear the highlight. notifyDataSetChanged rebinds every visible row, so the
     * previously highlighted row also loses its stroke.
     */
    public void setSelectPosition(int selectPosition) {
        mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }

    /**
     * 提供精确的小数减法
     */
    private String sub(double v1, double v2) {
        // Building the BigDecimal from Double.toString uses the printed decimal form rather than
        // the exact binary value. That way 0.3 minus 0.1 gives 0.2 instead of 0.19999999999999998.
        BigDecimal b1 = new BigDecimal(Double.toString(v1));
        BigDecimal b2 = new BigDecimal(Double.toString(v2));
        // The exact difference is turned back into a double and then a string before
        // Util.removeZero formats it.
        return Util.removeZero("" + b1.subtract(b2).doubleValue());
    }

    /**
     * Reports the row index rather than the goods object.
     */
    public interface ItemPicClick {
        void setOnItemPicClick(int position);
    }

    /**
     * Receives the goods object of the row whose picked count was tapped.
     */
    public interface ItemEdtClick {
        void setOnItemEdtClick(TradeGoods mGoods);
    }

    /**
     * Receives the goods object of the row whose confirm button was tapped.
     */
    public interface ItemToCountClick {
        void setOnItemToCountClick(TradeGoods mGoods);
    }


}

/*
 * Binds picking goods into BaseQuickAdapter rows, showing for each item the amount still to pick
 * and the amount picked, plus optional name, spec, barcode, unit, remark, code and flag sections.
 * Section visibility comes from preferences read on every bind, while the manual-input restriction
 * is read once when the adapter is created. Callers mark the current item with setPosition. They
 * register three callbacks, each receiving the tapped PickingGoods: one for the count-entry link,
 * one for the picture link and one for the picked quantity.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class PickingOperationAsPositionAdapter extends BaseQuickAdapter<PickingGoods, BaseViewHolder> {
    private ItemPicClick tvCheckPicClick;
    private TvGoodsDownNumClick tvGoodsDownNumClick;
    private TvToCountClick tvToCountClick;
    private boolean settingIsDone = false;
    /**
     * Goods-count threshold above which manual count entry stays allowed while manual input is
     * restricted; any value below 0 makes the restriction hide the entry link for every item.
     */
    private int limitManualInputCount;
    /**
     * Read once from the "bPDAForbidInputGoodsCount_WavePicked" preference when the adapter is
     * constructed, so later preference changes need a new adapter.
     */
    private boolean limitManualInput = PreferenceUtils.getPrefBoolean(MyApplication.context,
            "bPDAForbidInputGoodsCount_WavePicked", false);

    /**
     * Adapter position of the highlighted item. It starts at 0, so the first row is highlighted by
     * default. setPosition does not refresh rows, so the caller must notify the adapter before the
     * change shows.
     */
    private int goodsIndex; // 选中的商品

    public PickingOperationAsPositionAdapter(List<PickingGoods> data, int limitManualInputCount) {
        super(R.layout.item_goods_as_position, data);
        this.limitManualInputCount = limitManualInputCount;
    }

    public void setPosition(int goodsIndex) {
        this.goodsIndex = goodsIndex;
    }

    @Override
    protected void convert(final BaseViewHolder holder, final PickingGoods mGoods) {


        holder.setText(R.id.tv_goods_name, mGoods.getGoods_name());
        holder.setText(R.id.tv_goods_spec, mGoods.getSpec_name());
        holder.setText(R.id.tv_goods_barcode, mGoods.getBarcode());
        holder.setText(R.id.tv_goods_unit, mGoods.getUnit());
        // The remaining amount is required minus picked; for example, 5 required and 2 picked
        // shows 3.
        holder.setText(R.id.tv_goods_needs_num,
                Util.removeZero("" + (mGoods.getGoods_count() - mGoods.getGoods_downcount())));
        holder.setText(R.id.tv_goods_downnum, Util.removeZero("" + mGoods.getGoods_downcount()));
        holder.setText(R.id.tv_goods_positionremark,
                TextUtils.isEmpty(mGoods.getPositionremark()) ? "" : mGoods.getPositionremark());
        holder.setText(R.id.tv_goods_code, mGoods.getGoodsno());
        holder.setText(R.id.tv_goods_flag, "货品标记：" + mGoods.getGoods_flag());


        holder.setVisible(R.id.tv_check_pic,
                !TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl()));
        // The count-entry link shows when manual input is allowed, or when it is restricted and
        // the item's count exceeds the threshold. With the restriction on and a threshold of 10, a
        // count of 12 shows it and a count of 10 or 8 hides it; a threshold of -1 hides it for
        // every item.
        holder.setVisible(R.id.tv_tocount, !limitManualInput
                || (limitManualInputCount > -1 && mGoods.getGoods_count() > limitManualInputCount));
        // The stock-out link and the next-location block are always hidden in this adapter.
        holder.setVisible(R.id.tv_stockout, false);
        holder.setVisible(R.id.ll_next_position, false);
        // The flag row, whose text is always filled above, shows only when the "goods_flag"
        // preference is on (default false) and the goods has a non-empty flag.
        holder.setVisible(R.id.tv_goods_flag, PreferenceUtils.getPrefBoolean(mContext, "goods_flag", false)
                && !TextUtils.isEmpty(mGoods.getGoods_flag()));

        final TextView tv_goods_barcode = holder.getView(R.id.tv_goods_barcode);

        // Tapping the barcode copies its displayed text to the system clipboard and confirms with
        // a toast.
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setText(tv_goods_barcode.getText().toString());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        setSingleSetting(holder);

        // The highlight compares the holder's adapter position with goodsIndex, so it follows
        // positions rather than the goods object.
        if (holder.getAdapterPosition() == goodsIndex) {
            holder.setBackgroundRes(R.id.ll_goods, R.drawable.common_blue_gray_stroke);
        } else {
            holder.setBackgroundRes(R.id.ll_goods, R.drawable.bg_common_gray_selector);
        }
        final TextView tocount = holder.getView(R.id.tv_tocount);
        final TextView checkPic = holder.getView(R.id.tv_check_pic);
        final TextView tv_downnum = holder.getView(R.id.tv_goods_downnum);
        // These listeners are replaced on each bind so they capture the item now shown; each one
        // passes the PickingGoods itself and does nothing while its callback is unset.
        tocount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvToCountClick != null) {
                    tvToCountClick.setOnTvToCountClick(mGoods);
                }
            }
        });
        checkPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvCheckPicClick != null) {
                    tvCheckPicClick.setItemPicClick(mGoods);
                }
            }
        });
        tv_downnum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tvGoodsDownNumClick != null) {
                    tvGoodsDownNumClick.setTvGoodsDownNumClick(mGoods);
                }
            }
        });

    }

    /**
     * Toggles each optional section from its own preference on every bind. Every section defaults
     * to shown except the goods code, which defaults to hidden, and the next-location text is
     * always hidden.
     */
    private void setSingleSetting(BaseViewHolder holder) {

        holder.setVisible(R.id.ll_wave_goods,
                PreferenceUtils.getPrefBoolean(mContext, "wave_goods_is_show", true));
        holder.setVisible(R.id.ll_wave_spec,
                PreferenceUtils.getPrefBoolean(mContext, "wave_spec_is_show", true));
        holder.setVisible(R.id.ll_barcode,
                PreferenceUtils.getPrefBoolean(mContext, "wave_barcode_is_show", true));
        holder.setVisible(R.id.ll_unit,
                PreferenceUtils.getPrefBoolean(mContext, "wave_unit_is_show", true));
        holder.setVisible(R.id.ll_position_remark,
                PreferenceUtils.getPrefBoolean(mContext, "wave_remark_is_show", true));
        holder.setVisible(R.id.tv_next_position, false);
        holder.setVisible(R.id.ll_goods_code,
                PreferenceUtils.getPrefBoolean(mContext, "wave_goods_code", false));
        holder.setVisible(R.id.ll_picked,
                PreferenceUtils.getPrefBoolean(mContext, "wave_picked_is_show", true));


    }

    public void setOnTvToCountClick(TvToCountClick tvToCountClick) {
        this.tvToCountClick = tvToCountClick;
    }

    public void setItemPicClick(ItemPicClick tvCheckPicClick) {
        this.tvCheckPicClick = tvCheckPicClick;
    }

    public void setTvGoodsDownNumClick(TvGoodsDownNumClick tvGoodsDownNumClick) {
        this.tvGoodsDownNumClick = tvGoodsDownNumClick;
    }

    public interface ItemPicClick {
        void setItemPicClick(PickingGoods goods);
    }

    public interface TvGoodsDownNumClick {
        void setTvGoodsDownNumClick(PickingGoods goods);
    }

    public interface TvToCountClick {
        void setOnTvToCountClick(PickingGoods goods);
    }

}

/*
 * Renders each goods line of a picking list as a row with name, spec, unit, barcode, required
 * quantity, location, and an optional batch and picture, with display switches read from
 * PreferenceUtils. The picture switch is read once when the adapter is built, while the batch and
 * location-mode switches are read again on every bind. A caller highlights one row with
 * setSelectPosition. It can also register an ItemPicClick to hear taps on a row's picture or
 * picture link, and that callback receives the row position.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PickingGoods;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * 需要拣货的商品单据
 */
public class PickingAdapter extends BaseListAdapter<PickingGoods> {
    /**
     * Position of the highlighted row; -1 matches no row because list positions start at 0, so
     * nothing is highlighted until setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    /**
     * Cached from the "wave_pic_is_show" preference (default true) in the constructor, so a later
     * change to that preference only shows in a newly built adapter.
     */
    private boolean showPic;

    public PickingAdapter(Context context, List<PickingGoods> list) {
        super(context, list);
        showPic = PreferenceUtils.getPrefBoolean(context, "wave_pic_is_show", true);
    }

    @Override
    public View bindView(final int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is, and every view below is looked up again and reset on
        // each bind, so no value from the previously shown item remains.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_picking_detail, null);
        }
        final LinearLayout goodsInfoPanel = (LinearLayout) view.findViewById(R.id.ll_goods_info_panel); // 左边的商品信息版块
        final TextView txtGoodsName = (TextView) view.findViewById(R.id.tv_goods_name);  // 显示这个商品的名称
        final TextView txtGoodsSpec = (TextView) view.findViewById(R.id.tv_goods_spec); // 显示这个商品的规格
        final TextView tv_unit = (TextView) view.findViewById(R.id.tv_goods_unit);
        final TextView txtGoodsBarcode = (TextView) view.findViewById(R.id.tv_goods_barcode); // 显示这个商品的条码
        final TextView txtGoodsCount = (TextView) view.findViewById(R.id.tv_goods_Count); // 显示这个商品需要拣货的数量
        final TextView txtGoodsDownCount = (TextView) view.findViewById(R.id.tv_goods_ChkNum); // 显示这个商品的货位
        final TextView tv_positionremark = (TextView) view.findViewById(R.id.tv_positionremark); // 显示这个商品的货位备注
        final TextView tvCheckPic = (TextView) view.findViewById(R.id.tv_check_pic);
        final TextView tvBatch = (TextView) view.findViewById(R.id.tv_batch);
        final ImageView ivGoodsPic = (ImageView) view.findViewById(R.id.iv_goods_img);
        final PickingGoods goods = getList().get(position);
        final ImageView ivMark = (ImageView) view.findViewById(R.id.iv_mark);
        // Chooses which location fields appear: 0 shows only the location name, 1 only the
        // location remark, 2 both, and any other value behaves like 0.
        int type = PreferenceUtils.getPrefInt(mContext, "positiontype", 0);
        double downCount = goods.getGoods_downcount();
        double needsCount = goods.getGoods_count();
        // The done mark appears once the picked amount reaches or passes the required amount: 3
        // needed and 3 picked shows it, while 3 needed and 2 picked hides it.
        if (needsCount <= downCount) {
            ivMark.setVisibility(View.VISIBLE);
        } else {
            ivMark.setVisibility(View.GONE);
        }
        // Batch text needs both the "goods_batch_is_show" preference (default false) and a
        // non-empty batch string.
        if (PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false)
                && !TextUtils.isEmpty(goods.getBatchinfo())) {
            tvBatch.setVisibility(View.VISIBLE);
            tvBatch.setText("批次：" + goods.getBatchinfo());
        } else {
            tvBatch.setVisibility(View.GONE);
        }
        switch (type) {
            case 0:
                txtGoodsDownCount.setVisibility(View.VISIBLE);
                tv_positionremark.setVisibility(View.GONE);
                break;
            case 1:
                txtGoodsDownCount.setVisibility(View.GONE);
                tv_positionremark.setVisibility(View.VISIBLE);
                break;
            case 2:
                txtGoodsDownCount.setVisibility(View.VISIBLE);
                tv_positionremark.setVisibility(View.VISIBLE);
                break;
            default:
                txtGoodsDownCount.setVisibility(View.VISIBLE);
                tv_positionremark.setVisibility(View.GONE);
                break;
        }
        txtGoodsName.setText(goods.getGoods_name());

        txtGoodsSpec.setText("规格：" + goods.getSpec_name());
        tv_unit.setText("单位：" + goods.getUnit());

        txtGoodsBarcode.setText("条码：" + goods.getBarcode());

        // The count is turned into its string form and passed through Util.removeZero before it is
        // shown.
        txtGoodsCount.setText("数量：" + Util.removeZero(goods.getGoods_count() + ""));

        txtGoodsDownCount.setText("货位：" + goods.getPosition_name());

        tv_positionremark.setText("货位备注：" + goods.getPositionremark());

        // 将当前选中的这个Item的背景颜色变化
        if (mSelectPosition == position) {
            goodsInfoPanel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            goodsInfoPanel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // With pictures on, Glide loads the picture URL and shows the default image while loading
        // or on error. With pictures off, the thumbnail is hidden, and a text link takes its place
        // when the goods has either a picture name or a picture URL.
        if (showPic) {
            Glide.with(mContext).
                    load(goods.getPicurl())
                    .error(R.drawable.icon_default_image)
                    .placeholder(R.drawable.icon_default_image)
                    .into(ivGoodsPic);
            ivGoodsPic.setVisibility(View.VISIBLE);
            tvCheckPic.setVisibility(View.GONE);
        } else {
            ivGoodsPic.setVisibility(View.GONE);
            if (!TextUtils.isEmpty(goods.getPicname()) || !TextUtils.isEmpty(goods.getPicurl())) {
                tvCheckPic.setVisibility(View.VISIBLE);
            } else {
                tvCheckPic.setVisibility(View.GONE);
            }
        }

        // Both listeners are set again on every bind, so the captured position always belongs to
        // the item now shown in this recycled view; a tap does nothing while no ItemPicClick is
        // set.
        tvCheckPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        ivGoodsPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        return view;
    }

    // 设置当前需要显示颜色的Item位置
    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        // Refreshes all rows, so the previously highlighted row drops its stroke and the new one
        // gains it.
        notifyDataSetChanged();
    }

    private ItemPicClick picClick;

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    /**
     * Receives the row position, not the goods object, so the caller looks the item up itself.
     */
    public interface ItemPicClick {
        void setItemPicClick(int positon);
    }

}

/*
 * Binds the rows of an assembly or disassembly document. Row 0 is the finished good, and each
 * later row is a raw material whose displayed quantity is scaled from row 0's count. setType
 * switches the count label, the material caption and whether the storage-location row is shown.
 * setSelectPosition outlines one row in blue. Location-change and picture taps are passed out with
 * the row position, and barcode or location taps copy that text to the clipboard.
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
import com.df.cloud.bean.AssembleGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.math.BigDecimal;
import java.util.List;

public class PackageAndTeardownAdapter extends BaseListAdapter<AssembleGoods> {
    private ItemPicClick picClick;
    private ItemHwClick itemHwClick;
    /**
     * A value of -1 means no row is outlined.
     */
    private int mSelectPosition = -1;
    private int type = 1;//1---组装；其他---拆卸

    public PackageAndTeardownAdapter(Context context, List<AssembleGoods> list) {
        super(context, list);
    }

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    public void setOnItemHwClick(ItemHwClick itemHwClick) {
        this.itemHwClick = itemHwClick;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public View bindView(final int position, View view, ViewGroup parent) {
        // No holder is cached, so every bind looks up all child views again on the new or reused
        // row.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_package_teardown, null);
        }
        final LinearLayout goodsInfoPanel = (LinearLayout) view.findViewById(R.id.ll_goods_info_panel);
        final TextView tvGoodsName = (TextView) view.findViewById(R.id.tv_goods_name);
        final TextView tvGoodsSpec = (TextView) view.findViewById(R.id.tv_goods_spec);
        final TextView tvGoodsUnit = (TextView) view.findViewById(R.id.tv_goods_unit);
        final TextView tvGoodsBarcode = (TextView) view.findViewById(R.id.tv_goods_barcode);
        final TextView tvGoodsCount = (TextView) view.findViewById(R.id.tv_goods_Count);
        //材料数量
        final TextView tvGoodsChkNum = (TextView) view.findViewById(R.id.tv_goods_ChkNum);
        TextView tvDes = (TextView) view.findViewById(R.id.tv_des);
        TextView tvCheckPic = (TextView) view.findViewById(R.id.tv_check_pic);
        final LinearLayout llPosition = (LinearLayout) view.findViewById(R.id.ll_position);
        TextView tv_hw = (TextView) view.findViewById(R.id.tv_hw);
        TextView tvHwChange = (TextView) view.findViewById(R.id.tv_hw_change);
        final TextView tvGoodsNo = (TextView) view.findViewById(R.id.tv_goods_no);
        final AssembleGoods mGoods = getList().get(position);

        //隐藏图片检查入口
        tvCheckPic.setVisibility(View.GONE);
        tvGoodsName.setText(mGoods.getGoodsname());
        tvGoodsSpec.setText("规格：" + mGoods.getSpecname());
        tvGoodsUnit.setText("单位：" + mGoods.getUnit());
        tvGoodsBarcode.setText("条码：" + mGoods.getBarcode());
        tvGoodsNo.setText("编码：" + mGoods.getGoodsno());
        String tvGoodsCountText = "";
        if (type == 1) {
            tvGoodsCountText = "组装数量：";
            tvDes.setText("原料( 出库 )");
        } else {
            tvGoodsCountText = "拆卸数量：";
            tvDes.setText("原料( 入库 )");
        }
        tvGoodsCount.setText(tvGoodsCountText);

        if (position == 0) { //成品材料数量展示
            tvGoodsChkNum.setText(Util.removeZero(mGoods.getGoodsCount() + ""));
        } else { //原料材料数量计算
            Double ctNum;
            // The quantity is row 0's goodsCount times this row's num, divided by row 0's num; the
            // remainder test only decides whether rounding is needed. For example, row 0 with
            // count 3 and num 2, and this row with num 4, gives 12 % 2 == 0, so 6. With num 5 it
            // gives 15 % 2 = 1, so 7.5 after rounding.
            if ((getList().get(0).getGoodsCount() * Double.parseDouble(mGoods.getNum())) % Double.parseDouble(getList().get(0).getNum()) == 0) {//整除
                ctNum = getList().get(0).getGoodsCount() * Double.parseDouble(mGoods.getNum()) / Double.parseDouble(getList().get(0).getNum());
            } else {
                // The result is rounded half up to two decimals. A zero num on row 0 makes the
                // quotient infinite, which the BigDecimal constructor rejects with a
                // NumberFormatException.
                ctNum = new BigDecimal(getList().get(0).getGoodsCount() * Double.parseDouble(mGoods.getNum())
                        / Double.parseDouble(getList().get(0).getNum())).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
            }
            // The value is written back onto the item, so the stored material amount exists only
            // for rows that have been bound, and it is recomputed from row 0 on each bind.
            mGoods.setMaterialNum(ctNum + "");
            tvGoodsChkNum.setText(Util.removeZero(ctNum + ""));

        }

        // The location row appears only for assembly (type 1).
        if (type == 1) {
            llPosition.setVisibility(View.VISIBLE);
            tv_hw.setText("货位：" + Util.stringVal(mGoods.getPositionName()));
        } else {
            llPosition.setVisibility(View.GONE);
        }

        //货位切换
        tvHwChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Listeners are rebuilt on each bind so they capture this row's current position,
                // not the one the recycled view first held.
                if (itemHwClick != null) {
                    itemHwClick.setOnHwClick(position);
                }
            }
        });

        // The material caption is visible only above row 1, so it heads the raw-material block
        // once.
        if (position == 1) {
            tvDes.setVisibility(View.VISIBLE);
        } else {
            tvDes.setVisibility(View.GONE);
        }

        if (mSelectPosition == position) {
            goodsInfoPanel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            goodsInfoPanel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        //判断是否有图片，有的话详情按钮可点
        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            tvCheckPic.setVisibility(View.VISIBLE);
        }
        tvCheckPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        //条码复制
        tvGoodsBarcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);
        tvGoodsBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(mGoods.getBarcode());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        //货位复制
        tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location text is split on its "货位：" label and copied only when something
                // follows it; for example, "货位：A-01" copies "A-01".
                if (tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }

            }
        });
        return view;
    }

    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        // notifyDataSetChanged rebinds the visible rows, which clears the old outline and draws
        // the new one.
        notifyDataSetChanged();
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public interface ItemHwClick {
        void setOnHwClick(int position);
    }
}

/*
 * Binds InspectionGoods rows for receiving against a purchase order. Each row shows goods details,
 * the ordered quantity, the quantity entered so far, the remaining due quantity, a location and,
 * when present, a nested list of batches. The location comes from the item's recommended location.
 * If there is none, it comes from the first entry with status 1 in the item's JSON location list,
 * and that entry is written back to the item. Callbacks registered through the setters report taps
 * on the picture, serial-number and change-location controls by row position, and
 * setSelectPosition highlights one row.
 */
package com.df.cloud.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.bean.InspectionGoods;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class InspectionOrderAdapter extends BaseListAdapter<InspectionGoods> {
    /**
     * -1 highlights no row.
     */
    private int mSelectPosition = -1;
    private ItemPicClick picClick;
    private ItemInputSnClick itemInputSnClick;
    private ItemHwChangeClick itemHwChangeClick;
    /**
     * initBatchAdapter rebuilds this for every row that has batches, and the result is attached to
     * that row's RecyclerView. The field holds whichever batch adapter was built last.
     */
    private BaseQuickAdapter adapter;

    public InspectionOrderAdapter(Activity context, List<InspectionGoods> list) {
        super(context, list);
    }

    /**
     * Told the row position when the change-location control is tapped.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    /**
     * Told the row position when a row's picture link is tapped; that link shows only when the
     * item has a picture name or URL.
     */
    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public void setItemPicClick(ItemPicClick itemPicClick) {
        picClick = itemPicClick;
    }

    /**
     * Told the row position when the serial-number tag is tapped; that tag shows only for items
     * whose bSN is "1".
     */
    public interface ItemInputSnClick {
        void setItemInputSnClick(int position);
    }

    public void setItemInputSnClick(ItemInputSnClick itemInputSnClick) {
        this.itemInputSnClick = itemInputSnClick;
    }


    /**
     * Builds or reuses a row, then resets the picture link, location, serial tag and batch views
     * on every call, because a recycled row keeps its old state. Binding can also write a
     * recommended location back into the item, so it changes the data as well as the view.
     */
    @Override
    public View bindView(final int position, View view, ViewGroup parent) {

        final ViewHolder holder;

        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_instock_by_purchase_direct, null);
            holder.ll_goods_info_panel = (LinearLayout) view.findViewById(R.id.ll_goods_info_panel);
            holder.tv_goods_name = (TextView) view.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) view.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) view.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) view.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView) view.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView) view.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) view.findViewById(R.id.et_goods_ChkNum);
            holder.tv_allgoods_Count = (TextView) view.findViewById(R.id.tv_allgoods_Count);
            holder.tv_check_pic = (TextView) view.findViewById(R.id.tv_check_pic);
            holder.tv_hw = (TextView) view.findViewById(R.id.tv_hw);
            holder.tv_change_hw = (TextView) view.findViewById(R.id.tv_hw_change);
            holder.tv_serial_tag = (TextView) view.findViewById(R.id.tv_serial_tag);
            holder.ll_position = (LinearLayout) view.findViewById(R.id.ll_position);
            holder.ll_batch = (LinearLayout) view.findViewById(R.id.ll_batch);
            holder.rl_batch = (RecyclerView) view.findViewById(R.id.rl_batch);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.tv_check_pic.setVisibility(View.GONE);
        holder.tv_hw.setVisibility(View.VISIBLE);
        InspectionGoods item = getList().get(position);
        // An empty or null location name shows as the bare label. The recommendation logic further
        // down may replace this text.
        String positionName = "";
        if (!TextUtils.isEmpty(item.getPositionName())) {
            positionName = item.getPositionName();
        }
        holder.tv_hw.setText("货位：" + positionName);
        holder.tv_goods_name.setText(item.getGoodsName());
        holder.tv_spec_name.setText("规格：" + item.getSpecName());
        holder.tv_goods_unit.setText("单位：" + item.getUnit());
        holder.tv_goods_barcode.setText("条码：" + item.getBarCode());
        holder.tv_goods_Count.setText("订购量：" + Util.removeZero("" + item.getPurCount()));
        holder.tv_goods_ChkNum.setText("数量：");
        // A null entered quantity counts as 0, both for display and for the due calculation.
        String goodsCount = item.getGoodsCount();
        if (goodsCount == null) {
            goodsCount = "0";
        }
        Double allGoodsCount = 0.0;
        // The due quantity is ordered minus entered, clamped at 0. Example: ordered 10 and entered
        // 4 shows 6; entered 12 shows 0 instead of -2.
        Double goods = Double.valueOf(item.getPurCount()) - Double.valueOf(goodsCount);
        if (goods < 0) {
            goods = 0.0;
        }
        allGoodsCount = goods;
        holder.tv_allgoods_Count.setText("应到量：" + Util.removeZero(String.valueOf(allGoodsCount)));
        holder.et_goods_ChkNum.setText(Util.removeZero(goodsCount));
        // Only the row matching mSelectPosition gets the blue stroke; every other row gets the
        // common selector background.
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
                if (picClick != null) picClick.setItemPicClick(position);
            }
        });
        // The location row stays hidden unless there is a recommended location or a non-empty
        // location list.
        holder.ll_position.setVisibility(View.GONE);
        // A stored recommendation takes priority and replaces the location name set above.
        if (!TextUtils.isEmpty(item.getRecommendPostion())) {
            holder.tv_hw.setText("货位：" + item.getRecommendPostion());
            holder.ll_position.setVisibility(View.VISIBLE);
            holder.tv_change_hw.setVisibility(View.VISIBLE);
        } else {
            // The JSON location list is parsed here. The first entry with status 1 becomes the
            // shown location and is saved as the recommendation, so later binds of this item take
            // the branch above.
            List<PositionInfo> infos = JSONArray.parseArray(item.getPositionlist(), PositionInfo.class);
            if (infos != null && infos.size() > 0) {
                for (PositionInfo info : infos) {
                    if (info.getPosition_status().equals("1")) {
                        holder.tv_hw.setText("货位：" + info.getPosition_name());
                        item.setRecommendPostion(info.getPosition_name());
                        break;
                    }
                }
                // If no entry has status 1, the label stays bare, but the location row and the
                // change control still show.
                if (TextUtils.isEmpty(item.getRecommendPostion())) {
                    holder.tv_hw.setText("货位：");
                }
                holder.ll_position.setVisibility(View.VISIBLE);
                holder.tv_change_hw.setVisibility(View.VISIBLE);
            }
        }
        // The listener captures this row's position and is reset on every bind.
        holder.tv_change_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwChangeClick != null) itemHwChangeClick.setOnHwChangeClick(position);
            }
        });

        // bSN is compared as a string, so null or any value other than "1" hides the serial tag.
        if ("1".equals(item.getbSN())) {
            holder.tv_serial_tag.setVisibility(View.VISIBLE);
        } else {
            holder.tv_serial_tag.setVisibility(View.GONE);
        }

        holder.tv_serial_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemInputSnClick != null) {
                    itemInputSnClick.setItemInputSnClick(position);
                }
            }
        });
        // Any non-null batch list, even an empty one, shows the batch section. A new layout
        // manager and a new adapter are attached on every bind.
        if (item.getBatchlist() != null) {
            holder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(manager);
            initBatchAdapter(item);
            holder.rl_batch.setAdapter(adapter);
        } else {
            holder.ll_batch.setVisibility(View.GONE);
        }


        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(item.getBarCode()) ? View.GONE : View.VISIBLE);
        holder.tv_hw.setVisibility(TextUtils.isEmpty(holder.tv_hw.getText().toString()) ? View.GONE : View.VISIBLE);
        ViewHolder finalHolder = holder;
        // Copies the barcode after its label. With nothing after the label, split gives fewer than
        // two parts and nothing is copied.
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = finalHolder.tv_goods_barcode.getText().toString();

                String[] split = data.split("条码：");
                if (split.length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    cmb.setText(finalHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        // Copies the location after its label. With only the bare label, nothing is copied.
        holder.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String data = finalHolder.tv_hw.getText().toString();

                String[] split = data.split("货位：");
                if (split.length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    cmb.setText(finalHolder.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return view;
    }

    /**
     * Builds a BaseQuickAdapter over mGoods' own batch list, so lock changes made here edit the
     * item's batch beans directly.
     */
    private void initBatchAdapter(InspectionGoods mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>
                (R.layout.item_batch, mGoods.getBatchlist()) {
            @Override
            protected void convert(final BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " )" + " x " + Util.removeZero("" + item.getBatchCount()));
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" + Util.removeZero("" + item.getBatchCount()));

                // A locked batch shows the closed-lock icon; an unlocked batch shows the open one.
                if (item.isBatchLocking()) {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                } else {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
                }

                TextView textView = helper.getView(R.id.tv_batch_tag);

                // The tag shows on the first batch only. Other rows use INVISIBLE rather than
                // GONE, which keeps the tag's space reserved.
                if (helper.getAdapterPosition() == 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }

                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (item.isBatchLocking()) {
                            // unlock only this batch, lock all others
                            List<BatchinfoBean> batchlist = mGoods.getBatchlist();
                            for (BatchinfoBean bean : batchlist) {
                                bean.setBatchLocking(true);
                            }
                            item.setBatchLocking(false);
                            // Every row is redrawn because any batch's lock icon may have changed.
                            // Example: with A locked and B unlocked, tapping A unlocks A and locks
                            // B.
                            notifyDataSetChanged();
                        } else {
                            // Locking an unlocked batch affects only this batch and updates its
                            // icon in place without a redraw. Afterwards, every batch may be
                            // locked.
                            item.setBatchLocking(true);
                            helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);

                        }

                    }
                });
            }
        };

    }

    /**
     * Caches a row's child views in the view tag so recycled rows skip the lookups.
     */
    public class ViewHolder {
        LinearLayout ll_goods_info_panel;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;//单位
        TextView tv_goods_barcode;//条码
        TextView tv_goods_Count;//订购数
        TextView tv_goods_ChkNum;
        TextView et_goods_ChkNum;
        TextView tv_allgoods_Count; //应到量
        TextView tv_check_pic;
        TextView tv_hw;
        TextView tv_change_hw;
        TextView tv_serial_tag;
        LinearLayout ll_position;
        LinearLayout ll_batch;
        RecyclerView rl_batch;
    }

    /**
     * Stores the highlighted row and redraws the list so the stroke moves to it. Pass -1 to clear
     * the highlight.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }
}

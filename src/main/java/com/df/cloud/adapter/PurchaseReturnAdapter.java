/*
 * Binds InstockGoods rows for a purchase-return screen, caching views in a ViewHolder kept in the
 * row tag and resetting optional views on each bind. Each row shows the arrival quantity and an
 * editable return quantity. It chooses a position either from the "Precise_open" preference or
 * from the item's JSON position list, and when it uses the list it writes the chosen name and id
 * back into the item. A nested batch list edits lock flags on the item's batches. Taps on the
 * position-change and picture views report the row index through the registered callbacks, and the
 * barcode and position labels copy their values. setSelectPosition moves the highlight.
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
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.model.InstockGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class PurchaseReturnAdapter extends BaseListAdapter<InstockGoods> {
    /**
     * Index of the highlighted row; -1 matches no row.
     */
    private int mSelectPosition = -1;
    /**
     * Replaced by initBatchAdapter for each row that shows batches, then attached to that row's
     * RecyclerView.
     */
    private BaseQuickAdapter adapter;
    /**
     * Filled once per inflated row and recovered from the view tag when the row is recycled.
     */
    public class ViewHolder
    {
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_goods_Count;
        TextView tv_goods_ChkNum;
        TextView et_goods_ChkNum;
        TextView tv_allgoods_Count;
        TextView tv_check_pic;
        TextView tv_arrival_goods_Count;
        TextView tv_hw;
        LinearLayout ll_goods_info_panel;
        TextView tv_hw_change;
        LinearLayout ll_batch;
        RecyclerView rl_batch;
    }

    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    private PurchaseReturnAdapter.ItemHwChangeClick itemHwChangeClick;

    public void setOnItemHwChangeClick(PurchaseReturnAdapter.ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    private PurchaseReturnAdapter.ItemPicClick picClick;

    public void setItemPicClick(PurchaseReturnAdapter.ItemPicClick itemPicClick) {
        this.picClick = itemPicClick;
    }

    public PurchaseReturnAdapter(Activity mContext, List<InstockGoods> list) {
        super(mContext,list);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_instock_check, null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.tv_goods_name = (TextView)convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView)convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView)convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView)convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView)convertView.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView)convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView)convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_allgoods_Count = (TextView)convertView.findViewById(R.id.tv_allgoods_Count);
            holder.tv_check_pic = convertView.findViewById(R.id.tv_check_pic);
            holder.tv_arrival_goods_Count = convertView.findViewById(R.id.tv_arrival_goods_Count);
            holder.tv_hw = convertView.findViewById(R.id.tv_hw);
            holder.tv_hw_change = convertView.findViewById(R.id.tv_hw_change);
            holder.ll_batch = convertView.findViewById(R.id.ll_batch);
            holder.rl_batch = convertView.findViewById(R.id.rl_batch);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cleared first because a recycled row may still show the previous item's picture link.
        holder.tv_check_pic.setVisibility(View.GONE);

        InstockGoods mGoods = getList().get(position);
        // This panel and the position panel are not cached in the holder, so they are looked up in
        // the row view on every bind.
        convertView.findViewById(R.id.ll_goods_count).setVisibility(View.GONE);

        holder.tv_goods_name.setText(mGoods.getGoodsName());
        holder.tv_spec_name.setText("规格："+mGoods.getSpecName());
        holder.tv_goods_unit.setText("单位："+mGoods.getUnit());
        holder.tv_goods_barcode.setText("条码："+mGoods.getBarCode());
        holder.tv_goods_Count.setVisibility(View.GONE);
        holder.tv_goods_ChkNum.setText("退货量：");
        String chkNum = mGoods.getChkNum();
        // A missing arrival quantity is displayed as "0" rather than as an empty value.
        chkNum = TextUtils.isEmpty(chkNum) ? "0" : chkNum;
        holder.tv_arrival_goods_Count.setVisibility(View.VISIBLE);
        holder.tv_arrival_goods_Count.setText("到货量："+Util.removeZero(chkNum));
        // The number under the return-quantity label comes from getGoodsCHKCount, not from chkNum.
        holder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(mGoods.getGoodsCHKCount())));

        //设置选中背景
        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // Both batch lists are read without a null check, so every item must carry non-null lists.
        // A single batch is copied into the in-batch list because there is nothing to choose.
        if(mGoods.getBatchlist().size() == 1){
            mGoods.setInBatchlist(mGoods.getBatchlist());
        }
        // Unlike a null list, an empty in-batch list here hides the batch section.
        if(mGoods.getInBatchlist().size() > 0){
            holder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(manager);
            initBatchAdapter(mGoods);
            holder.rl_batch.setAdapter(adapter);
        }else {
            holder.ll_batch.setVisibility(View.GONE);
        }

        // In precise mode the change button is relabelled "选择" and the recommended position is
        // shown as it is, and the position panel is always visible.
        if (PreferenceUtils.getPrefBoolean(mContext,"Precise_open",false)) {
            holder.tv_hw_change.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ll_position).setVisibility(View.VISIBLE);
            holder.tv_hw.setText("货位："+mGoods.getRecommendPostion());
            holder.tv_hw_change.setText("选择");

        }else {
            // The position panel shows only when the item has a non-empty JSON position list. A
            // recommended position already on the item is preferred over scanning the list.
            if(!TextUtils.isEmpty(mGoods.getPositionlist())){
                convertView.findViewById(R.id.ll_position).setVisibility(View.VISIBLE);
                holder.tv_hw_change.setVisibility(View.VISIBLE);
                if(!TextUtils.isEmpty(mGoods.getRecommendPostion())){
                    holder.tv_hw.setText("货位："+mGoods.getRecommendPostion());
                }else {
                    List<PositionInfo> positionlist = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
                    if(positionlist != null && positionlist.size() >0 ){
                        // Example: statuses "0", "1" pick the second entry. Its name and its id
                        // are stored on the item, so later binds take the recommended-position
                        // branch.
                        for (PositionInfo positionInfo:positionlist) {
                            if(positionInfo.getPosition_status().equals("1")){
                                holder.tv_hw.setText("货位："+positionInfo.getPosition_name());
                                mGoods.setRecommendPostion(positionInfo.getPosition_name());
                                mGoods.setOutPosition_id(positionInfo.getPosition_id());
                                break;
                            }
                        }
                        if(TextUtils.isEmpty(mGoods.getRecommendPostion())){
                            holder.tv_hw.setText("货位：");
                        }
                    }else {
                        // A list that parses to null or to no entries shows the bare prefix as a
                        // placeholder.
                        holder.tv_hw.setText("货位：");
                    }
                }
            }else {
                convertView.findViewById(R.id.ll_position).setVisibility(View.GONE);
            }
        }

        // Reassigned on each bind so the callback receives this row's index, not a recycled one.
        holder.tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemHwChangeClick != null){
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });

        // Either a picture name or a picture URL makes the picture link visible.
        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        //对条码和货位的显示判断
        final PurchaseReturnAdapter.ViewHolder finalHolder= holder;
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarCode()) ? View.GONE : View.VISIBLE);
        // Any set label, even the bare prefix, keeps the position visible; only empty text hides
        // it.
        holder.tv_hw.setVisibility(TextUtils.isEmpty(holder.tv_hw.getText().toString()) ? View.GONE : View.VISIBLE);
        //对条码的点击复制监听
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "条码：6901" splits into ["", "6901"] and "6901" is copied. A bare prefix yields an
                // empty array, so the tap does nothing.
                if (finalHolder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager clip = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(finalHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        //对货位的点击复制监听
        holder.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same prefix split copies only the position name after "货位：".
                if (finalHolder.tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager clip = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clip.setText(finalHolder.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return convertView;
    }

    /**
     * Wraps the item's own in-batch list, so lock toggles change the item's beans directly.
     */
    private void initBatchAdapter(InstockGoods mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch,mGoods.getInBatchlist()) {
            @Override
            protected void convert(final BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no,"( " + item.getBatchNo()+" )"+" x "+Util.removeZero(item.getBatchCount()+""));
                helper.setText(R.id.tv_batch_no,item.getBatchNo()+"x"+Util.removeZero(item.getBatchCount()+""));
                if(item.isBatchLocking()){
                    helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_close);
                }else {
                    helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_open);
                }
                TextView tv_batch_tag = helper.getView(R.id.tv_batch_tag);
                // Adapter position 0 alone shows the tag; the rest are INVISIBLE so their layout
                // space is kept.
                int position = helper.getAdapterPosition();
                if(position == 0){
                    tv_batch_tag.setVisibility(View.VISIBLE);
                }else {
                    tv_batch_tag.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a locked batch locks all batches, unlocks this one and refreshes
                        // the batch list, so at most one is left open. Tapping an open batch locks
                        // only it and updates its icon in place.
                        if(item.isBatchLocking()){
                            for (BatchinfoBean bean:mGoods.getInBatchlist()
                            ) {
                                bean.setBatchLocking(true);
                            }
                            item.setBatchLocking(false);
                            notifyDataSetChanged();
                        }else {
                            item.setBatchLocking(true);
                            helper.setImageResource(R.id.iv_batch_lock,R.drawable.icon_lock_close);
                        }
                    }
                });
            }
        };
    }

    /**
     * Stores the index and redraws every row so exactly this row gets the highlight; -1 removes
     * it.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }
}

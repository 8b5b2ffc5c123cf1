/*
 * Binds one row per GoodsWarehouse item of a direct-purchase stock-in list, reusing a ViewHolder
 * kept in each row view's tag. bindView first resets the optional parts of a recycled row, then
 * fills the goods text. It picks the position (货位) label either from the "Precise_open" preference
 * or from the item's JSON position list, and builds a nested batch list whose lock icons change
 * the item's own batch beans. Taps on the picture, serial and position-change views pass the row
 * index to callbacks set through the setters; taps on the barcode and position copy them. bindView
 * writes the chosen position and a single batch back into the item.
 */
package com.df.cloud.adapter;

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
import com.df.cloud.bean.GoodsWarehouse;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

//采购直采
public class PurchaseDirectAdapter extends BaseListAdapter<GoodsWarehouse> {

    /**
     * Row views are found once when a row is inflated; later binds get the same holder back from
     * the view tag instead of searching the layout again.
     */
    public class ViewHolder
    {
        LinearLayout ll_goods_info_panel;
        LinearLayout ll_goods_count;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_goods_ChkNum;
        TextView et_goods_ChkNum;
        TextView tv_check_pic;
        TextView tv_hw;
        TextView tv_hw_change;
        TextView tv_serial_tag;
        LinearLayout ll_position;
        LinearLayout ll_batch;
        RecyclerView rl_batch;
    }
    /**
     * Index of the highlighted row; -1 matches no row, so nothing is highlighted until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    /**
     * Set by initBatchAdapter for the row currently being bound and attached to that row's
     * RecyclerView right after, so each bind replaces it.
     */
    private BaseQuickAdapter adapter;

    //对货位修改的回调
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    /**
     * Stays null until a screen registers it; the click handler checks for null, so an unset
     * callback makes the tap do nothing.
     */
    private PurchaseDirectAdapter.ItemHwChangeClick itemHwChangeClick;

    public void setOnItemHwChangeClick(PurchaseDirectAdapter.ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    //查看商品图片的回调
    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    private PurchaseDirectAdapter.ItemPicClick picClick;

    public void setItemPicClick(PurchaseDirectAdapter.ItemPicClick itemPicClick) {
        this.picClick = itemPicClick;
    }

    //输入序列号的回调
    public interface ItemInputSnClick {
        void setItemInputSnClick(int position);
    }

    private PurchaseDirectAdapter.ItemInputSnClick itemInputSnClick;

    public void setItemInputSnClick(PurchaseDirectAdapter.ItemInputSnClick itemInputSnClick) {
        this.itemInputSnClick = itemInputSnClick;
    }

    public PurchaseDirectAdapter(Context mContext,List<GoodsWarehouse> list) {
        super(mContext,list);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (null == convertView)
        {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_instock_by_purchase_direct, null);

            holder.ll_goods_count   = convertView.findViewById(R.id.ll_goods_count);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.tv_goods_name    = (TextView)convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name     = (TextView)convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit    = (TextView)convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView)convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_ChkNum  = (TextView)convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum  = (TextView)convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_check_pic     = convertView.findViewById(R.id.tv_check_pic);
            holder.tv_hw            = convertView.findViewById(R.id.tv_hw);
            holder.tv_hw_change     = convertView.findViewById(R.id.tv_hw_change);
            holder.tv_serial_tag    = convertView.findViewById(R.id.tv_serial_tag);
            holder.ll_position      = convertView.findViewById(R.id.ll_position);
            holder.ll_batch         = convertView.findViewById(R.id.ll_batch);
            holder.rl_batch         = convertView.findViewById(R.id.rl_batch);

            // Without the tag, a recycled row would reach the else branch with no holder to
            // recover.
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row keeps the previous item's visibility and text. Everything optional is
        // hidden or cleared here and shown again only if this item qualifies.
        holder.tv_check_pic.setVisibility(View.GONE);
        holder.ll_goods_count.setVisibility(View.GONE);
        holder.ll_position.setVisibility(View.GONE);
        holder.tv_hw_change.setVisibility(View.GONE);
        // An empty label is hidden at the end of bindView, so rows that never get a position show
        // no position text.
        holder.tv_hw.setText("");

        GoodsWarehouse mGoods = getList().get(position);
        holder.tv_goods_name.setText(mGoods.getGoods_name());
        holder.tv_spec_name.setText("规格："+mGoods.getSpec_name());
        holder.tv_goods_unit.setText("单位："+mGoods.getUnit());
        holder.tv_goods_barcode.setText("条码："+mGoods.getBarcode());
        holder.tv_goods_ChkNum.setText("数量：");
        holder.et_goods_ChkNum.setText(Util.removeZero(mGoods.getChkCount() + ""));

        //设置选中背景
        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // Either a picture name or a picture URL is enough to show the picture link.
        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }
        // Listeners are set again on every bind so the captured position is this row's index, not
        // the one the recycled view last showed.
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });
        //设置货位
        if (PreferenceUtils.getPrefBoolean(mContext,"Precise_open",false)){
            holder.ll_position.setVisibility(View.VISIBLE);
            holder.tv_hw_change.setVisibility(View.VISIBLE);
            holder.tv_hw.setText("货位："+mGoods.getRecommendpostion());
        }
        else {
            List<PositionInfo> poList = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
            // An existing recommended position wins over the parsed list. This includes one
            // written back by an earlier bind, so the list scan runs at most once for an item that
            // finds a match.
            if (!TextUtils.isEmpty(mGoods.getRecommendpostion())) {
                holder.tv_hw.setText("货位："+mGoods.getRecommendpostion());
                holder.ll_position.setVisibility(View.VISIBLE);
                holder.tv_hw_change.setVisibility(View.VISIBLE);
            } else {
                // Example: statuses "0", "1", "1" give the name of the second entry, the first
                // with status "1". It is shown and stored as the item's recommended position. A
                // null or empty list leaves the label empty and the position row hidden.
                if (poList != null && poList.size() > 0) {
                    for (PositionInfo positionInfo : poList) {
                        if (positionInfo.getPosition_status().equals("1")) {
                            holder.tv_hw.setText("货位：" + positionInfo.getPosition_name());
                            mGoods.setRecommendpostion(positionInfo.getPosition_name());
                            break;
                        }
                    }
                    // No entry had status "1": the bare prefix is shown as a placeholder, and it
                    // still counts as non-empty text for the visibility check below.
                    if(TextUtils.isEmpty(mGoods.getRecommendpostion())){
                        holder.tv_hw.setText("货位：");
                    }
                    holder.ll_position.setVisibility(View.VISIBLE);
                    holder.tv_hw_change.setVisibility(View.VISIBLE);
                }
            }
        }
        //设置批次列表
        if(mGoods.getBatchList() != null && mGoods.getBatchList().size() == 1){
            mGoods.setInBatchlist(mGoods.getBatchList());
        }
        // Any non-null in-batch list, even an empty one, shows the batch section.
        if(mGoods.getInBatchlist() != null){
            holder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(manager);
            initBatchAdapter(mGoods);
            holder.rl_batch.setAdapter(adapter);
        }else {
            holder.ll_batch.setVisibility(View.GONE);
        }
        //是否为序列号商品
        if("1".equals(mGoods.getbSN())){
            holder.tv_serial_tag.setVisibility(View.VISIBLE);
        }else {
            holder.tv_serial_tag.setVisibility(View.GONE);
        }
        //商品的序列号输入监听
        holder.tv_serial_tag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemInputSnClick != null) {
                    itemInputSnClick.setItemInputSnClick(position);
                }
            }
        });
        //对货位修改的点击监听
        holder.tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemHwChangeClick != null){
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });
        //对条码和货位的显示判断
        final PurchaseDirectAdapter.ViewHolder finalHolder= holder;
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);
        holder.tv_hw.setVisibility(TextUtils.isEmpty(holder.tv_hw.getText().toString()) ? View.GONE : View.VISIBLE);
        //对条码的点击复制监听
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splitting "条码：6901" on the prefix gives ["", "6901"], and "6901" is copied. A
                // bare prefix splits to an empty array because Java drops trailing empty strings,
                // so nothing is copied and no toast shows.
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
     * Redraws every row so the old highlight is cleared and the new one drawn; passing -1 clears
     * the highlight entirely.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    /**
     * The nested adapter wraps the item's own in-batch list, so lock changes made in it are
     * written straight into the item's BatchinfoBean objects.
     */
    private void initBatchAdapter(GoodsWarehouse mGoods) {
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
                // Only the first batch row (adapter position 0) shows the tag; other rows keep its
                // space with INVISIBLE so the columns stay aligned.
                int position = helper.getAdapterPosition();
                if(position == 0){
                    tv_batch_tag.setVisibility(View.VISIBLE);
                }else {
                    tv_batch_tag.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a locked batch locks every batch, unlocks this one, then
                        // refreshes the batch list so all icons redraw. Example: A locked, B open,
                        // C locked; tapping A leaves A open and B and C locked. Tapping an open
                        // batch only locks it and swaps its own icon, with no refresh.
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
}

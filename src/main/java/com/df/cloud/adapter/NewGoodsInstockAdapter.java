/*
 * Binds InstockGoods rows for purchase stock-in, using the same row recycling, selection outline
 * and index-based callbacks as the direct stock-in list. In addition it shows the goods number and
 * the ordered, expected and counted quantities, plus a nested RecyclerView of batches. The
 * expected amount is count1 minus chkcount minus chkNum, floored at zero, and the
 * "being_to_warehouse_count_show" preference can hide the whole quantity block. The position text
 * uses the recommended position or the first status-"1" entry in the JSON position list, and
 * writes that choice back into the item. For an item with batches, each bind builds a fresh batch
 * adapter in which one batch can be unlocked at a time through its lock icon.
 */
package com.df.cloud.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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

/**
 * 采购入库
 *
 */
public class NewGoodsInstockAdapter extends BaseListAdapter<InstockGoods> {
    private ItemHwChangeClick itemHwChangeClick;
    private ItemPicClick picClick;
    /**
     * This field is replaced on every bind that has batches, so it only refers to the adapter of
     * the row bound most recently; each RecyclerView keeps the adapter it was given.
     */
    private BaseQuickAdapter adapter;
    private int mSelectPosition = -1;
    private ItemInputSnClick itemInputSnClick;

    public NewGoodsInstockAdapter(Activity mContext, List<InstockGoods> mList) {
        super(mContext, mList);
    }

    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    public void setItemInputSnClick(ItemInputSnClick itemInputSnClick) {
        this.itemInputSnClick = itemInputSnClick;
    }


    @Override
    public View bindView(int i, View view, ViewGroup viewGroup) {
        View mView = view;
        ViewHolder mHolder;
        if (mView == null) {
            mHolder = new ViewHolder();
            mView = mInflater.inflate(R.layout.item_stock_check, null);
            mHolder.ll_goods_info_panel = (LinearLayout) mView.findViewById(R.id.ll_goods_info_panel);
            mHolder.tv_goods_name = (TextView) mView.findViewById(R.id.tv_goods_name);
            mHolder.tv_spec_name = (TextView) mView.findViewById(R.id.tv_goods_spec);
            mHolder.tv_goods_unit = (TextView) mView.findViewById(R.id.tv_goods_unit);
            mHolder.tv_goods_barcode = (TextView) mView.findViewById(R.id.tv_goods_barcode);
            mHolder.tv_goods_Count = (TextView) mView.findViewById(R.id.tv_goods_Count);
            mHolder.tv_goods_ChkNum = (TextView) mView.findViewById(R.id.tv_goods_ChkNum);
            mHolder.et_goods_ChkNum = (TextView) mView.findViewById(R.id.et_goods_ChkNum);
            mHolder.tv_allgoods_Count = (TextView) mView.findViewById(R.id.tv_allgoods_Count);
            mHolder.tv_check_pic = (TextView) mView.findViewById(R.id.tv_check_pic);
            mHolder.tv_hw = (TextView) mView.findViewById(R.id.tv_hw);
            mHolder.tv_hw_change = (TextView) mView.findViewById(R.id.tv_hw_change);
            mHolder.ll_position = (LinearLayout) mView.findViewById(R.id.ll_position);
            mHolder.tv_goods_no = (TextView) mView.findViewById(R.id.tv_goods_no);
            mHolder.tv_serial_tag = (TextView) mView.findViewById(R.id.tv_serial_tag);
            mHolder.ll_batch = (LinearLayout) mView.findViewById(R.id.ll_batch);
            mHolder.rl_batch = (RecyclerView) mView.findViewById(R.id.rl_batch);
            mView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) mView.getTag();
        }
        // The photo tag is reset to hidden here because the picture check below only ever makes it
        // visible, so a recycled row would otherwise keep a stale tag.
        mHolder.tv_check_pic.setVisibility(View.GONE);
        mHolder.tv_hw.setVisibility(View.VISIBLE);
        final InstockGoods mGoods = getList().get(i);
        mHolder.tv_hw.setText("货位：" + Util.stringVal(mGoods.getPositionName()));
        mHolder.tv_goods_name.setText(mGoods.getGoodsName());
        mHolder.tv_spec_name.setText("规格：" + mGoods.getSpecName());
        mHolder.tv_goods_unit.setText("单位：" + mGoods.getUnit());
        mHolder.tv_goods_barcode.setText("条码：" + mGoods.getBarCode());
        mHolder.tv_goods_Count.setText("订购量：" + Util.removeZero(mGoods.getCount1() + ""));
        mHolder.tv_goods_ChkNum.setText("验货量：");
        // A missing checked count is treated as "0" so that the subtraction below can parse it.
        String chkCount = mGoods.getChkcount();
        if (chkCount == null) {
            chkCount = "0";
        }
        if (!TextUtils.isEmpty(mGoods.getGoodsNo())) {
            mHolder.tv_goods_no.setVisibility(View.VISIBLE);
            mHolder.tv_goods_no.setText("编号：" + mGoods.getGoodsNo());
        } else {
            mHolder.tv_goods_no.setVisibility(View.GONE);
        }
        if ("1".equals(mGoods.getbSN())) {
            mHolder.tv_serial_tag.setVisibility(View.VISIBLE);
        } else {
            mHolder.tv_serial_tag.setVisibility(View.GONE);
        }
        // For example, count1 10, chkcount "3" and chkNum "2" give 5. With count1 4 the result
        // would be -1, which the next line raises to 0.
        Double systemStockQuantity = Double.valueOf(mGoods.getCount1()) - Double.valueOf(chkCount) - Double.parseDouble(mGoods.getChkNum());
        if (systemStockQuantity < 0) systemStockQuantity = 0.0d;
        mHolder.tv_allgoods_Count.setText("应到量：" + Util.removeZero(String.valueOf(systemStockQuantity)));

        // The quantity block is shown by default and is hidden only when this preference is
        // explicitly false.
        boolean showCount = PreferenceUtils.getPrefBoolean(MyApplication.context, "being_to_warehouse_count_show", true);
        if (showCount) {
            mView.findViewById(R.id.ll_goods_count).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.ll_goods_count).setVisibility(View.GONE);
        }

        mHolder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(mGoods.getGoodsCHKCount())));
        // The row whose index equals the selected position gets the blue outline, and every other
        // row is reset to the normal selector.
        if (mSelectPosition == i) {
            mHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            mHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            mHolder.tv_check_pic.setVisibility(View.VISIBLE);
        }
        final int position = i;
        mHolder.tv_check_pic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        // When precise positioning is on, the position panel and change button are always shown,
        // and the recommended position replaces the text set earlier.
        boolean prefPositionOpen = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        if (prefPositionOpen) {
            mHolder.tv_hw_change.setVisibility(View.VISIBLE);
            mHolder.ll_position.setVisibility(View.VISIBLE);
            mHolder.tv_hw.setText("货位：" + mGoods.getRecommendPostion());
        } else {
            // The null and size checks below handle a position list that parses to nothing.
            List<PositionInfo> prefPosition = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
            if (!TextUtils.isEmpty(mGoods.getRecommendPostion())) {
                mHolder.tv_hw.setText("货位：" + mGoods.getRecommendPostion());
                mHolder.ll_position.setVisibility(View.VISIBLE);
            } else if (prefPosition != null && prefPosition.size() > 0) {
                for (PositionInfo prefPositionInfo : prefPosition) {
                    // Only the first entry with status "1" is used, because the loop breaks as
                    // soon as it finds one.
                    if (prefPositionInfo.getPosition_status().equals("1")) {
                        mHolder.tv_hw.setText("货位：" + prefPositionInfo.getPosition_name());
                        // Writing the name back into the item makes later binds of this item take
                        // the recommended-position branch without parsing the list again.
                        mGoods.setRecommendPostion(prefPositionInfo.getPosition_name());
                        break;
                    }
                }
                // If no entry has status "1", the label falls back to the bare prefix, and the
                // panel and change button are still shown so a position can be picked.
                if (TextUtils.isEmpty(mGoods.getRecommendPostion())) {
                    mHolder.tv_hw.setText("货位：");
                }
                mHolder.ll_position.setVisibility(View.VISIBLE);
                mHolder.tv_hw_change.setVisibility(View.VISIBLE);
            } else {
                mHolder.ll_position.setVisibility(View.GONE);
            }
        }


        mHolder.tv_hw_change.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemHwChangeClick != null) {
                    // Unlike the direct stock-in callback, this one passes only the row index.
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });

        mHolder.tv_serial_tag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemInputSnClick != null) {
                    itemInputSnClick.setItemInputSnClick(position);
                }
            }
        });

        // A new layout manager and a new adapter are attached on each bind, so the nested list
        // always shows this item's batches even in a recycled row.
        if (mGoods.getInBatchlist().size() > 0) {
            mHolder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager mManager = new LinearLayoutManager(mContext);
            mHolder.rl_batch.setLayoutManager(mManager);
            // This call must run before setAdapter because it is what assigns the adapter field.
            initBatchAdapter(mGoods);
            mHolder.rl_batch.setAdapter(adapter);
        } else {
            mHolder.ll_batch.setVisibility(View.GONE);
        }

        // The barcode line is hidden when the item has no barcode, which also removes its
        // copy-on-tap target.
        mHolder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarCode()) ? View.GONE : View.VISIBLE);
        mHolder.tv_hw.setVisibility(TextUtils.isEmpty(mHolder.tv_hw.getText().toString()) ? View.GONE : View.VISIBLE);
        final ViewHolder holder = mHolder;
        mHolder.tv_goods_barcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Splitting on the prefix keeps only the code: "条码：6901" gives ["", "6901"], and
                // index 1 is copied.
                if (holder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager clipboardManager = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(holder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });


        holder.tv_hw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is extracted the same way; a bare "货位：" leaves at most one element,
                // so nothing is copied.
                if (holder.tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager clipboardManager = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(holder.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });


        return mView;
    }

    public class ViewHolder {
        LinearLayout ll_goods_info_panel;
        RecyclerView rl_batch;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_serial_tag;
        TextView tv_goods_barcode;
        TextView tv_goods_Count;
        TextView tv_goods_ChkNum;
        TextView et_goods_ChkNum;
        TextView tv_allgoods_Count;
        TextView tv_check_pic;
        TextView tv_hw;
        TextView tv_hw_change;
        TextView tv_goods_no;
        LinearLayout ll_position;
        LinearLayout ll_batch;
    }

    /**
     * Builds an adapter over the item's own batch list, so lock changes made in the callbacks
     * below are written straight into the InstockGoods batches.
     */
    private void initBatchAdapter(final InstockGoods mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch, mGoods.getInBatchlist()) {
            @Override
            protected void convert(final BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " ) x " + Util.removeZero(item.getBatchCount() + ""));
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" + Util.removeZero(item.getBatchCount() + ""));
                if(item.isBatchLocking()) {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                }else{
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
                }

                TextView tv = (TextView) helper.getView(R.id.tv_batch_tag);
                // Only the first batch row shows the tag. INVISIBLE rather than GONE keeps the
                // space, so the batch text lines up across rows.
                if (helper.getAdapterPosition() == 0) {
                    tv.setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.INVISIBLE);
                }

                helper.setOnClickListener(R.id.iv_batch_lock, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping a locked batch first locks every batch in the item and then
                        // unlocks this one, so afterwards it is the only unlocked batch. The call
                        // here resolves to the batch adapter's own refresh, which redraws all the
                        // lock icons.
                        if(item.isBatchLocking()) {
                            for(BatchinfoBean b:mGoods.getInBatchlist()){
                                b.setBatchLocking(true);
                            }
                            item.setBatchLocking(false);
                            notifyDataSetChanged();
                        }else{
                            // Locking changes only this batch, so its icon is updated in place
                            // without refreshing the other rows.
                            item.setBatchLocking(true);
                            helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                        }
                    }
                });
            }
        };
    }

    /**
     * Calling notifyDataSetChanged rebinds all visible rows, which moves the outline and also
     * rebuilds each visible row's batch adapter.
     */
    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }

    /**
     * These interfaces are implemented by the host to handle row actions, and each is called with
     * the adapter index of the tapped row.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public interface ItemInputSnClick {
        void setItemInputSnClick(int position);
    }
}

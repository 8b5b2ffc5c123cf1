/*
 * Binds each StockInOutGoods item into a reused row that shows its name, spec, unit, barcode,
 * stock and count, and outlines the row whose index was passed to setSelectPosition. stockType and
 * the "Precise_open" and "show_unit_conversion" preferences decide whether a position line appears
 * and where its text comes from. For type 1, the chosen position is written back into the goods as
 * its recommended position, so later binds reuse it. Goods with batches get a nested batch list
 * with lock toggles, and goods with serial numbers get an entry button. Picture, position-change
 * and serial-number clicks are passed out by row index to listeners registered through the
 * setters.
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
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class StockAdapter extends BaseListAdapter<StockInOutGoods> {

    public StockAdapter(Context context, List<StockInOutGoods> list) {
        super(context, list);
    }

    /**
     * Index of the outlined row; -1 matches no list position, so no row is outlined until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    /**
     * Chooses the position layout in bindView: 0 shows the out position, but only while
     * "Precise_open" is on; 1 shows the recommended position and the optional unit conversion; any
     * other value hides the position panel.
     */
    private int stockType = 1;

    /**
     * No redraw happens here; rows already on screen keep their old layout until they are bound
     * again.
     */
    public void setStockType(int mstockType) {
        stockType = mstockType;
    }


    /**
     * Views are recycled through convertView, so every view whose visibility depends on the item
     * must be set on each bind, or it keeps whatever state the previous row left.
     */
    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_other_stock_detail, null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.ll_position_info = (LinearLayout) convertView.findViewById(R.id.ll_position_info);
            holder.ll_batch_list = (LinearLayout) convertView.findViewById(R.id.ll_batch_list);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);

            holder.tv_goods_position = (TextView) convertView.findViewById(R.id.tv_goods_position);
            holder.tv_change_hw = (TextView) convertView.findViewById(R.id.tv_change_hw);
            holder.tv_batch = (TextView) convertView.findViewById(R.id.tv_batch);
            holder.tv_goods_unit_conversion = (TextView) convertView.findViewById(R.id.tv_goods_unit_conversion);
            holder.tv_input_sn = (TextView) convertView.findViewById(R.id.tv_input_sn);
            holder.rl_batch = (RecyclerView) convertView.findViewById(R.id.rl_batch);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reset first because a recycled row may still show the picture button from an earlier
        // item; it is shown again below only when this item has a picture name or URL.
        holder.tv_check_pic.setVisibility(View.GONE);
        StockInOutGoods goods = getList().get(position);
        holder.tv_goods_name.setText(goods.getGoods_name());
        holder.tv_spec_name.setText("规格：" + goods.getSpec_name());
        holder.tv_goods_unit.setText("单位：" + goods.getUnit());
        holder.tv_goods_barcode.setText("条码：" + goods.getBarcode());
        holder.tv_goods_Count.setText("库存：" + Util.removeZero(goods.getStock() + ""));

        holder.tv_goods_ChkNum.setText("数量：");
        holder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(goods.getGoodscount())));
        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        if ((!TextUtils.isEmpty(goods.getPicname())) || (!TextUtils.isEmpty(goods.getPicurl()))) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        // Listeners are rebuilt on every bind so that the captured position is the row currently
        // shown, not the row the view was first inflated for.
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        if (PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false) && stockType == 0) {
            // tv_position_remark is not cached in the holder, so it is looked up on each bind.
            convertView.findViewById(R.id.tv_position_remark).setVisibility(View.GONE);
            holder.ll_position_info.setVisibility(View.VISIBLE);
            holder.tv_change_hw.setVisibility(View.VISIBLE);

            holder.tv_goods_position.setText("货位：" + goods.getOutPosition());
        } else if (stockType == 1) {
            convertView.findViewById(R.id.tv_position_remark).setVisibility(View.GONE);
            holder.ll_position_info.setVisibility(View.VISIBLE);
            holder.tv_change_hw.setVisibility(View.VISIBLE);
            holder.tv_goods_position.setText("货位：");

            // A recommended position stored by an earlier bind is shown directly, skipping the
            // JSON parse.
            if (!TextUtils.isEmpty(goods.getRecommendpostion())) {
                holder.tv_goods_position.setText("货位：" + goods.getRecommendpostion());
            } else {
                // The position list is a JSON string; if it parses to null or an empty list, the
                // text stays as the bare label "货位：".
                List<PositionInfo> positionlist = JSONArray.parseArray(goods.getPositionlist(), PositionInfo.class);
                if (positionlist != null && positionlist.size() > 0) {
                    for (PositionInfo info : positionlist) {
                        // The first entry with status "1" wins. For example, for entries A (status
                        // 0) and B (status 1), B is shown and stored.
                        if (info.getPosition_status().equals("1")) {
                            holder.tv_goods_position.setText("货位：" + info.getPosition_name());
                            goods.setRecommendpostion(info.getPosition_name());
                            break;
                        }
                    }
                    // When no entry has status "1", the first entry in the list is used and stored
                    // instead.
                    if (TextUtils.isEmpty(goods.getRecommendpostion())) {
                        holder.tv_goods_position.setText("货位：" + positionlist.get(0).getPosition_name());
                        goods.setRecommendpostion(positionlist.get(0).getPosition_name());
                    }
                }
            }

            if (PreferenceUtils.getPrefBoolean(mContext, "show_unit_conversion", false) && !TextUtils.isEmpty(goods.getCountrate())) {
                holder.tv_goods_unit_conversion.setVisibility(View.VISIBLE);
                holder.tv_goods_unit_conversion.setText("辅助单位：" + goods.getCountrate());
            } else {
                holder.tv_goods_unit_conversion.setVisibility(View.GONE);
            }

        } else {
            // Clearing the text is what makes the visibility check below hide the position line;
            // the other branches always start it with the "货位：" label, so there it stays visible.
            holder.ll_position_info.setVisibility(View.GONE);
            holder.tv_change_hw.setVisibility(View.GONE);
            holder.tv_goods_position.setText("");
        }

        holder.tv_change_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwChangeClick != null) {
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });

        // Visibility is decided after the branches above, because it reads the position text those
        // branches wrote.
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(goods.getBarcode()) ? View.GONE : View.VISIBLE);
        holder.tv_goods_position.setVisibility(TextUtils.isEmpty(holder.tv_goods_position.getText().toString()) ? View.GONE : View.VISIBLE);

        // initBatchAdapter overwrites the shared adapter field, so it has to run just before
        // setAdapter. Each batch row gets a new layout manager and adapter on every bind.
        if (goods.getbBatch() == 1) {
            holder.ll_batch_list.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(manager);
            initBatchAdapter(goods);
            holder.rl_batch.setAdapter(adapter);
        } else {
            holder.ll_batch_list.setVisibility(View.GONE);
        }

        // bSN is compared as a string. The button shows the number of serials already entered; for
        // example, three entries give "序列号录入(3)".
        if (goods.getbSN().equals("1")) {
            holder.tv_input_sn.setVisibility(View.VISIBLE);
            holder.tv_input_sn.setText("序列号录入(" + goods.getSnBeanList().size() + ")");
        } else {
            holder.tv_input_sn.setVisibility(View.GONE);
        }

        // The final copy lets the click listeners below read this row's views.
        final ViewHolder clickHolder = holder;

        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splitting on the label leaves the barcode as the second part. For example,
                // "条码：6901" gives ["", "6901"] and "6901" is copied; a bare label yields fewer
                // than two parts, so nothing is copied.
                if (clickHolder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ((ClipboardManager) MyApplication.context
                            .getSystemService(Context.CLIPBOARD_SERVICE)).setText
                            (clickHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        holder.tv_goods_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the barcode copy: only text that follows the "货位：" label goes to the
                // clipboard.
                if (clickHolder.tv_goods_position.getText().toString().split("货位：").length > 1) {
                    ((ClipboardManager) MyApplication.context
                            .getSystemService(Context.CLIPBOARD_SERVICE)).setText
                            (clickHolder.tv_goods_position.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        holder.tv_input_sn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemGoodsSnInput != null) {
                    itemGoodsSnInput.setItemGoodsSnInputClick(position);
                }
            }
        });

        return convertView;
    }

    /**
     * Holds the batch adapter built most recently; it is replaced each time a batch row is bound.
     */
    private BaseQuickAdapter adapter;

    /**
     * The nested adapter works directly on the goods' InBatchList, so lock changes made here are
     * stored in those batch beans.
     */
    private void initBatchAdapter(StockInOutGoods mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch, mGoods.getInBatchList()) {
            @Override
            protected void convert(BaseViewHolder helper, BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " ) x " + Util.removeZero(item.getBatchCount() + ""));
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" + Util.removeZero(item.getBatchCount() + ""));
                // The lock icon mirrors the bean's locking flag each time the batch row is bound.
                if (item.isBatchLocking()) {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                } else {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
                }
                TextView textView = helper.getView(R.id.tv_batch_tag);
                // Only the first batch row shows its tag; the others use INVISIBLE, which keeps
                // their layout space.
                if (helper.getAdapterPosition() == 0) {
                    //第一个显示
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }

                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a locked batch locks every batch and then unlocks only this one,
                        // then redraws all rows. For example, with A locked and B and C unlocked,
                        // tapping A leaves A unlocked and B and C locked.
                        if (item.isBatchLocking()) {
                            //已经是锁定状态
                            for (int i = 0; i < mGoods.getInBatchList().size(); i++) {
                                mGoods.getInBatchList().get(i).setBatchLocking(true);
                            }

                            item.setBatchLocking(false);
                            notifyDataSetChanged();
                        } else {
                            // Tapping an unlocked batch only locks it and swaps its own icon,
                            // without redrawing the list.
                            item.setBatchLocking(true);
                            helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                        }

                    }
                });

            }
        };
    }

    /**
     * While this listener is null, taps on the position-change button do nothing; the picture and
     * serial-number listeners behave the same way.
     */
    private ItemHwChangeClick itemHwChangeClick;

    public void setOnItemHwChangeClick(ItemHwChangeClick mitemHwChangeClick) {
        itemHwChangeClick = mitemHwChangeClick;
    }

    /**
     * Receives the index of the row whose position-change button was tapped.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    private ItemPicClick picClick;

    public void setItemPicClick(ItemPicClick click) {
        this.picClick = click;
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    private ItemGoodsSnInputClick itemGoodsSnInput;

    public void setItemGoodsSnInputClick(ItemGoodsSnInputClick itemGoodsSnInput) {
        this.itemGoodsSnInput = itemGoodsSnInput;
    }

    public interface ItemGoodsSnInputClick {
        void setItemGoodsSnInputClick(int position);
    }

    /**
     * Redraws every row so the previous outline is cleared; passing -1 clears the outline
     * entirely.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Cached in each row view's tag so that recycled views skip the findViewById lookups.
     */
    public class ViewHolder {
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_check_pic;
        TextView tv_goods_Count;// 库存
        TextView tv_goods_ChkNum;// 检验量
        /**
         * Despite the prefix, this is bound as a TextView and shows the goods count.
         */
        TextView et_goods_ChkNum;
        LinearLayout ll_goods_info_panel;
        TextView tv_change_hw;// 货位

        LinearLayout ll_position_info;

        TextView tv_batch;
        TextView tv_goods_unit_conversion;
        TextView tv_goods_position;

        LinearLayout ll_batch_list;
        RecyclerView rl_batch;
        TextView tv_input_sn;

    }

}

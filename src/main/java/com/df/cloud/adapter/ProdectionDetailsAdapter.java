/*
 * Binds production-order goods into list rows for the BaseListAdapter, showing name, spec, unit,
 * required and picked counts, branch stock, a storage position and, for batch-managed goods, a
 * nested RecyclerView of batches. Taps on the picture, position-edit and picked-count views go to
 * callbacks registered through three setters, each given the row position. Tapping the position
 * text copies the name to the clipboard. setSelectPosition stores one highlighted row and redraws.
 * bindView may write the resolved position name back into the bean, and batch lock taps change the
 * bean's batch list in place.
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
import com.df.cloud.bean.ProductionGoodsBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * Description：生产订单详情Adapter
 */
public class ProdectionDetailsAdapter extends BaseListAdapter<ProductionGoodsBean> {

    /**
     * Index of the highlighted row; -1 matches no position, so no row is highlighted until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    private ItemPicClick picClick;
    private ItemCountClick countClick;
    private ItemHwChangeClick itemHwChangeClick;
    /**
     * Batch adapter rebuilt by initBatchAdapter on each bind of a batch-managed row; it holds only
     * the most recently built one, which bindView hands straight to that row's RecyclerView.
     */
    private BaseQuickAdapter adapter;

    public ProdectionDetailsAdapter(Context context, List<ProductionGoodsBean> list) {
        super(context, list);
    }

    /**
     * 货位修改
     */
    public interface ItemHwChangeClick{
        void setOnHwChangeClick(int position);
    }
    /**
     * All three callbacks are optional: each click handler checks for null first, so a callback
     * that was never set makes its tap do nothing.
     */
    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }
    /**
     * 查看大图
     */
    public interface ItemPicClick {
        void setItemPicClick(int position);
    }
    /**
     * 数量点击
     */
    public interface ItemCountClick{
        void setItemCountClick(int position);
    }

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    public void setItemCountClick(ItemCountClick countClick) {
        this.countClick = countClick;
    }

    @Override
    public View bindView(final int position, View view, ViewGroup parent) {
        // Views are inflated and looked up once per new row view; the holder stored as the tag
        // lets later binds of a recycled view skip findViewById.
        final ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_prodection_details, null);
            holder.ll_order_panel = (LinearLayout) view.findViewById(R.id.ll_order_panel);
            holder.tv_goods_name = (TextView) view.findViewById(R.id.tv_goods_name);
            holder.tv_goods_spec = (TextView) view.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) view.findViewById(R.id.tv_goods_unit);
            holder.tv_production_no = (TextView) view.findViewById(R.id.tv_production_no);
            holder.tv_goods_num = (TextView) view.findViewById(R.id.tv_goods_num);
            holder.tv_position_update = (TextView) view.findViewById(R.id.tv_position_update);
            holder.tv_goods_ChkNum = (TextView) view.findViewById(R.id.tv_goods_ChkNum);
            holder.tv_production_principal = (TextView) view.findViewById(R.id.tv_production_principal);
            holder.tv_stockin_position = (TextView) view.findViewById(R.id.tv_stockin_position);
            holder.tv_chk = (TextView) view.findViewById(R.id.tv_chk);
            holder.tv_check_pic = (TextView) view.findViewById(R.id.tv_check_pic);
            holder.tv_goods_stock = (TextView) view.findViewById(R.id.tv_goods_stock);
            holder.rl_batch = (RecyclerView) view.findViewById(R.id.rl_batch);
            holder.ll_batch_list = (LinearLayout) view.findViewById(R.id.ll_batch_list);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Hidden first because the view may be recycled from a row that had a picture; it is shown
        // again further down only when this item has a picture name or URL.
        holder.tv_check_pic.setVisibility(View.GONE);

        final ProductionGoodsBean mGoods = getList().get(position);

        holder.tv_goods_name.setText(mGoods.getGoods_name());

        holder.tv_goods_spec.setText("规格：" + mGoods.getSpec_name());

        holder.tv_goods_unit.setText("单位：" + mGoods.getUnit());

        holder.tv_goods_num.setText("应领数量：" + Util.removeZero(mGoods.getOrdercount()));

        holder.tv_production_no.setText("产品编号：" + mGoods.getGoods_code());

        holder.tv_production_principal.setVisibility(View.GONE);
        holder.tv_goods_stock.setText("分仓库存：" + Util.removeZero(mGoods.getStock()));

        holder.tv_chk.setText("领取数量：");

        // The picked count arrives as a string; null or empty shows 0, otherwise Util.removeZero
        // formats it.
        String ChkNum = mGoods.getDown_count();
        if (TextUtils.isEmpty(ChkNum)) {
            holder.tv_goods_ChkNum.setText("0");
        } else {
            holder.tv_goods_ChkNum.setText(Util.removeZero("" + ChkNum));
        }
        // Only the row equal to mSelectPosition gets the blue stroke; every other row gets the
        // default selector, which also clears a stroke left on a recycled view.
        if (mSelectPosition == position) {
            holder.ll_order_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_order_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        /**自定义货位的时候  没有poisitionlist  只有positionName*/
        if (!TextUtils.isEmpty(mGoods.getPositionName())) {
            holder.tv_stockin_position.setText("货位：" + mGoods.getPositionName());
            holder.tv_position_update.setVisibility(View.VISIBLE);
            holder.tv_stockin_position.setVisibility(View.VISIBLE);
        }else {
            // With no saved position name, the JSON position list is parsed and the first entry
            // whose status is "1" is shown. Its name is written back into the bean, so the next
            // bind of this row takes the branch above. If no entry matches, both position views
            // stay hidden.
            if (!TextUtils.isEmpty(mGoods.getPositionlist())) {
                holder.tv_stockin_position.setText("");
                holder.tv_position_update.setVisibility(View.GONE);
                holder.tv_stockin_position.setVisibility(View.GONE);
                List<PositionInfo> beans = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
                if (beans != null && beans.size() > 0) {
                    for (PositionInfo b : beans) {
                        if (b.getPosition_status().equals("1")) {
                            holder.tv_stockin_position.setText("货位：" + b.getPosition_name());
                            mGoods.setPositionName(b.getPosition_name());
                            holder.tv_position_update.setVisibility(View.VISIBLE);
                            holder.tv_stockin_position.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            }else {
                holder.tv_position_update.setVisibility(View.GONE);
                holder.tv_stockin_position.setVisibility(View.GONE);
            }
        }
        // bBatch equal to 1 marks a batch-managed item; a new layout manager and a freshly built
        // adapter over the bean's inBatchlist are attached on every bind.
        if (mGoods.getbBatch() == 1) {
            holder.ll_batch_list.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(manager);
            initBatchAdapter(mGoods);
            holder.rl_batch.setAdapter(adapter);
        } else {
            holder.ll_batch_list.setVisibility(View.GONE);
        }


        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        //图片点击
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        //update hw
        holder.tv_position_update.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                    if (itemHwChangeClick != null) {
                        itemHwChangeClick.setOnHwChangeClick(position);
                    }
                }
            }
        );

        //领取数量
        holder.tv_goods_ChkNum.setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {

                    if (countClick != null) {
                        countClick.setItemCountClick(position);
                    }
                }
            }
        );

        //货位名称
        holder.tv_stockin_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splitting on the "货位：" prefix gives two parts only when a name follows it. For
                // example, "货位：A-01" gives ["", "A-01"] and copies "A-01", while an empty label
                // gives one part and nothing is copied.
                if (holder.tv_stockin_position.getText().toString().split("货位：").length > 1) {
                    //复制
                    ClipboardManager clipboard = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(holder.tv_stockin_position.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return view;
    }

    /**
     * Builds the nested batch adapter over the bean's own batch list, so lock changes made here
     * are stored in mGoods and survive rebinding.
     */
    private void initBatchAdapter(ProductionGoodsBean mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch, mGoods.getInBatchlist()) {
            @Override
            protected void convert(BaseViewHolder helper, BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " ) x " + Util.removeZero("" + item.getBatchCount()));
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" + Util.removeZero("" + item.getBatchCount()));
                if (item.isBatchLocking()) {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                } else {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
                }
                // The tag view is visible only on the first batch row; on the others it is
                // INVISIBLE, so it still keeps its space in the layout.
                TextView view = helper.getView(R.id.tv_batch_tag);
                if (helper.getAdapterPosition() == 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a locked batch makes it the only unlocked one: every batch is
                        // locked, this one is unlocked and the whole list redraws. For example,
                        // with A open and B, C locked, tapping B leaves A and C locked and B open.
                        // Tapping an unlocked batch only locks it and swaps its own icon, with no
                        // full refresh.
                        if (item.isBatchLocking()) {
                            //lock all
                            for (BatchinfoBean b : mGoods.getInBatchlist()) {
                                b.setBatchLocking(true);
                            }
                            //change self status
                            item.setBatchLocking(false);
                            notifyDataSetChanged();
                        } else {
                            item.setBatchLocking(true);
                            helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                        }
                    }
                });
            }
        };
    }

    /**
     * Stores the highlighted index and redraws every row, so the old highlight is cleared as the
     * new one is drawn.
     */
    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        notifyDataSetChanged();
    }

    public static class ViewHolder {

        LinearLayout ll_order_panel;
        TextView tv_goods_name; // 物品名称
        TextView tv_goods_spec; // 规格
        TextView tv_goods_unit; // 单位
        TextView tv_production_no; // 产品编号
        TextView tv_goods_num; // 数量
        TextView tv_position_update; // 货位编辑
        TextView tv_goods_ChkNum; // 领取数量
        TextView tv_stockin_position; // 货位
        TextView tv_chk; // 领取数量标签
        TextView tv_check_pic; // 查看照片
        TextView tv_goods_stock; // 分仓库存
        TextView tv_production_principal;
        RecyclerView rl_batch;
        LinearLayout ll_batch_list;
    }


}

/*
 * Binds each transfer-out goods line to a row that shows name, spec, unit, barcode, pending and
 * requested quantities, the checked quantity, an optional position picker, serial numbers and a
 * nested batch list. Taps on the position "选择" button and the picture button go to listeners the
 * host registers, as the row index. Barcode and position text are copied to the clipboard on tap,
 * and the serial clear button edits the bean directly and then redraws. Child views are cached in
 * a ViewHolder kept in the row's tag, so each visibility a branch may change is reset on every
 * bind before it is set again. mSelectPosition, set through setSelectPosition, decides which row
 * gets the highlighted border.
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

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class AllotGoodsAdapter extends BaseListAdapter<AllotGoods> {

    /**
     * Listener for the position "选择" button; while it is null a tap does nothing.
     */
    private ItemHwChangeClick itemHwChangeClick;
    private ItemBatchClick batchClick;
    /**
     * Listener for the picture button; while it is null picture taps are ignored.
     */
    private ItemPicClick picClick;

    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    public void setItemBatchClick(ItemBatchClick batchClick) {
        this.batchClick = batchClick;
    }
    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }


    /**
     * The list goes to the base adapter, and bindView reads rows from it through getList().
     */
    public AllotGoodsAdapter(Context context, List<AllotGoods> l) {
        super(context, l);
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only when a new row is inflated; a recycled row reuses the
        // holder saved in its tag, which avoids repeated findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_stockdb_goods, null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.ll_allot = (LinearLayout) convertView.findViewById(R.id.ll_allot);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);

            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_allot_num = (TextView) convertView.findViewById(R.id.tv_allot_num);
            holder.tv_apply_unit = (TextView) convertView.findViewById(R.id.tv_apply_unit);

            holder.tv_goods_position = (TextView) convertView.findViewById(R.id.tv_goods_position);
            holder.ll_position = (LinearLayout) convertView.findViewById(R.id.ll_position);
            holder.tv_hw = (TextView) convertView.findViewById(R.id.tv_hw);
            holder.tv_hw_change = (TextView) convertView.findViewById(R.id.tv_hw_change);
            //序列号
            holder.tv_serials = (TextView) convertView.findViewById(R.id.tv_serials);
            holder.tv_serial_del = (TextView) convertView.findViewById(R.id.tv_serial_del);
            holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);

            // batch
            holder.ll_batch = (LinearLayout) convertView.findViewById(R.id.ll_batch);
            holder.rl_batch = (RecyclerView) convertView.findViewById(R.id.rl_batch);

            // The else branch depends on this tag; without it getTag would give back no holder.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }


        // A recycled row may keep the previous row's state, so the allot panel is forced visible
        // and the picture button hidden before this row decides again.
        holder.ll_allot.setVisibility(View.VISIBLE);
        holder.tv_check_pic.setVisibility(View.GONE);
        // Declared final because the serial clear listener below edits this same bean.
        final AllotGoods mGoods = getList().get(position);
        holder.tv_goods_name.setText(mGoods.getGoodsName());
        holder.tv_spec_name.setText("规格：" + mGoods.getSpecName());
        holder.tv_goods_unit.setText("单位：" + mGoods.getUnit());
        holder.tv_goods_barcode.setText("条码：" + mGoods.getBarCode());

        // Writes an empty string back into the bean so the label reads "货位：" rather than
        // "货位：null"; the bean stays changed after binding.
        if (mGoods.getPositionName() == null) {
            mGoods.setPositionName("");
        }

        holder.tv_goods_position.setText("货位：" + mGoods.getPositionName());

        //待出库 申请数量   校验量
        String allot_num = String.valueOf(mGoods.getCanStockOut());
        holder.tv_allot_num.setText("待出库：" + Util.removeZero(allot_num));
        holder.tv_apply_unit.setText("申请数量：" + Util.removeZero(mGoods.getGoodsCount()));
        holder.tv_goods_ChkNum.setText("校验量：");

        String checkGoodsNum = String.valueOf(mGoods.getGoods_downcount());
        holder.et_goods_ChkNum.setText(Util.removeZero(checkGoodsNum));

        // Only the row whose index equals mSelectPosition gets the blue border. The starting value
        // of -1 matches no row, so nothing is highlighted until setSelectPosition is called.
        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // The position panel and the plain position label start hidden; the position block below
        // may show the panel again.
        holder.ll_position.setVisibility(View.GONE);

        holder.tv_goods_position.setVisibility(View.GONE);

        // The picture button appears when either a picture name or a picture URL is present.
        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        // The listener captures this bind's position, so a tap on a recycled view reports the row
        // it currently shows.
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });
        /**********************货位*******************/
        if (!TextUtils.isEmpty(mGoods.getRecommendPostion())) {
            holder.tv_hw.setText("货位：" + mGoods.getRecommendPostion());
            holder.ll_position.setVisibility(View.VISIBLE);
            holder.tv_hw_change.setVisibility(View.VISIBLE);
            holder.tv_hw_change.setText("选择");
        }  else if (!TextUtils.isEmpty(mGoods.getPositionlist())) {
            holder.tv_hw.setText("货位：");
            holder.ll_position.setVisibility(View.VISIBLE);
            holder.tv_hw_change.setVisibility(View.VISIBLE);
            holder.tv_hw_change.setText("选择");
        }

        /**********************序列号*******************/
        if (TextUtils.isEmpty(mGoods.getSerialString())) {
            convertView.findViewById(R.id.ll_serial).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.ll_serial).setVisibility(View.VISIBLE);
            holder.tv_serials.setText("序列号：" + mGoods.getSerialString());
        }
        holder.tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwChangeClick != null) {
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });

        //批次
        if (mGoods.getbBatch() == 1 && mGoods.getDbBatchList().size() > 0) {
            holder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(mLinearLayoutManager);
            // initBatchAdapter stores its result in the shared adapter field, so it has to run
            // before that field is read on the next line.
            initBatchAdapter(mGoods);
            holder.rl_batch.setAdapter(adapter);
        } else {
            holder.ll_batch.setVisibility(View.GONE);
        }

        // The barcode label is hidden when the bean has no barcode.
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarCode()) ? View.GONE : View.VISIBLE);

        // The position label is hidden while its text is empty.
        holder.tv_hw.setVisibility(TextUtils.isEmpty(holder.tv_hw.getText().toString()) ? View.GONE : View.VISIBLE);

        // A final copy lets the anonymous listeners below reach the holder.
        final ViewHolder holder1 = holder;
        holder1.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only the text after the "条码：" prefix. For example, "条码：6901234" splits
                // into "" and "6901234", so "6901234" goes to the clipboard; when nothing follows
                // the prefix the split has fewer than two parts and nothing is copied.
                if (holder1.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setText(holder1.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        holder1.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the same prefix split for "货位：": for example, "货位：A-01-02" copies
                // "A-01-02".
                if (holder1.tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    //  将文本内容放到系统剪贴板里
                    cm.setText(holder1.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        holder1.tv_serial_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lowers the checked quantity by the number of comma-separated serials through
                // Util.sub; "S1,S2,S3" subtracts 3. It then empties the serial string and redraws
                // the list so the serial block hides.
                mGoods.setGoods_downcount(Util.sub(mGoods.getGoods_downcount(), mGoods.getSerialString().split(",").length));
                mGoods.setSerialString("");
                CustomToast.showToast(mContext, "清除成功");
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Holds the child views that are found once per inflated row.
     */
    static class ViewHolder {
        TextView tv_goods_name, tv_spec_name, tv_goods_unit, tv_goods_barcode,
                tv_apply_unit, tv_allot_num, et_goods_ChkNum, tv_goods_position, tv_serials, tv_serial_del,
                tv_hw, tv_hw_change, tv_goods_ChkNum, tv_check_pic;
        LinearLayout ll_allot, ll_goods_info_panel, ll_position, ll_batch;
        RecyclerView rl_batch;
    }

    private int mSelectPosition = -1;

    /**
     * Passing -1 clears the highlight. A full redraw follows so that both the old and the new row
     * repaint.
     */
    public void setSelectPosition(int selectPosition) {
        mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }

    /**
     * Replaced on every bind that shows batches; each row's RecyclerView keeps the adapter it was
     * given at that bind.
     */
    private BaseQuickAdapter adapter;

    /**
     * Builds an adapter over the goods' batch list with item_batch rows, each showing a batch
     * number with its count and a lock icon.
     */
    private void initBatchAdapter(AllotGoods mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch, mGoods.getDbBatchList()) {
            @Override
            protected void convert(BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " ) x " + Util.removeZero("" + item.getBatchCount() + ""));
                // This later setText on the same view sets the final text, batch number plus "x"
                // plus count, for example "B001x5".
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" + Util.removeZero("" + item.getBatchCount() + ""));
                // Locked batches get the closed lock icon and unlocked ones the open icon.
                if (item.isBatchLocking()) {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                } else {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
                }
                TextView textView = helper.getView(R.id.tv_batch_tag);
                // The tag shows only on the first batch row; INVISIBLE keeps its space in the
                // other rows.
                if (helper.getAdapterPosition() == 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a locked batch locks every batch, unlocks the tapped one and
                        // redraws, so exactly one stays unlocked. For example, with three locked
                        // batches, tapping the second leaves only the second unlocked. Tapping an
                        // unlocked batch locks just that batch and swaps its icon in place,
                        // without a redraw.
                        if (item.isBatchLocking()) {
                            for (BatchinfoBean bean : mGoods.getDbBatchList()) {
                                bean.setBatchLocking(true);
                            }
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
     * Receives the row index of a "选择" tap.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    public interface ItemBatchClick {
        void setItemBatchClick(View view, int position);
    }
    /**
     * Receives the row index of a picture button tap.
     */
    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

}

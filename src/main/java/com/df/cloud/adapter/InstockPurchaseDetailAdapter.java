/*
 * Binds each purchase-receipt goods row in a list view, showing name, spec, unit, barcode, ordered
 * and still-expected quantities, price, storage position and an embedded batch list. bindView
 * reuses a ViewHolder stored in the row's tag, reads display switches from preferences on every
 * bind, and forwards taps on the picture, change-position, serial-number and position-check
 * controls to listener interfaces that the host sets beforehand. Barcode and position labels copy
 * their text after the prefix to the clipboard. Binding can write back into the model: it may fill
 * the recommended position and the inbound batch list of an InstockGoods.
 */
package com.df.cloud.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class InstockPurchaseDetailAdapter extends BaseListAdapter<InstockGoods> {
    /**
     * Index of the highlighted row; -1 matches no row, so no row gets the blue stroke until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    /**
     * Defaults to false, so price and amount show the no-permission text until the host grants the
     * permission.
     */
    private boolean hasCheckPriceJurisdiction = false;

    public InstockPurchaseDetailAdapter(Activity context, List<InstockGoods> list) {
        super(context, list);
    }

    private ItemHwChangeClick itemHwChangeClick;

    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    /**
     * Tap callbacks in this adapter receive the row index; while a listener is unset (null), taps
     * on its control do nothing.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);

    }

    public void setHasCheckPriceJurisdiction(boolean hasCheckPriceJurisdiction) {
        this.hasCheckPriceJurisdiction = hasCheckPriceJurisdiction;
    }

    private ItemPicClick picClick;

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    private ItemInputSnClick itemInputSnClick;

    public void setItemInputSnClick(ItemInputSnClick itemInputSnClick) {
        this.itemInputSnClick = itemInputSnClick;
    }

    public interface ItemInputSnClick {
        void setItemInputSnClick(int position);
    }
    private ItemHwCheckClick hwCheckClick;

    public void setItemHwCheckClick(ItemHwCheckClick hwCheckClick) {
        this.hwCheckClick = hwCheckClick;
    }

    public interface ItemHwCheckClick {
        void setItemHwCheckClick(int position);
    }
    @Override
    public View bindView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        // Inflates and looks up views only for a new row; recycled rows take their holder from the
        // tag set below.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_instock_purchase_detail, null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_allgoods_Count = (TextView) convertView.findViewById(R.id.tv_allgoods_Count);
            holder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
            holder.tv_hw = (TextView) convertView.findViewById(R.id.tv_hw);
            holder.tv_hw_change = (TextView) convertView.findViewById(R.id.tv_hw_change);
            holder.ll_position = convertView.findViewById(R.id.ll_position);
            holder.tv_goods_no = (TextView) convertView.findViewById(R.id.tv_goods_no);
            holder.tv_goods_price = (TextView) convertView.findViewById(R.id.tv_goods_price);
            holder.tv_total_money = (TextView) convertView.findViewById(R.id.tv_total_money);
            holder.tv_serial_tag = (TextView) convertView.findViewById(R.id.tv_serial_tag);
            holder.ll_batch = convertView.findViewById(R.id.ll_batch);
            holder.rl_batch = convertView.findViewById(R.id.rl_batch);
            holder.iv_position_checked = (ImageView) convertView.findViewById(R.id.iv_position_checked);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_check_pic.setVisibility(View.GONE);


        holder.tv_hw.setVisibility(View.VISIBLE);
        InstockGoods item = getList().get(position);
        holder.tv_hw.setText("货位：" + item.getPositionName());
        holder.tv_goods_name.setText(item.getGoodsName());
        holder.tv_spec_name.setText("规格：" + item.getSpecName());
        holder.tv_goods_unit.setText("单位：" + item.getUnit());
        holder.tv_goods_barcode.setText("条码：" + item.getBarCode());
        holder.tv_goods_Count.setText("订购量：" + Util.removeZero("" + item.getCount1()));
        holder.tv_goods_ChkNum.setText("数量：");

        // A null check count is treated as "0" so the subtraction below has a number to parse.
        String chkNum = item.getChkNum() == null ? "0" : item.getChkNum();
        if (!TextUtils.isEmpty(item.getGoodsNo())) {
            holder.tv_goods_no.setVisibility(View.VISIBLE);
            holder.tv_goods_no.setText("编号：" + item.getGoodsNo());
        } else {
            holder.tv_goods_no.setVisibility(View.GONE);
        }

        // Expected quantity = ordered − checked − already counted, floored at zero: ordered 10,
        // checked 3, counted 4 gives 3; with counted 8 it gives −1, which is clamped to 0.
        Double dcountMax = Double.valueOf(item.getCount1()) - Double.valueOf(chkNum) - Double.parseDouble(item.getChkcount());
        if (dcountMax < 0) {
            dcountMax = 0.0d;
        }
        holder.tv_allgoods_Count.setText("应到量：" + Util.removeZero(String.valueOf(dcountMax)));
        boolean being_to_warehouse_count_show = PreferenceUtils.getPrefBoolean(MyApplication.context, "being_to_warehouse_count_show", true);
        if (being_to_warehouse_count_show) {
            holder.tv_allgoods_Count.setVisibility(View.VISIBLE);
        } else {
            holder.tv_allgoods_Count.setVisibility(View.GONE);
        }

        holder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(item.getGoodsCHKCount())));
        if (mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        if (!TextUtils.isEmpty(item.getPicname()) || !TextUtils.isEmpty(item.getPicurl())) {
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
        holder.ll_position.setVisibility(View.VISIBLE);
        holder.tv_hw_change.setVisibility(View.VISIBLE);
        boolean Precise_open = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        if (Precise_open) {
            holder.tv_hw.setText("货位：" + item.getRecommendPostion());
        } else {
            // The position list is stored as JSON text on the item and is parsed again on every
            // bind.
            List<PositionInfo> list = JSONArray.parseArray(item.getPositionlist(), PositionInfo.class);
            if (!TextUtils.isEmpty(item.getRecommendPostion())) {
                holder.tv_hw.setText("货位：" + item.getRecommendPostion());
            } else {
                if (list != null && list.size() > 0) {
                    for (PositionInfo info : list) {
                        if (info.getPosition_status().equals("1")) {
                            //选中
                            holder.tv_hw.setText("货位：" + info.getPosition_name());
                            item.setRecommendPostion(info.getPosition_name());
                            break;
                        }
                    }
                    // Reached only when the list has entries but none has status "1"; the label
                    // then shows the bare prefix.
                    if (TextUtils.isEmpty(item.getRecommendPostion())) {
                        holder.tv_hw.setText("货位：");
                    }
                }
            }
        }


        // The anonymous click listener below needs a final reference, and holder cannot be one
        // because it is assigned in two branches.
        final ViewHolder finalHolder = holder;

        // This preference decides whether the price panel appears at all; the permission flag
        // below decides whether it shows real values or placeholder text.
        if (PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_show_price", false)) {
            convertView.findViewById(R.id.ll_goods_price).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.ll_goods_price).setVisibility(View.GONE);
        }

        if (hasCheckPriceJurisdiction) {
            holder.tv_goods_price.setText("单价：" + Util.removeZero(item.getPrice()));
            holder.tv_total_money.setText("金额：" + Util.removeZero(item.getAmount()));
        } else {
            holder.tv_goods_price.setText("单价：无权限查看");
            holder.tv_total_money.setText("金额：无权限查看");
        }
        //换货位按钮
        holder.tv_hw_change.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemHwChangeClick != null) {
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });

        // A single batch is copied into the inbound batch list so it is shown; with several
        // batches the panel depends on whatever the inbound list already holds.
        if (item.getBatchlist().size() == 1) {
            //处理一下集合
            item.setInBatchlist(item.getBatchlist());
        }

        // initBatchAdapter stores the new adapter in the shared field, and it must run before
        // setAdapter reads that field on the next line.
        if (item.getInBatchlist().size() > 0) {
            holder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext);
            holder.rl_batch.setLayoutManager(linearLayoutManager);
            initBatchAdapter(item);
            holder.rl_batch.setAdapter(adapter);
        } else {
            //隐藏布局
            holder.ll_batch.setVisibility(View.GONE);
        }


        // Compared with the literal first so that a null serial flag simply hides the tag.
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

        holder.iv_position_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hwCheckClick != null) {
                    hwCheckClick.setItemHwCheckClick(position);
                }
            }
        });
        //确认货位
        boolean prefBoolean = PreferenceUtils.getPrefBoolean(mContext, "instock_purchase_sure_position", false);
        if (prefBoolean && !TextUtils.isEmpty(item.getPositionlist())) {
            if (item.isPositionChecked()) {
                holder.iv_position_checked.setImageResource(R.drawable.checked);
            } else {
                holder.iv_position_checked.setImageResource(R.drawable.icon_pwd_display);
            }
            holder.iv_position_checked.setVisibility(View.VISIBLE);
        } else {
            holder.iv_position_checked.setVisibility(View.GONE);
        }
        holder.tv_goods_barcode.setVisibility(TextUtils.isEmpty(item.getBarCode()) ? View.GONE : View.VISIBLE);
        holder.tv_hw.setVisibility(TextUtils.isEmpty(holder.tv_hw.getText().toString()) ? View.GONE : View.VISIBLE);
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Splitting on the prefix gives more than one part only when text follows it:
                // "条码：ABC" yields ["", "ABC"] and copies "ABC", while the bare prefix yields no
                // parts and nothing is copied.
                if (finalHolder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager clipboardManager = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(finalHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        holder.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same prefix split as the barcode label, here for the position label text.
                if (finalHolder.tv_hw.getText().toString().split("货位：").length > 1) {
                    ClipboardManager clipboardManager = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(finalHolder.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return convertView;
    }

    /**
     * Replaced on every bind that has batches; it is read right after it is built, when it is
     * attached to that row's batch list.
     */
    private BaseQuickAdapter adapter;

    /**
     * Builds a batch adapter over the item's inbound batch list, where each row shows the batch
     * number and count plus a lock icon. Tapping a locked batch locks every batch and then unlocks
     * only the tapped one, so after the tap exactly that batch is open; with three locked batches,
     * tapping the second leaves the first and third locked. Tapping an unlocked batch locks only
     * that one and updates its icon in place.
     */
    private void initBatchAdapter(final InstockGoods mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.item_batch, mGoods.getInBatchlist()) {
            @Override
            protected void convert(final BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " ) x " + Util.removeZero("" + item.getBatchCount()));
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" + Util.removeZero("" + item.getBatchCount()));
                if (item.isBatchLocking()) {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                } else {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
                }
                TextView view = helper.getView(R.id.tv_batch_tag);
                // The tag shows only on the first batch row; INVISIBLE rather than GONE keeps the
                // other rows aligned.
                if (helper.getAdapterPosition() == 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.isBatchLocking()) {
                            for (BatchinfoBean bean : mGoods.getInBatchlist()) {
                                //所有的批次已经被锁了
                                bean.setBatchLocking(true);
                            }
                            item.setBatchLocking(false);
                            // Redraws the whole batch list, since every row's lock icon may have
                            // changed.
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

    public class ViewHolder {
        LinearLayout ll_goods_info_panel;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_goods_Count;
        TextView tv_goods_ChkNum;
        TextView et_goods_ChkNum;
        TextView tv_allgoods_Count;

        TextView tv_check_pic;
        TextView tv_hw;
        LinearLayout ll_position;

        TextView tv_goods_no;
        TextView tv_goods_price;
        TextView tv_total_money;
        TextView tv_hw_change;
        TextView tv_serial_tag;
        LinearLayout ll_batch;
        RecyclerView rl_batch;
        ImageView iv_position_checked;


    }

    /**
     * Redraws every row so the old highlight is cleared and the new one is drawn.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }
}

/*
 * Binds each returned-goods item into a row of a list for returning stock: name, spec, unit,
 * barcode, goods number, quantity to return, the counted quantity, a shelf position, a
 * serial-number entry button and an optional nested list of batches. Taps on the picture,
 * position-change, position-check and serial-number controls go to the listener set for each, with
 * the row position. Taps on the barcode or position text copy that value to the clipboard. Binding
 * also writes back to the goods: it stores the chosen position and may mark the position as
 * checked. Batch lock taps change the lock flags on the goods' batch list.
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

public class GoodsReturnInstockAdapter extends BaseListAdapter<InstockGoods> {

    /**
     * Batch adapter for the row being bound; initBatchAdapter replaces it and bindView attaches it
     * to that row's list straight away, so each bound row gets its own instance.
     */
    private BaseQuickAdapter adapter;

    public GoodsReturnInstockAdapter(Activity context, List<InstockGoods> goodsList) {
        super(context, goodsList);
    }

    private ItemHwChangeClick itemHwChangeClick;
    private ItemPicClick picClick;
    private ItemHwCheckClick hwCheckClick;
    private ItemSnInputClick snInputClick;

    /**
     * Each callback stays null until its setter is called; the click handlers check for null, so a
     * tap on a control with no listener does nothing.
     */
    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick) {
        this.itemHwChangeClick = itemHwChangeClick;
    }

    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    public void setItemHwCheckClick(ItemHwCheckClick hwCheckClick) {
        this.hwCheckClick = hwCheckClick;
    }

    public void setItemSnInputClick(ItemSnInputClick snInputClick) {
        this.snInputClick = snInputClick;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {

        // The holder is cached in the view's tag when the row is first inflated, so recycled rows
        // skip the findViewById lookups.
        final ViewHolder mHolder;
        if (convertView == null) {
            mHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_return_instock, null);

            mHolder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            mHolder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            mHolder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            mHolder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);

            mHolder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);


            mHolder.tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
            mHolder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            mHolder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            mHolder.tv_allgoods_Count = (TextView) convertView.findViewById(R.id.tv_allgoods_Count);
            mHolder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
            mHolder.tv_hw = (TextView) convertView.findViewById(R.id.tv_hw);
            mHolder.tv_hw_change = (TextView) convertView.findViewById(R.id.tv_hw_change);
            mHolder.tv_goods_no = (TextView) convertView.findViewById(R.id.tv_goods_no);
            mHolder.tv_input_sn = (TextView) convertView.findViewById(R.id.tv_input_sn);
            mHolder.iv_position_checked = (ImageView) convertView.findViewById(R.id.iv_position_checked);
            mHolder.ll_batch = (LinearLayout) convertView.findViewById(R.id.ll_batch);
            mHolder.rl_batch = (RecyclerView) convertView.findViewById(R.id.rl_batch);
            convertView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) convertView.getTag();
        }
        // Reset here because tv_check_pic may have been made visible by another item before the
        // view was recycled; it is shown again below only if this item has a picture.
        mHolder.tv_goods_no.setVisibility(View.VISIBLE);
        mHolder.tv_check_pic.setVisibility(View.GONE);
        final InstockGoods mGoods = getList().get(position);
        mHolder.tv_goods_name.setText(mGoods.getGoodsName());
        mHolder.tv_spec_name.setText("规格：" + mGoods.getSpecName());
        mHolder.tv_goods_unit.setText("单位：" + mGoods.getUnit());
        mHolder.tv_goods_barcode.setText("条码：" + mGoods.getBarCode());
        mHolder.tv_goods_Count.setVisibility(View.GONE);
        mHolder.tv_goods_ChkNum.setText("数量：");
        mHolder.tv_allgoods_Count.setText("应退量：" + Util.removeZero(mGoods.getCount1()));
        mHolder.tv_goods_no.setText("编号：" + mGoods.getGoodsNo());
        mHolder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(mGoods.getGoodsCHKCount())));
        // Only the row at mSelectPosition gets the blue outline; every other row, including a
        // recycled view that was outlined before, goes back to the common background.
        if (mSelectPosition == position) {
            mHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            mHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            mHolder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on every bind so a recycled view reports the position it now
        // shows, not the one it was inflated for.
        mHolder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        // Hidden by default and shown only when a position can be displayed, so a recycled row
        // never keeps another item's position.
        convertView.findViewById(R.id.ll_position).setVisibility(View.GONE);
        // A stored recommended position takes priority. When there is none, it is taken from the
        // JSON position list: the first entry whose status is "1", otherwise the first entry. For
        // example, entries [A status "0", B status "1"] give B, and [A "0", C "0"] give A. The
        // choice is saved on the goods, so later binds take the first branch.
        if (!TextUtils.isEmpty(mGoods.getRecommendPostion())) {
            mHolder.tv_hw.setText("货位：" + mGoods.getRecommendPostion());
            convertView.findViewById(R.id.ll_position).setVisibility(View.VISIBLE);
        } else {
            final List<PositionInfo> positionInfoList = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
            // A null or empty parse result leaves the position row hidden and no recommendation
            // stored.
            if (positionInfoList != null && positionInfoList.size() > 0) {
                for (PositionInfo mPositionInfo : positionInfoList) {
                    if (mPositionInfo.getPosition_status().equals("1")) {
                        mHolder.tv_hw.setText("货位：" + mPositionInfo.getPosition_name());
                        mGoods.setRecommendPostion(mPositionInfo.getPosition_name());
                        break;
                    }
                }
                if (TextUtils.isEmpty(mGoods.getRecommendPostion())) {
                    mHolder.tv_hw.setText("货位：" + positionInfoList.get(0).getPosition_name());
                    mGoods.setRecommendPostion(positionInfoList.get(0).getPosition_name());
                }
                convertView.findViewById(R.id.ll_position).setVisibility(View.VISIBLE);
            }
        }
        mHolder.tv_hw_change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwChangeClick != null) {
                    itemHwChangeClick.setOnHwChangeClick(position);
                }
            }
        });

        mHolder.iv_position_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hwCheckClick != null) {
                    hwCheckClick.setItemHwCheckClick(position);
                }
            }
        });


        // With no position list and no recommended position there is nothing to check, so the item
        // counts as checked.
        if (TextUtils.isEmpty(mGoods.getPositionlist()) && TextUtils.isEmpty(mGoods.getRecommendPostion())) {
            mGoods.setPositionChecked(true);
        }
        // The check indicator appears only when the "position_by_scan" preference is on and the
        // item has a position list. It shows the checked drawable once the position is confirmed,
        // and the other drawable until then.
        if (PreferenceUtils.getPrefBoolean(mContext, "position_by_scan", false) && !TextUtils.isEmpty(mGoods.getPositionlist())) {
            if (mGoods.isPositionChecked()) {
                mHolder.iv_position_checked.setImageResource(R.drawable.checked);
            } else {
                mHolder.iv_position_checked.setImageResource(R.drawable.icon_pwd_display);
            }
            mHolder.iv_position_checked.setVisibility(View.VISIBLE);
        } else {
            mHolder.iv_position_checked.setVisibility(View.GONE);
        }

        // Batches are listed only when bBatch is 1 and the batch list is non-empty. A new layout
        // manager and batch adapter are built on each bind, so the nested list always shows the
        // current goods' batches.
        if (mGoods.getbBatch() == 1 && mGoods.getInBatchlist().size() > 0) {
            mHolder.ll_batch.setVisibility(View.VISIBLE);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext);
            mHolder.rl_batch.setLayoutManager(mLayoutManager);
            initBatchAdapter(mGoods);
            mHolder.rl_batch.setAdapter(adapter);
        } else {
            mHolder.ll_batch.setVisibility(View.GONE);
        }

        // The serial-number button appears only when bSN equals "true", ignoring case.
        mHolder.tv_input_sn.setVisibility("true".equalsIgnoreCase(mGoods.getbSN()) ? View.VISIBLE : View.GONE);
        mHolder.tv_input_sn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (snInputClick != null) {
                    snInputClick.setItemSnInputClick(position);
                }
            }
        });

        // The count is the number of comma-separated entries, so "a,b,c" shows 3. Java's split
        // drops trailing empty strings, so "a,b," shows 2.
        if (!TextUtils.isEmpty(mGoods.getSerialString())) {
            mHolder.tv_input_sn.setText("序列号录入(" + mGoods.getSerialString().split(",").length + ")");
        } else {
            mHolder.tv_input_sn.setText("序列号录入(" + 0 + ")");
        }
        // An empty barcode hides the barcode line, so its copy handler cannot be reached with only
        // the label.
        if (TextUtils.isEmpty(mGoods.getBarCode())) {
            mHolder.tv_goods_barcode.setVisibility(View.GONE);
        } else {
            mHolder.tv_goods_barcode.setVisibility(View.VISIBLE);
        }

        final ViewHolder mh = mHolder;
        mHolder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text after the label prefix added above is copied only if something follows
                // the prefix. For a bare prefix, split returns one element, so nothing is copied
                // and no toast is shown.
                if (mh.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ((ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE)).setText(mh.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        mHolder.tv_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rule as for the barcode: only the position name after the prefix is copied.
                if (mh.tv_hw.getText().toString().split("货位：").length > 1) {
                    ((ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE)).setText(mh.tv_hw.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views; it is created once per inflated view and reused through the
     * view tag.
     */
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
        TextView tv_hw_change;
        TextView tv_goods_no;
        TextView tv_input_sn;
        ImageView iv_position_checked;
        LinearLayout ll_batch;
        RecyclerView rl_batch;
    }

    /**
     * -1 means no row is selected, since no list position equals it.
     */
    private int mSelectPosition = -1;

    public interface ItemHwChangeClick {
        void setOnHwChangeClick(int position);
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public interface ItemHwCheckClick {
        void setItemHwCheckClick(int position);
    }

    public interface ItemSnInputClick {
        void setItemSnInputClick(int position);
    }

    /**
     * Rebinds all rows so the old selection loses its outline and the new one gains it.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;

        notifyDataSetChanged();
    }

    /**
     * The batch rows read and change the BatchinfoBean objects in mGoods' own batch list, so lock
     * changes stay on the goods after the row is rebound.
     */
    private void initBatchAdapter(final InstockGoods mGoods) {
        adapter = new BaseQuickAdapter<BatchinfoBean, com.chad.library.adapter.base.BaseViewHolder>(R.layout.item_batch, mGoods.getInBatchlist()) {
            @Override
            protected void convert(final BaseViewHolder helper, final BatchinfoBean item) {
                helper.setText(R.id.tv_batch_no, "( " + item.getBatchNo() + " ) x " + Util.removeZero(item.getBatchCount() + ""));
                // Shows the batch number and its count, with the count formatted by
                // Util.removeZero.
                helper.setText(R.id.tv_batch_no, item.getBatchNo() + "x" + Util.removeZero(item.getBatchCount() + ""));
                if (item.isBatchLocking()) {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                } else {
                    helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_open);
                }
                TextView tv_batch_tag = helper.getView(R.id.tv_batch_tag);
                // Only the first batch row shows the tag. INVISIBLE rather than GONE keeps the
                // space on the other rows, so their columns line up.
                if (helper.getAdapterPosition() == 0) {
                    tv_batch_tag.setVisibility(View.VISIBLE);
                } else {
                    tv_batch_tag.setVisibility(View.INVISIBLE);
                }
                helper.setOnClickListener(R.id.iv_batch_lock, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlocking a locked batch locks all the others; otherwise just lock this one
                        {
                            // After this branch, the tapped batch is the only unlocked batch in
                            // the list. notifyDataSetChanged is needed because the icons of other
                            // rows change too.
                            if (item.isBatchLocking()) {
                                for (BatchinfoBean mBatchinfoBean : mGoods.getInBatchlist()) {
                                    mBatchinfoBean.setBatchLocking(true);
                                }
                                item.setBatchLocking(false);
                                notifyDataSetChanged();
                            } else {
                                // Only this row changes here, so its icon is updated in place
                                // without rebinding the whole list.
                                item.setBatchLocking(true);
                                helper.setImageResource(R.id.iv_batch_lock, R.drawable.icon_lock_close);
                            }
                        }
                    }
                });
            }
        };
    }
}

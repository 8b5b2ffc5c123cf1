/*
 * Binds StockInOutGoods rows into a list for direct stock-in, reusing each inflated row through a
 * ViewHolder kept in the view's tag. Each bind fills in the name, spec, unit, barcode and counted
 * quantity. It outlines the row whose index equals mSelectPosition, and shows the photo and serial
 * tags only when the item has a picture or its bSN is "1". The storage-position line uses the
 * recommended position, or else the first status-"1" entry from the item's JSON position list,
 * which is then written back into the item. Photo, position-change and serial clicks go by row
 * index to callbacks the host sets, while barcode and position taps copy text to the clipboard.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * 直接入库
 *
 */
public class NewGoodsDirectInstockAdapter extends BaseListAdapter<StockInOutGoods> {
    /**
     * Each callback stays null until its setter is called, and the click handlers below do nothing
     * while it is null.
     */
    private ItemHwChangeClick itemHwChangeClick;
    private ItemPicClick picClick;
    /**
     * A value of -1 outlines no row; setSelectPosition changes it and redraws every row.
     */
    private int mSelectPosition = -1;
    private ItemInputSnClick itemInputSnClick;

    public NewGoodsDirectInstockAdapter(Context mContext, List<StockInOutGoods> mList) {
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
        // A null view means no recycled row is available, so a new one is inflated and its child
        // views are looked up once and cached in the holder.
        if (mView == null) {
            mHolder = new ViewHolder();
            // Inflating with a null parent only builds the row; the list attaches it after
            // bindView returns.
            mView = mInflater.inflate(R.layout.item_instock_by_check, null);
            mHolder.ll_goods_info_panel = (LinearLayout) mView.findViewById(R.id.ll_goods_info_panel);
            mHolder.tv_goods_name = (TextView) mView.findViewById(R.id.tv_goods_name);
            mHolder.tv_spec_name = (TextView) mView.findViewById(R.id.tv_goods_spec);
            mHolder.tv_goods_unit = (TextView) mView.findViewById(R.id.tv_goods_unit);
            mHolder.tv_goods_barcode = (TextView) mView.findViewById(R.id.tv_goods_barcode);
            mHolder.tv_goods_ChkNum = (TextView) mView.findViewById(R.id.tv_goods_ChkNum);
            mHolder.et_goods_ChkNum = (TextView) mView.findViewById(R.id.et_goods_ChkNum);
            mHolder.tv_check_pic = (TextView) mView.findViewById(R.id.tv_check_pic);
            mHolder.tv_goods_position = (TextView) mView.findViewById(R.id.tv_goods_position);
            mHolder.tv_change_hw = (TextView) mView.findViewById(R.id.tv_change_hw);
            mHolder.tv_serial_tag = (TextView) mView.findViewById(R.id.tv_serial_tag);
            mView.setTag(mHolder);
        } else {
            mHolder = (ViewHolder) mView.getTag();
        }
        final StockInOutGoods mGoods = getList().get(i);
        mHolder.tv_goods_name.setText(mGoods.getGoods_name());
        mHolder.tv_spec_name.setText("规格：" + mGoods.getSpec_name());
        mHolder.tv_goods_unit.setText("单位：" + mGoods.getUnit());
        mHolder.tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
        mHolder.tv_goods_ChkNum.setText("验货量：");
        mHolder.et_goods_ChkNum.setText(Util.removeZero("" + mGoods.getGoodscount()));
        // Only one index can match at a time, so at most one row gets the blue outline and all
        // others get the normal selector.
        if (mSelectPosition == i) {
            mHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            mHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            mHolder.tv_check_pic.setVisibility(View.VISIBLE);
        } else {
            mHolder.tv_check_pic.setVisibility(View.GONE);
        }
        if ("1".equals(mGoods.getbSN())) {
            mHolder.tv_serial_tag.setVisibility(View.VISIBLE);
        } else {
            mHolder.tv_serial_tag.setVisibility(View.GONE);
        }

        // A final copy of the index is captured by the listeners below; they are replaced on every
        // bind, so a recycled row reports its current index.
        final int position = i;
        mHolder.tv_check_pic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        // The preference is read again on every bind, so changing it takes effect the next time
        // rows are redrawn.
        boolean prefPositionOpen = PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false);
        if (prefPositionOpen) {
            // The position panel and remark view are found by id on each bind rather than cached
            // in the holder.
            mView.findViewById(R.id.ll_position_info).setVisibility(View.VISIBLE);
            mHolder.tv_goods_position.setText("货位：" + mGoods.getRecommendpostion());
            mView.findViewById(R.id.tv_position_remark).setVisibility(View.GONE);
            mHolder.tv_change_hw.setVisibility(View.VISIBLE);
        } else {
            // The null and size checks below cover a position list that parses to nothing.
            List<PositionInfo> prefPosition = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
            if (!TextUtils.isEmpty(mGoods.getRecommendpostion())) {
                mHolder.tv_goods_position.setText("货位：" + mGoods.getRecommendpostion());
                mView.findViewById(R.id.ll_position_info).setVisibility(View.VISIBLE);
            } else if (prefPosition != null && prefPosition.size() > 0) {
                for (PositionInfo prefPositionInfo : prefPosition) {
                    if (prefPositionInfo.getPosition_status().equals("1")) {
                        mHolder.tv_goods_position.setText("货位：" + prefPositionInfo.getPosition_name());
                        // Storing the chosen name in the item means later binds of this item take
                        // the recommended-position branch and skip the JSON parse.
                        mGoods.setRecommendpostion(prefPositionInfo.getPosition_name());
                        break;
                    }
                }
                // If no entry has status "1", the label is reset to the bare prefix so a recycled
                // row does not keep another item's position.
                if (TextUtils.isEmpty(mGoods.getRecommendpostion())) {
                    mHolder.tv_goods_position.setText("货位：");
                }
                mView.findViewById(R.id.ll_position_info).setVisibility(View.VISIBLE);
                mHolder.tv_change_hw.setVisibility(View.VISIBLE);
            } else {
                mView.findViewById(R.id.ll_position_info).setVisibility(View.GONE);
            }
        }


        mHolder.tv_change_hw.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemHwChangeClick != null) {
                    // This callback receives a null view and only the row index.
                    itemHwChangeClick.setOnHwChangeClick(null, position);
                }
            }
        });

        if (!TextUtils.isEmpty(mHolder.tv_goods_position.getText().toString())) {
            mHolder.tv_goods_position.setVisibility(View.VISIBLE);
        } else {
            mHolder.tv_goods_position.setVisibility(View.GONE);
        }
        final ViewHolder holder = mHolder;
        mHolder.tv_goods_barcode.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboardManager = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                // The raw barcode is copied, without the "条码：" label prefix shown on screen.
                clipboardManager.setText(mGoods.getBarcode());
                CustomToast.showToast(mContext, "复制成功");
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


        holder.tv_goods_position.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Splitting on the prefix isolates the position: "货位：A-01" gives ["", "A-01"], and
                // index 1 is copied. A bare "货位：" splits to at most one element, so nothing is
                // copied and no toast is shown.
                if (holder.tv_goods_position.getText().toString().split("货位：").length > 1) {
                    ClipboardManager clipboardManager = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(holder.tv_goods_position.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return mView;
    }

    /**
     * Calling notifyDataSetChanged rebinds all visible rows, which moves the outline to the new
     * index.
     */
    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }

    /**
     * This class caches a row's child views so that recycled rows skip the findViewById lookups.
     */
    public class ViewHolder {
        LinearLayout ll_goods_info_panel;
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_unit;
        TextView tv_goods_barcode;
        TextView tv_goods_ChkNum;
        TextView et_goods_ChkNum;
        TextView tv_check_pic;
        TextView tv_goods_position;

        TextView tv_change_hw;
        TextView tv_serial_tag;
    }

    /**
     * These interfaces are implemented by the host to handle row actions, and each is called with
     * the adapter index of the tapped row.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(View view, int position);
    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    public interface ItemInputSnClick {
        void setItemInputSnClick(int position);
    }
}

/*
 * Builds one goods card per StockInOutGoods row for a list view, showing name, spec, unit, barcode
 * and count, and chooses how storage positions appear from the "Precise_open" preference and the
 * type field. Taps on the picture label, the change-hw label and the allot out/in labels are not
 * handled here; they are passed with the row position to the three callback interfaces that
 * callers register through the setters. setSelectPosition outlines one row and redraws the list.
 * Barcode, position and allot texts can be copied to the system clipboard from their labels or
 * copy icons.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

public class WarehouseAllotAdapter extends BaseListAdapter<StockInOutGoods> {
    /**
     * Index of the outlined row; -1 matches no list position, so no row is outlined until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;
    /**
     * 0 hides the allot out/in rows; any other value shows them and hides the position block,
     * whatever bindView chose for it.
     */
    private int type = 0;
    /**
     * Gets allot-out taps with the row view and change-hw taps with a null view; while null, both
     * kinds of tap do nothing.
     */
    private ItemHwChangeClick itemHwChangeClick;
    /**
     * Gets allot-in taps with the row view; while null they do nothing.
     */
    private ItemHwInChangeClick itemHwInChangeClick;
    /**
     * Gets picture-label taps with the row position only.
     */
    private ItemPicClick picClick;

    /**
     * 初始化
     *
     */
    public WarehouseAllotAdapter(Context context, List<StockInOutGoods> mList) {
        super(context,mList);
    }

    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick){
        this.itemHwChangeClick = itemHwChangeClick;
    }

    public void setOnItemHwInChangeClick(ItemHwInChangeClick itemHwInChangeClick){
        this.itemHwInChangeClick = itemHwInChangeClick;
    }

    public void setItemPicClick(ItemPicClick picClick){
        this.picClick = picClick;
    }

    /**
     * Does not call notifyDataSetChanged, so rows already on screen keep their old layout until
     * they are bound again.
     */
    public void setType(int type){
        this.type = type;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // Views are looked up once per inflated row and cached in the tag. ll_position_info,
        // tv_position_remark, ll_allot_out and ll_allot_in are not cached, so they are found again
        // on every bind.
        ViewHolder holder = null;
        if(convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_goods_instock_detail, null);
            holder.ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
            holder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            holder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            holder.tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
            holder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            holder.tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
            holder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            holder.et_goods_ChkNum = (TextView) convertView.findViewById(R.id.et_goods_ChkNum);
            holder.tv_check_pic = convertView.findViewById(R.id.tv_check_pic);
            holder.tv_goods_position = convertView.findViewById(R.id.tv_goods_position);
            holder.tv_change_hw = convertView.findViewById(R.id.tv_change_hw);
            holder.tv_allot_out = convertView.findViewById(R.id.tv_allot_out);
            holder.iv_out_copy = convertView.findViewById(R.id.iv_out_copy);
            holder.tv_allot_in = convertView.findViewById(R.id.tv_allot_in);
            holder.iv_in_copy = convertView.findViewById(R.id.iv_in_copy);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final so that the barcode click listener can read this row's item when it fires.
        final StockInOutGoods mGoods = getList().get(position);
        holder.tv_goods_Count.setVisibility(View.GONE);
        holder.tv_goods_name.setText(mGoods.getGoods_name());
        holder.tv_spec_name.setText("规格：" + mGoods.getSpec_name());
        holder.tv_goods_unit.setText("单位：" + mGoods.getUnit());
        holder.tv_goods_barcode.setText("条码：" + mGoods.getBarcode());

        holder.tv_goods_ChkNum.setText("验货量：");

        holder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(mGoods.getGoodscount())));

        // Both branches set a background because a recycled view may still carry the outline of
        // the row it showed before.
        if(mSelectPosition == position) {
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        }else{
            holder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // The picture label shows when either the picture name or the URL is non-empty.
        if (!TextUtils.isEmpty(mGoods.getPicname())
                || !TextUtils.isEmpty(mGoods.getPicurl())) {
            holder.tv_check_pic.setVisibility(View.VISIBLE);
        }else{
            holder.tv_check_pic.setVisibility(View.GONE);
        }
        // Set again on every bind so a recycled view reports the position it now shows.
        holder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null)
                    picClick.setItemPicClick(position);
            }
        });

        // The preference defaults to false when absent. When it is true, the position block, the
        // recommended position and the change-hw label always show, even if the recommended
        // position is empty, in which case the label holds only the prefix.
        if(PreferenceUtils.getPrefBoolean(mContext, "Precise_open", false)){
            convertView.findViewById(R.id.ll_position_info).setVisibility(View.VISIBLE);
            holder.tv_goods_position.setText("货位："+ mGoods.getRecommendpostion());
            convertView.findViewById(R.id.tv_position_remark).setVisibility(View.GONE);
            holder.tv_change_hw.setVisibility(View.VISIBLE);
        }else{
            // Otherwise the recommended position wins. Failing that, the first list entry with
            // status "1" is shown and written back into the item, so later binds take the first
            // branch. If no entry has status "1", the label shows only the prefix. An empty or
            // null list hides the block.
            List<PositionInfo> list = JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);
            if (!TextUtils.isEmpty(mGoods.getRecommendpostion())){
                holder.tv_goods_position.setText("货位："+ mGoods.getRecommendpostion());
                convertView.findViewById(R.id.ll_position_info).setVisibility(View.VISIBLE);
            }else if(list!=null && list.size()>0) {
                for (PositionInfo info : list) {
                    if (info.getPosition_status().equals("1")) {
                        holder.tv_goods_position.setText("货位：" + info.getPosition_name());
                        mGoods.setRecommendpostion(info.getPosition_name());
                        break;
                    }
                }
                if(TextUtils.isEmpty(mGoods.getRecommendpostion())){
                    holder.tv_goods_position.setText("货位：");
                }
                convertView.findViewById(R.id.ll_position_info).setVisibility(View.VISIBLE);
                holder.tv_change_hw.setVisibility(View.VISIBLE);
            }else{
                convertView.findViewById(R.id.ll_position_info).setVisibility(View.GONE);
            }
        }

        // Allot mode replaces the position block with the out and in rows, whatever the branches
        // above decided.
        if(type != 0){
            convertView.findViewById(R.id.ll_position_info).setVisibility(View.GONE);
            convertView.findViewById(R.id.ll_allot_out).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.ll_allot_in).setVisibility(View.VISIBLE);
            JSONArray.parseArray(mGoods.getPositionlist(), PositionInfo.class);

            // An empty position list greys the out label, hides its copy icon and removes its
            // listener. A recycled view must not keep a listener that reports another row.
            if(TextUtils.isEmpty(mGoods.getPositionlist())){
                holder.tv_allot_out.setText("暂无");
                holder.iv_out_copy.setVisibility(View.GONE);
                holder.tv_allot_out.setTextColor(mContext.getResources().getColor(R.color.gray));
                holder.tv_allot_out.setOnClickListener(null);
            }else{
                holder.iv_out_copy.setVisibility(View.VISIBLE);
                holder.tv_allot_out.setTextColor(mContext.getResources().getColor(R.color.blue));
                // The label reads as a prompt until an out position is chosen, then shows that
                // position followed by the " ︾" marker. The copy icons split on that marker.
                if(TextUtils.isEmpty(mGoods.getAllotOutPosition())){
                    holder.tv_allot_out.setText("选择 ︾");
                }else{
                    holder.tv_allot_out.setText(mGoods.getAllotOutPosition()+" ︾");
                }

                // convertView is reassigned above, so the anonymous listener needs this final copy
                // to pass the row view to the callback.
                final View finalConvertView = convertView;
                holder.tv_allot_out.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemHwChangeClick != null){
                            itemHwChangeClick.setOnHwChangeClick(finalConvertView,position);
                        }
                    }
                });
            }

            // The in side depends on getAllotInPositionList, not on the position list the out side
            // checks; its taps go to the separate in callback.
            if(TextUtils.isEmpty(mGoods.getAllotInPositionList())){
                holder.tv_allot_in.setText("暂无");
                holder.iv_in_copy.setVisibility(View.GONE);
                holder.tv_allot_in.setTextColor(mContext.getResources().getColor(R.color.gray));
                holder.tv_allot_in.setOnClickListener(null);
            }else{
                holder.tv_allot_in.setVisibility(View.VISIBLE);
                holder.iv_in_copy.setVisibility(View.VISIBLE);
                holder.tv_allot_in.setTextColor(mContext.getResources().getColor(R.color.blue));
                if(TextUtils.isEmpty(mGoods.getAllotInPosition())){
                    holder.tv_allot_in.setText("选择 ︾");
                }else{
                    holder.tv_allot_in.setText(mGoods.getAllotInPosition()+" ︾");
                }

                final View finalConvertView = convertView;
                holder.tv_allot_in.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemHwInChangeClick != null){
                            itemHwInChangeClick.setOnHwInChangeClick(finalConvertView,position);
                        }
                    }
                });
            }


        }else{
            convertView.findViewById(R.id.ll_allot_out).setVisibility(View.GONE);
            convertView.findViewById(R.id.ll_allot_in).setVisibility(View.GONE);
        }
        // Sends the same callback as allot-out taps but with a null view, so an implementation can
        // tell a change-hw tap (null) from an allot-out tap (row view).
        holder.tv_change_hw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemHwChangeClick != null){
                    itemHwChangeClick.setOnHwChangeClick(null,position);
                }
            }
        });

        // Hides the position label whenever none of the text set above, or left by the layout or
        // an earlier bind, is present.
        if(TextUtils.isEmpty(holder.tv_goods_position.getText().toString())){
            holder.tv_goods_position.setVisibility(View.GONE);
        }else{
            holder.tv_goods_position.setVisibility(View.VISIBLE);
        }

        // Final so that the copy listeners read the labels' text at click time, not at bind time.
        final ViewHolder finalHolder = holder;
        holder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the item's barcode directly rather than the label, so the "条码：" prefix is
                // not copied.
                ClipboardManager clipboard= (ClipboardManager)MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                clipboard.setText(mGoods.getBarcode());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        holder.tv_goods_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For "货位：A-01" the split gives ["", "A-01"], so "A-01" is copied. With only the
                // prefix, the trailing empty strings are dropped, the length is 0 and nothing is
                // copied.
                if(finalHolder.tv_goods_position.getText().toString().split("货位：").length > 1){
                    // 将文本内容放到系统剪贴板里。
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    cm.setText(finalHolder.tv_goods_position.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        // The listener is attached only when the in label has text at bind time. The split keeps
        // the text before the first marker, e.g. "B-07 ︾" gives "B-07", and while the prompt
        // shows, the prompt word itself is what gets copied.
        if (!TextUtils.isEmpty(holder.tv_allot_in.getText().toString()))
        holder.iv_in_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(finalHolder.tv_allot_in.getText().toString().split(" ︾").length > 0){
                    // 将文本内容放到系统剪贴板里。
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    cm.setText(finalHolder.tv_allot_in.getText().toString().split(" ︾")[0]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        // Same copy rule for the out label: text before the first " ︾" marker goes to the
        // clipboard.
        if (!TextUtils.isEmpty(holder.tv_allot_out.getText().toString()))
        holder.iv_out_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(finalHolder.tv_allot_out.getText().toString().split(" ︾").length > 0){
                    // 将文本内容放到系统剪贴板里。
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                    cm.setText(finalHolder.tv_allot_out.getText().toString().split(" ︾")[0]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        return convertView;
    }


    /**
     * Redraws every visible row so the old row loses its outline and the new one gains it; -1 or
     * any index outside the list clears it.
     */
    public void setSelectPosition(int selectPos) {
        this.mSelectPosition = selectPos;
        notifyDataSetChanged();
    }

    /**
     * Caches the row's child views. et_goods_ChkNum is held as a TextView and only ever has text
     * set here.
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
        TextView tv_check_pic;

        TextView tv_goods_position;
        TextView tv_change_hw;

        TextView tv_allot_out;
        ImageView iv_out_copy;
        TextView tv_allot_in;
        ImageView iv_in_copy;
    }

    /**
     * The view argument is the row view for allot-out taps and null for change-hw taps.
     */
    public interface ItemHwChangeClick{
        void setOnHwChangeClick(View view, int position);
    }

    /**
     * The view argument is always the row view of the tapped allot-in label.
     */
    public interface ItemHwInChangeClick{
        void setOnHwInChangeClick(View view, int position);
    }

    public interface ItemPicClick{
        void setItemPicClick(int position);
    }

}

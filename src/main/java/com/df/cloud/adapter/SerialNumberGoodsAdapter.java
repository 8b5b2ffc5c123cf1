/*
 * Shows SerialNumberGoods rows with name, spec, barcode, goods number, an entered/required serial
 * count, a remark and a picking location, and draws a blue outline around the selected row. Rows
 * are recycled through a ViewHolder kept in each view's tag. Taps on the picture link and on the
 * remark edit control pass the row position to listeners the caller sets. A tap on the barcode
 * copies it to the clipboard, and setSelectPosition moves the outline and redraws the list.
 */
package com.df.cloud.adapter;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.SerialNumberGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class SerialNumberGoodsAdapter extends BaseListAdapter<SerialNumberGoods> {
    /**
     * View references looked up once when a row is inflated and reused whenever Android hands the
     * row back as convertView. tv_serial_in is not looked up in bindView, which is why its use
     * below sits behind a null check.
     */
    public class ViewHolder {
        TextView tv_goods_name;
        TextView tv_spec_name;
        TextView tv_goods_barcode;
        TextView tv_goods_no;
        TextView tv_goods_ChkNum;
        TextView tv_serial_in;
        TextView tv_goods_mark;
        TextView tv_update_mark;
        TextView tv_check_pic;
        TextView tv_goods_position;
        LinearLayout ll_goods_info_panel;
    }
    /**
     * Position of the outlined row; -1 matches no position, so no row is outlined until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;


    public SerialNumberGoodsAdapter(Activity activity, List<SerialNumberGoods> list, int type) {
        super(activity, list);
    }

    private ItemPicClick picClick;
    public void setItemPicClick(ItemPicClick click){
        picClick = click;
    }
    /**
     * Receives the row position when that row's picture link is tapped; while no listener is set,
     * such taps do nothing.
     */
    public interface ItemPicClick{
        void setItemPicClick(int position);
    }

    private ItemGoodsMarkClick goodsMarkClick;
    public void setItemGoodsMarkClick(ItemGoodsMarkClick click){
        goodsMarkClick = click;
    }
    public interface ItemGoodsMarkClick{
        void setGoodsMarkClick(int position);
    }
    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_serial_goods, null);
            viewHolder.tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
            viewHolder.tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
            viewHolder.tv_goods_barcode= (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            viewHolder.tv_goods_no = (TextView) convertView.findViewById(R.id.tv_goods_no);
            viewHolder.tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
            viewHolder.tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
            viewHolder.tv_goods_mark = (TextView)convertView.findViewById(R.id.tv_goods_mark);
            viewHolder.tv_update_mark = (TextView)convertView.findViewById(R.id.tv_update_mark);
            viewHolder.tv_goods_position = (TextView)convertView.findViewById(R.id.tv_goods_position);
            viewHolder.ll_goods_info_panel = (LinearLayout)convertView.findViewById(R.id.ll_goods_info_panel);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Reset on every bind because a recycled row may still show the link for an earlier item;
        // it is made visible again below only when this item has a picture name.
        viewHolder.tv_check_pic.setVisibility(View.GONE);
        SerialNumberGoods serialNumberGoods = getList().get(position);
        viewHolder.tv_goods_name.setText(serialNumberGoods.getGoodsName());
        viewHolder.tv_spec_name.setText("规格："+serialNumberGoods.getSpecName());
        viewHolder.tv_goods_barcode.setText("条码："+serialNumberGoods.getBarCode());
        viewHolder.tv_goods_no.setText("编号："+serialNumberGoods.getGoodsNo());
        // The entered count is the number of comma-separated entries in the serial array, and an
        // empty array is caught first because splitting an empty string yields one element. For
        // example a serial array of "A1,A2,A3" shows 3 before the slash, followed by the goods
        // count as returned by Util.removeZero.
        viewHolder.tv_goods_ChkNum.setText("已录/应录："+(TextUtils.isEmpty(serialNumberGoods.getSerialArray())?0:serialNumberGoods.getSerialArray().split(",").length)+"/"+ Util.removeZero(serialNumberGoods.getGoodsCount()));
        viewHolder.tv_goods_mark.setText(TextUtils.isEmpty(serialNumberGoods.getMark())?"备注：":"备注："+serialNumberGoods.getMark());
        viewHolder.tv_goods_position.setText("拣货货位："+Util.stringVal(serialNumberGoods.getPositionsName()));
        // Only items whose bSN flag is the string "1" keep the count line; any other value, null
        // included, hides it.
        if (!"1".equals(serialNumberGoods.getbSN())){
            viewHolder.tv_goods_ChkNum.setVisibility(View.GONE);
            if (viewHolder.tv_serial_in != null) {
                viewHolder.tv_serial_in.setVisibility(View.GONE);
            }
        }
        if (!TextUtils.isEmpty(serialNumberGoods.getPicname())){
            viewHolder.tv_check_pic.setVisibility(View.VISIBLE);
        }

        // Listeners are set again on each bind so the captured position belongs to the item now
        // shown in this recycled row.
        viewHolder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick!=null){
                    picClick.setItemPicClick(position);
                }
            }
        });


        if (mSelectPosition == position) {
            viewHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            viewHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }


        viewHolder.tv_update_mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goodsMarkClick!=null){
                    goodsMarkClick.setGoodsMarkClick(position);
                }
            }
        });
        viewHolder.tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The barcode is read back from the shown text by splitting on the label, and the
                // copy happens only when text follows the label: "条码：12345" copies "12345", while
                // a bare label splits into fewer than two parts and nothing is copied.
                if (viewHolder.tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(viewHolder.tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return convertView;
    }

    /**
     * Stores the new index and redraws all visible rows, which moves the outline; passing -1
     * clears it.
     */
    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        super.notifyDataSetChanged();
    }
}

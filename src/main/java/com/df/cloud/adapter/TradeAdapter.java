/*
 * Binds TradeGoods entries to rows showing name, spec, unit, barcode, quantity, location, location
 * remark, temporary location, batch and image, with a mark once the checked count reaches the
 * required count. Which fields appear depends on the type given to setType and on the preferences
 * "wave_pic_is_show", "goods_batch_is_show", "positiontype" and "trade_copy_not_allowed", all read
 * again on every bind. Image and picture-link taps go to the listener set by setOnItemPicClick;
 * barcode taps copy the barcode to the clipboard. A text size, once set, scales every text field
 * by 1.3.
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

import com.bumptech.glide.Glide;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.TradeGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class TradeAdapter extends BaseListAdapter<TradeGoods> {
    
    private int mSelectPosition = -1;
    /**
     * Type 1 hides the location and spec lines and skips the goods-code remark; type 2 lets the
     * copy-block preference stop barcode copying; any other value shows the remark.
     */
    private int type = 0;
    /**
     * Parsed with Integer.parseInt on every bind, so when non-null it must hold an integer; null
     * keeps the layout's own sizes.
     */
    private String textSize;

    private ItemPicClick itemPicClick;


    public TradeAdapter(Context context, List<TradeGoods> list) {
        super(context, list);
    }
    
    public void setType(int type) {
        this.type = type;
    }

    public void setOnItemPicClick(ItemPicClick itemPicClick) {
        this.itemPicClick = itemPicClick;
    }
    public void setTextSize(String textSize) {
        this.textSize = textSize;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {

        // No holder is kept, so every view below is looked up again on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_trade_detail, null);
        }
        LinearLayout ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
        ImageView iv_checked = convertView.findViewById(R.id.iv_mark);
        final TextView tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
        final TextView tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
        final TextView tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
        final TextView tv_goods_barcode = convertView.findViewById(R.id.tv_goods_barcode);
        final TextView tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
        final TextView tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
        final TextView tv_positionremark = convertView.findViewById(R.id.tv_positionremark);
        final TextView tv_check_pic = convertView.findViewById(R.id.tv_check_pic);
        final TextView tv_remark = convertView.findViewById(R.id.tv_remark);
        final TextView tv_temporary_position = convertView.findViewById(R.id.tv_temporary_position);
        final TextView tv_batch = convertView.findViewById(R.id.tv_batch);

        final ImageView iv_goods_img  = convertView.findViewById(R.id.iv_goods_img);

        final TradeGoods mGoods = getList().get(position);
        double goods_count = mGoods.getGoods_count();
        double goods_downcount = mGoods.getGoods_downcount();
        // Provisional; the broader test further down sets the mark's final visibility.
        if (goods_count <= goods_downcount) {
            iv_checked.setVisibility(View.VISIBLE);
        } else {
            iv_checked.setVisibility(View.GONE);
        }

        // When type is 1, the remark's visibility is not changed here.
        if (type != 1) {
            tv_remark.setVisibility(View.VISIBLE);
            tv_remark.setText("货品编号：" + (TextUtils.isEmpty(mGoods.getGoods_code()) ? "" : mGoods.getGoods_code()));
        }

        /**
         * 开启图片显示时展示商品图片，否则隐藏图片
         */
        if (!PreferenceUtils.getPrefBoolean(mContext, "wave_pic_is_show", true)) {
            // With images off the image view is hidden; with images on the picture link is hidden
            // and the image itself takes the tap.
            iv_goods_img.setVisibility(View.GONE);
        } else {
            tv_check_pic.setVisibility(View.GONE);
        }

        tv_goods_name.setText(mGoods.getGoods_name());
        // A null or empty spec shows the label with no value.
        tv_goods_spec.setText("规格：" + (TextUtils.isEmpty(mGoods.getSpec_name()) ? "" : mGoods.getSpec_name()));
        tv_goods_unit.setText("单位：" + mGoods.getUnit());
        tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
        tv_goods_Count.setText("数量：" + Util.removeZero("" + mGoods.getGoods_count()));
        tv_goods_ChkNum.setText("货位：" + mGoods.getPosition_name());
        tv_positionremark.setText("货位备注：" + mGoods.getPosition_remark());
        // The batch line appears only when batch text exists and the preference is on (default
        // off).
        if (!TextUtils.isEmpty(mGoods.getBatchinfo()) && PreferenceUtils.getPrefBoolean(mContext, "goods_batch_is_show", false)) {
            tv_batch.setText("批次：" + mGoods.getBatchinfo());
            tv_batch.setVisibility(View.VISIBLE);
        } else {
            tv_batch.setVisibility(View.GONE);
        }

        if (mSelectPosition == position) {
            ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        // The link shows only when the item has a picture name or URL and images are off, so it
        // stands in for the hidden image.
        if ((!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) && !PreferenceUtils.getPrefBoolean(mContext, "wave_pic_is_show", true)) {
            tv_check_pic.setVisibility(View.VISIBLE);
            tv_check_pic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemPicClick != null) {
                        itemPicClick.setOnItemPicClick(position);
                    }
                }
            });
        } else {
            tv_check_pic.setVisibility(View.GONE);
        }
        // The default icon shows while loading and also when loading fails, which covers an empty
        // URL.
        Glide.with(mContext).load(mGoods.getPicurl()).error(R.drawable.icon_default_image).placeholder(R.drawable.icon_default_image).into(iv_goods_img);

        int positiontype = PreferenceUtils.getPrefInt(mContext, "positiontype", 0);

        // This decides the mark: count 3 with checked 3 shows it, 3 with 2 hides it, and 3 with -1
        // shows it, because any negative checked count also counts as done.
        if (mGoods.getGoods_count() <= mGoods.getGoods_downcount() ||
                mGoods.getGoods_downcount() < 0
        ) {
            iv_checked.setVisibility(View.VISIBLE);
        } else {
            iv_checked.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(mGoods.getTemp_position())) {
            tv_temporary_position.setVisibility(View.VISIBLE);
            tv_temporary_position.setText("暂存货位" + mGoods.getTemp_position());
        } else {
            tv_temporary_position.setVisibility(View.GONE);
        }

        // Setting 0 shows the location only, 1 the remark only, 2 both; any other value behaves
        // like 0.
        switch (positiontype) {
            case 0:
                tv_goods_ChkNum.setVisibility(View.VISIBLE);
                tv_positionremark.setVisibility(View.GONE);
                break;
            case 1:
                tv_goods_ChkNum.setVisibility(View.GONE);
                tv_positionremark.setVisibility(View.VISIBLE);
                break;
            case 2:
                tv_goods_ChkNum.setVisibility(View.VISIBLE);
                tv_positionremark.setVisibility(View.VISIBLE);
                break;
            default:
                tv_goods_ChkNum.setVisibility(View.VISIBLE);
                tv_positionremark.setVisibility(View.GONE);
                break;
        }


        // Placed after the switch so that type 1 hides the location whatever positiontype says.
        if (type == 1) {
            tv_goods_ChkNum.setVisibility(View.GONE);
            tv_goods_spec.setVisibility(View.GONE);
        }

        tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only type 2 checks the block preference; other types always copy. The copy uses
                // the item's barcode, not the shown text.
                if (type == 2 && PreferenceUtils.getPrefBoolean(mContext, "trade_copy_not_allowed", false)) {
                    CustomToast.showToast(mContext, "条码复制功能已关闭！");
                    return;
                }
                ClipboardManager cmb = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setText(mGoods.getBarcode());
                CustomToast.showToast(mContext, "复制成功");
            }
        });

        iv_goods_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemPicClick != null) {
                    itemPicClick.setOnItemPicClick(position);
                }
            }
        });

        if (textSize != null) {
            // For example "12" gives 15.6; setTextSize(float) reads the value in scaled pixels.
            tv_goods_name.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_goods_spec.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_goods_unit.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_goods_barcode.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_goods_Count.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_goods_ChkNum.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_positionremark.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_remark.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_temporary_position.setTextSize((float) (Integer.parseInt(textSize)*1.3));
            tv_batch.setTextSize((float) (Integer.parseInt(textSize)*1.3));
        }

        return convertView;
    }

    /**
     * Implemented by the caller; receives the list position of the row whose image or picture link
     * was tapped.
     */
    public interface ItemPicClick {
        void setOnItemPicClick(int position);
    }

    /**
     * Rebinds every row so the outline follows the new index; an index matching no row clears it.
     */
    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }
}

/*
 * Binds each StockInOutGoods entry to a transfer row showing the goods, stock, quantity, optional
 * batch, dates, serial count, and an out-location and in-location picker. Taps on the picture,
 * batch, serial, out-location and in-location controls go to five optional listener interfaces set
 * by the host. Each listener is told the row position; the location pickers also get the whole row
 * view, and the batch picker gets the row's batch label. Two copy icons put the location text that
 * comes before " ︾" on the clipboard. setSelectPosition outlines one row, and setStockType
 * decides, together with each item's batch flag, whether the batch line appears.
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

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.StockInOutGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class OneKeyAllotAdapter extends BaseListAdapter<StockInOutGoods> {
    private ItemPicClick picClick;
    private ItemBatchClick batchClick;
    private ItemGoodsSnInputClick itemGoodsSnInput;
    private ItemHwChangeClick itemHwChangeClick;
    private ItemHwInChangeClick itemHwInChangeClick;
    /**
     * Defaults to 1. The batch line shows only while this is 1 and the item's batch flag is also
     * 1.
     */
    private int stockType=1;
    /**
     * -1 means no row is highlighted, because list positions start at 0.
     */
    private int mSelectPosition = -1;

    /**
     * Only affects rows bound after this call. It does not call notifyDataSetChanged, so rows
     * already on screen keep their batch line until they are rebound.
     */
    public void setStockType(int stockType) {
        this.stockType = stockType;
    }

    public OneKeyAllotAdapter(Context context,
                                 List<StockInOutGoods> data) {
        super(context, data);

    }
    public void setOnItemHwChangeClick(ItemHwChangeClick itemHwChangeClick){
        this.itemHwChangeClick = itemHwChangeClick;
    }
    public void setOnItemHwInChangeClick(ItemHwInChangeClick itemHwInChangeClick){
        this.itemHwInChangeClick = itemHwInChangeClick;
    }
    public void setItemPicClick(ItemPicClick picClick) {
        this.picClick = picClick;
    }

    public void setItemBatchClick(ItemBatchClick batchClick) {
        this.batchClick = batchClick;
    }

    public void setItemGoodsSnInputClick(ItemGoodsSnInputClick goodsSnInputClick) {
        this.itemGoodsSnInput = goodsSnInputClick;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        // A new row inflates the layout and caches every view in a ViewHolder kept as the tag.
        // Recycled rows read the holder back and skip the lookups.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_one_key_allot, null);
            viewHolder.ll_goods_info_panel = (LinearLayout) convertView
                    .findViewById(R.id.ll_goods_info_panel);
            viewHolder.ll_position_info = (LinearLayout) convertView
                    .findViewById(R.id.ll_position_info);
            viewHolder.ll_batch = (LinearLayout) convertView.findViewById(R.id.ll_batch);
            viewHolder.tv_goods_name = (TextView) convertView
                    .findViewById(R.id.tv_goods_name);
            viewHolder.tv_spec_name = (TextView) convertView
                    .findViewById(R.id.tv_goods_spec);
            viewHolder.tv_goods_unit = (TextView) convertView
                    .findViewById(R.id.tv_goods_unit);
            viewHolder.tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
            viewHolder.tv_goods_Count = convertView.findViewById(R.id.tv_goods_Count);
            viewHolder.tv_goods_ChkNum = convertView.findViewById(R.id.tv_goods_ChkNum);
            viewHolder.et_goods_ChkNum = convertView.findViewById(R.id.et_goods_ChkNum);
            viewHolder.tv_check_pic = convertView.findViewById(R.id.tv_check_pic);
            viewHolder.tv_goods_position = convertView.findViewById(R.id.tv_goods_position);
            viewHolder.tv_change_hw = convertView.findViewById(R.id.tv_change_hw);
            viewHolder.tv_goods_weight = convertView.findViewById(R.id.tv_goods_weight);
            viewHolder.tv_allot_out = convertView.findViewById(R.id.tv_allot_out);
            viewHolder.tv_allot_in = convertView.findViewById(R.id.tv_allot_in);
            viewHolder.iv_in_copy = convertView.findViewById(R.id.iv_in_copy);
            viewHolder.iv_out_copy = convertView.findViewById(R.id.iv_out_copy);

            viewHolder.tv_goods_code = convertView.findViewById(R.id.tv_goods_code);
            viewHolder.tv_batch = convertView.findViewById(R.id.tv_batch);
            viewHolder.tv_batch_select = convertView.findViewById(R.id.tv_batch_select);
            viewHolder.tv_input_sn = convertView.findViewById(R.id.tv_input_sn);
            viewHolder.tv_expiration_date = convertView.findViewById(R.id.tv_expiration_date);
            viewHolder.tv_production_date = convertView.findViewById(R.id.tv_production_date);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The out and in location sections are looked up by id on every bind rather than through
        // the holder. They are forced visible each time, whatever an earlier bind of this view
        // did.
        convertView.findViewById(R.id.ll_allot_in).setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.ll_allot_out).setVisibility(View.VISIBLE);
        // Hidden here and shown again further down only when the item has a picture name or URL,
        // so a recycled row does not keep an earlier item's button.
        viewHolder.tv_check_pic.setVisibility(View.GONE);

        StockInOutGoods inOutGoods = getList().get(position);
        viewHolder.tv_goods_name.setText(inOutGoods.getGoods_name());
        viewHolder.tv_spec_name.setText("规格：" + inOutGoods.getSpec_name());
        viewHolder.tv_goods_unit.setText("单位：" + inOutGoods.getUnit());
        // The barcode line is hidden for every row in this list, even though the holder caches it.
        viewHolder.tv_goods_barcode.setVisibility(View.GONE);
        // getStock() + "" turns the stock value into a string before Util.removeZero formats it
        // for the "库存：" label.
        viewHolder.tv_goods_Count.setText("库存：" + Util.removeZero(inOutGoods.getStock() + ""));
        viewHolder.tv_goods_ChkNum.setText("数量：");
        // The number line takes space only when the item has a goods code. Otherwise it is GONE,
        // so an empty "编号：" label never appears.
        if (TextUtils.isEmpty(inOutGoods.getGoods_code()))
            viewHolder.tv_goods_code.setVisibility(View.GONE);
        else {
            viewHolder.tv_goods_code.setVisibility(View.VISIBLE);
            viewHolder.tv_goods_code.setText("编号：" + inOutGoods.getGoods_code());
        }
        // The quantity field shows the item's conversion count, passed through Util.removeZero
        // like the stock figure.
        viewHolder.et_goods_ChkNum.setText(Util.removeZero(String.valueOf(inOutGoods.getConversioncount())));
        // Only the row at mSelectPosition gets the blue outline. Every other row is reset to the
        // normal selector, which clears an outline left on a recycled view.
        if (mSelectPosition == position) {
            viewHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            viewHolder.ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        if (!TextUtils.isEmpty(inOutGoods.getPicname()) || !TextUtils.isEmpty(inOutGoods.getPicurl()))
            viewHolder.tv_check_pic.setVisibility(View.VISIBLE);

        // Listeners are set again on every bind so the captured position belongs to the item the
        // recycled row now shows. The null check makes taps harmless before a listener is
        // registered.
        viewHolder.tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null)
                    picClick.setItemPicClick(position);
            }
        });

        // Example: an item with bBatch 1 under the default stockType 1 shows its batch number, or
        // a blank label when it has none. The same item after setStockType(2) hides the batch
        // line.
        if (inOutGoods.getbBatch() == 1 && stockType == 1) {
            viewHolder.ll_batch.setVisibility(View.VISIBLE);
            viewHolder.tv_batch.setText(TextUtils.isEmpty(inOutGoods.getBatchno()) ? "" : inOutGoods.getBatchno());
        } else {
            viewHolder.ll_batch.setVisibility(View.GONE);
        }

        convertView.findViewById(R.id.tv_hw_out_tag).setVisibility(View.VISIBLE);
        ViewHolder finalViewHolder = viewHolder;
        // The callback receives the row's batch label tv_batch, not the clicked select button,
        // together with the row position.
        viewHolder.tv_batch_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (batchClick != null)
                    batchClick.setItemBatchClick(finalViewHolder.tv_batch, position);
            }
        });

        // 调出
        if (TextUtils.isEmpty(inOutGoods.getPositionlist())) {
            // With no position list, the row shows gray "暂無" and this branch clears the tap
            // handler.
            viewHolder.tv_allot_out.setText("暂无");
            viewHolder.tv_allot_out.setOnClickListener(null);
            viewHolder.tv_allot_out.setTextColor(mContext.getResources().getColor(R.color.gray));
        } else {
            // With a position list present, the label turns blue and reads "选择 ︾" until an out
            // location has been stored. After that it shows that location followed by " ︾".
            viewHolder.tv_allot_out.setTextColor(mContext.getResources().getColor(R.color.blue));
            if (TextUtils.isEmpty(inOutGoods.getAllotOutPosition()) ){
                viewHolder.tv_allot_out.setText("选择" + " ︾");
            } else {
                viewHolder.tv_allot_out.setText(inOutGoods.getAllotOutPosition() + " ︾");
            }
            // A final copy of the row view is needed for the anonymous listener to capture it. The
            // callback then receives the whole row rather than only the label.
            View finalConvertView = convertView;
            viewHolder.tv_allot_out.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemHwChangeClick != null){
                        itemHwChangeClick.setOnHwChangeClick(finalConvertView,position);
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(inOutGoods.getExpirationdate())) {
            viewHolder.tv_expiration_date.setText("生产日期：" + inOutGoods.getProductiondate());
            viewHolder.tv_expiration_date.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_expiration_date.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(inOutGoods.getProductiondate())) {
            viewHolder.tv_production_date.setText("到期日期：" + inOutGoods.getExpirationdate());
            viewHolder.tv_production_date.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_production_date.setVisibility(View.GONE);
        }
        // 调入
        if (TextUtils.isEmpty(inOutGoods.getAllotInPositionList())) {
            // Without an in-position list the in label reads "暂无" in gray, and its click handler
            // is removed so a recycled row cannot fire an earlier item's callback.
            viewHolder.tv_allot_in.setText("暂无");
            viewHolder.tv_allot_in.setOnClickListener(null);
            viewHolder.tv_allot_in.setTextColor(mContext.getResources().getColor(R.color.gray));
        } else {
            // With an in-position list the label is made visible and blue. It reads "选择 ︾" until
            // an in location is stored, then shows that location followed by " ︾".
            viewHolder.tv_allot_in.setVisibility(View.VISIBLE);
            viewHolder.tv_allot_in.setTextColor(mContext.getResources().getColor(R.color.blue));
            if (TextUtils.isEmpty(inOutGoods.getAllotInPosition()) ){
                viewHolder.tv_allot_in.setText("选择" + " ︾");
            } else {
                viewHolder.tv_allot_in.setText(inOutGoods.getAllotInPosition() + " ︾");
            }
            // Captured for the same reason as the out-location row view: the in-location callback
            // gets the whole row and its position.
            View finalConvertView = convertView;
            viewHolder.tv_allot_in.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemHwInChangeClick != null){
                        itemHwInChangeClick.setOnHwInChangeClick(finalConvertView,position);
                    }
                }
            });
        }

        // These date checks repeat the pair above and run after it. The labels and visibility set
        // here are therefore what the row finally shows: "到期日期：" on the expiration line and
        // "生产日期：" on the production line, each shown only when its own date is present.
        if (!TextUtils.isEmpty(inOutGoods.getExpirationdate())) {
            viewHolder.tv_expiration_date.setText("到期日期：" + inOutGoods.getExpirationdate());
            viewHolder.tv_expiration_date.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_expiration_date.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(inOutGoods.getProductiondate())) {
            viewHolder.tv_production_date.setText("生产日期：" + inOutGoods.getProductiondate());
            viewHolder.tv_production_date.setVisibility(View.VISIBLE);
        } else {
            viewHolder.tv_production_date.setVisibility(View.GONE);
        }

        //调拨 序列号
        if ("1".equals(inOutGoods.getbSN())) {
            // Shown only for serial-tracked items, where bSN is the string "1". The label counts
            // the entries in getSnBeanList, so three scanned serials read "序列号录入(3)".
            viewHolder.tv_input_sn.setVisibility(View.VISIBLE);
            viewHolder.tv_input_sn.setText("序列号录入(" + inOutGoods.getSnBeanList().size() + ")");
        } else {
            viewHolder.tv_input_sn.setVisibility(View.GONE);
        }
        // The listener is attached even when the button is hidden. A GONE view receives no taps,
        // so only serial-tracked rows reach the callback.
        viewHolder.tv_input_sn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemGoodsSnInput != null)
                    itemGoodsSnInput.setItemGoodsSnInputClick(position);
            }
        });

        if (!TextUtils.isEmpty(viewHolder.tv_allot_in.getText().toString())) {
            viewHolder.iv_in_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the part of the label before " ︾", read at tap time. "A-01-02 ︾"
                    // copies "A-01-02" and "选择 ︾" copies "选择". A gray "暂无" label has no marker, so
                    // it is copied whole.
                    if (finalViewHolder.tv_allot_in.getText().toString().split(" ︾").length > 0) {
                        ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                        // 复制数据到剪贴板
                        cm.setText(finalViewHolder.tv_allot_in.getText().toString().split(" ︾")[0]);
                        CustomToast.showToast(mContext, "复制成功");
                    }
                }
            });
        }
        // The out-location copy icon follows the same rule as the in-location one, splitting its
        // own label at " ︾" and copying the first part.
        if (!TextUtils.isEmpty(viewHolder.tv_allot_out.getText().toString())) {
            viewHolder.iv_out_copy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (finalViewHolder.tv_allot_out.getText().toString().split(" ︾").length > 0) {
                        ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(MyApplication.context.CLIPBOARD_SERVICE);
                        // 复制数据到剪贴板
                        cm.setText(finalViewHolder.tv_allot_out.getText().toString().split(" ︾")[0]);
                        CustomToast.showToast(mContext, "复制成功");
                    }
                }
            });
        }


        return convertView;
    }

    public class ViewHolder {
        LinearLayout ll_goods_info_panel;
        LinearLayout ll_batch;
        LinearLayout ll_position_info;
        TextView tv_goods_name;//商品名称
        TextView tv_spec_name;//规格名称
        TextView tv_goods_unit;//单位名称
        TextView tv_goods_barcode;//条码
        TextView tv_goods_Count;//库存量
        TextView tv_goods_ChkNum;//数量
        TextView et_goods_ChkNum;//数量
        TextView tv_check_pic;//查看图片
        TextView tv_batch;//批次
        TextView tv_goods_code;//编号
        TextView tv_batch_select;//选择批次
        TextView tv_production_date;
        TextView tv_expiration_date;
        TextView tv_input_sn;//序列号录入
        TextView tv_goods_position;//商品库位
        TextView tv_change_hw;//库位调整
        TextView tv_goods_weight;//商品重量
        TextView tv_allot_in;//调入
        TextView tv_allot_out;//调出
        ImageView iv_in_copy;//调入复制
        ImageView iv_out_copy;//调出复制

    }

    public interface ItemPicClick {
        void setItemPicClick(int position);
    }

    /**
     * Both location callbacks receive the whole row view and the row position.
     */
    public interface ItemHwChangeClick {
        void setOnHwChangeClick(View view, int position);
    }

    public interface ItemHwInChangeClick{
        void setOnHwInChangeClick(View view, int position);
    }

    /**
     * The view passed here is always the row's batch label tv_batch, never the select button that
     * was tapped.
     */
    public interface ItemBatchClick {
        void setItemBatchClick(View view, int position);
    }

    public interface ItemGoodsSnInputClick {
        void setItemGoodsSnInputClick(int position);
    }

    /**
     * Stores the highlighted position and calls notifyDataSetChanged so every visible row rebinds
     * and picks the outline or the normal background. Passing -1 clears the highlight.
     */
    public void setSelectPosition(int selectPosition) {
        this.mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }


}

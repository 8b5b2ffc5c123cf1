/*
 * Binds each inventory-count goods row in a list. It reads one InventoryGoods per position and
 * fills the name, spec, unit, barcode, stock, counted quantity, position, temporary position and
 * batch views. Stored preferences and empty fields decide which of those views are visible. Taps
 * go back out through two callback interfaces, one for the picture label and one for the batch
 * lock icon, and each receives the row position. setSelectPosition stores the highlighted row in
 * mSelectPosition and redraws the list so the blue border moves, while tapping the barcode or
 * position text copies the value after its label to the clipboard.
 */
package com.df.cloud.adapter;

import android.annotation.SuppressLint;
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
import com.df.cloud.bean.InventoryGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.PreferenceUtils;
import com.df.cloud.util.Util;

import java.util.List;

public class InventoryDetailAdapter extends BaseListAdapter<InventoryGoods> {
    public InventoryDetailAdapter(Context context, List<InventoryGoods> list) {
        super(context, list);
    }
    /**
     * Optional listener; while it is null, taps on the picture label do nothing.
     */
    private ItemPicClick picClick;
    /**
     * Index of the highlighted row. No list position equals -1, so no row is highlighted until
     * setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    public void setItemPicClick(ItemPicClick picClick){
        this.picClick = picClick;
    }


    /**
     * Callback that receives the list position whose picture label was tapped.
     */
    public interface ItemPicClick{
        void setItemPicClick(int pos);
    }

    /**
     * Optional; while it is null, tapping a locked item's icon only swaps the image to open.
     */
    private ItemBatchClick batchClick;
    public void setItemBatchClick(ItemBatchClick batchClick){
        this.batchClick = batchClick;
    }
    /**
     * Callback that receives the list position whose batch lock icon was tapped while the item was
     * locked.
     */
    public interface ItemBatchClick{
        void setItemBatchClick(int pos);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public View bindView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a non-null convertView already holds this layout and is reused.
        // That is why every visibility and listener below is set again on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_goods_inventory_detail, null);
        }
        LinearLayout ll_goods_info = convertView.findViewById(R.id.ll_goods_info_panel);
        LinearLayout ll_position = convertView.findViewById(R.id.ll_position_info);
        TextView tv_goods_name = convertView.findViewById(R.id.tv_goods_name);
        TextView tv_goods_spec = convertView.findViewById(R.id.tv_goods_spec);
        TextView tv_goods_unit = convertView.findViewById(R.id.tv_goods_unit);
        TextView tv_goods_barcode = convertView.findViewById(R.id.tv_goods_barcode);
        TextView tv_goods_stock = convertView.findViewById(R.id.tv_goods_Count);
        TextView tv_goods_chknum = convertView.findViewById(R.id.tv_goods_ChkNum);
        TextView et_goods_chknum = convertView.findViewById(R.id.et_goods_ChkNum);
        TextView tv_check_pic = convertView.findViewById(R.id.tv_check_pic);
        TextView tv_goods_position = convertView.findViewById(R.id.tv_goods_position);
        TextView tv_goods_tem_position = convertView.findViewById(R.id.tv_goods_tem_position);
        TextView tv_goods_position_remark = convertView.findViewById(R.id.tv_position_remark);
        LinearLayout ll_batch = convertView.findViewById(R.id.ll_batch);
        TextView tv_batch = convertView.findViewById(R.id.tv_batch);
        ImageView iv_batch_lock = convertView.findViewById(R.id.iv_batch_lock);

        // Hides stock for the account stored under name as sample_account. The later check
        // combines this account test with the inventory_stock_show preference, and that check sets
        // the final stock visibility.
        if (PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_account")) {
            tv_goods_stock.setVisibility(View.GONE);
        } else {
            tv_goods_stock.setVisibility(View.VISIBLE);
        }

        final InventoryGoods mGoods = getList().get(position);
        tv_goods_name.setText(mGoods.getGoods_name());
        tv_goods_spec.setText("规格：" + mGoods.getSpec_name());
        tv_goods_unit.setText("单位：" + mGoods.getUnit());
        tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
        // With a batch number the row shows the batch stock, otherwise the item's overall stock.
        // Either value passes through Util.removeZero before display.
        tv_goods_stock.setText("库存：" + Util.removeZero(TextUtils.isEmpty(mGoods.getBatchNo()) ? "" + mGoods.getStock() : mGoods.getBatchStock()));
        tv_goods_chknum.setText("盘点量：");
        // An empty count leaves the field blank instead of formatting a value.
        et_goods_chknum.setText(TextUtils.isEmpty(mGoods.getDownnum()) ? "" : Util.removeZero(mGoods.getDownnum()));

        // Reset first because a recycled row may still show the label from an earlier item. It is
        // shown again below only when a picture name or URL exists.
        tv_check_pic.setVisibility(View.GONE);

        if (PreferenceUtils.getPrefBoolean(mContext, "inventory_stock_show", true)
                && !PreferenceUtils.getPrefString(mContext, "name", "").equals("sample_account")) {
            tv_goods_stock.setVisibility(View.VISIBLE);
        } else {
            tv_goods_stock.setVisibility(View.GONE);
        }


        ll_position.setVisibility(View.VISIBLE);
        tv_goods_position.setText("货位：" + mGoods.getPosition_name());
        tv_goods_position_remark.setText("货位备注：" + mGoods.getPositionremark());
        // positiontype selects the position lines: 0 shows the position only, 1 the remark only, 2
        // both, and any other value falls back to the position only. The position line can still
        // be hidden further down when its name is empty.
        if (PreferenceUtils.getPrefInt(mContext, "positiontype", 0) == 0) {
            tv_goods_position.setVisibility(View.VISIBLE);
            tv_goods_position_remark.setVisibility(View.GONE);
        } else if (PreferenceUtils.getPrefInt(mContext, "positiontype", 0) == 1) {
            tv_goods_position.setVisibility(View.GONE);
            tv_goods_position_remark.setVisibility(View.VISIBLE);
        } else if (PreferenceUtils.getPrefInt(mContext, "positiontype", 0) == 2) {
            tv_goods_position.setVisibility(View.VISIBLE);
            tv_goods_position_remark.setVisibility(View.VISIBLE);
        } else {
            tv_goods_position.setVisibility(View.VISIBLE);
            tv_goods_position_remark.setVisibility(View.GONE);
        }

        /**显示暂存货位**/
        if (!TextUtils.isEmpty(mGoods.getTemp_position())) {
            tv_goods_tem_position.setVisibility(View.VISIBLE);
            tv_goods_tem_position.setText("暂存货位：" + mGoods.getTemp_position());
        } else {
            tv_goods_tem_position.setVisibility(View.GONE);
        }

        // Only the row at mSelectPosition gets the blue stroke. All other rows get the normal
        // selector, which also clears the stroke from a recycled view.
        if (mSelectPosition == position) {
            ll_goods_info.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            ll_goods_info.setBackgroundResource(R.drawable.bg_common_selector);
        }

        if (!TextUtils.isEmpty(mGoods.getPicname()) || !TextUtils.isEmpty(mGoods.getPicurl())) {
            tv_check_pic.setVisibility(View.VISIBLE);
        }

        // The batch panel appears only for items with a batch number, though its text is set
        // either way.
        if (!TextUtils.isEmpty(mGoods.getBatchNo())) {
            ll_batch.setVisibility(View.VISIBLE);
        } else {
            ll_batch.setVisibility(View.GONE);
        }
        tv_batch.setText(mGoods.getBatchNo());
        // Recreated on each bind so it captures this row's item and position. For a locked item
        // the icon turns open and ItemBatchClick receives the position, with isBatchLocking left
        // unchanged here. For an unlocked item the icon turns closed and the item is marked
        // locked.
        iv_batch_lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGoods.isBatchLocking()){
                    iv_batch_lock.setImageResource(R.drawable.icon_lock_open);
                    if (batchClick!= null){
                        batchClick.setItemBatchClick(position);
                    }
                }else{
                    iv_batch_lock.setImageResource(R.drawable.icon_lock_close);
                    mGoods.setBatchLocking(true);
                }
            }
        });
        // The icon follows the item's lock state so a recycled view does not keep the previous
        // item's image.
        if (mGoods.isBatchLocking()){
            iv_batch_lock.setImageResource(R.drawable.icon_lock_close);
        }else{
            iv_batch_lock.setImageResource(R.drawable.icon_lock_open);
        }
        // The lock icon shows only when isShowBatchLock is true for the item.
        if (mGoods.isShowBatchLock()){
            iv_batch_lock.setVisibility(View.VISIBLE);
        }else{
            iv_batch_lock.setVisibility(View.GONE);
        }

        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });

        // The barcode line is hidden when the barcode is empty.
        tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);
        // The text is the 货位： prefix plus the name. With an empty name the text is just the
        // prefix, which split turns into zero parts because trailing empty strings are dropped, so
        // the line is hidden. With a name such as A-01 the split gives two parts and the line
        // stays.
        if (tv_goods_position.getText().toString().split("货位：").length < 2) {
            tv_goods_position.setVisibility(View.GONE);
        }

        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies only the text after the 条码： prefix and skips the copy when nothing
                // follows it. The clipboard service comes from the application-wide context.
                if (tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setText(tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        tv_goods_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same copy rule for the position text, using the 货位： prefix.
                if (tv_goods_position.getText().toString().split("货位：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    // 将文本内容放到系统剪贴板里。
                    cm.setText(tv_goods_position.getText().toString().split("货位：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        return convertView;
    }


    /**
     * Stores the highlighted row, then calls notifyDataSetChanged so visible rows rebind and the
     * blue stroke moves to the new row.
     */
    public void setSelectPosition(int position) {
        mSelectPosition = position;
        notifyDataSetChanged();
    }
}

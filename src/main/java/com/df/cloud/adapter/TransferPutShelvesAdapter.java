/*
 * Binds ReturnGoods items for transfer put-away into row views, showing name, spec, unit, barcode,
 * quantity in green and a suggested destination location in blue. The row whose index equals the
 * value stored by setSelectPosition gets a blue stroke, and every other row gets the normal
 * selector. Tapping the barcode copies the text that follows its label to the clipboard. The
 * picture link is shown only when the item has a picture name or URL, and tapping it reports the
 * row index to the registered ItemPicClick listener.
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
import com.df.cloud.bean.ReturnGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

/**
 * 调拨上架 适配器
 */
public class TransferPutShelvesAdapter extends BaseListAdapter<ReturnGoods> {
    /**
     * -1 means no row is highlighted, since row indexes start at 0.
     */
    private int mSelectPosition = -1;
    private TransferPutShelvesAdapter.ItemPicClick picClick;
    /**
     * Holds the constructor's context, used here for colour lookups and toasts.
     */
    private Context mContext;

    public TransferPutShelvesAdapter(Context mContext, List<ReturnGoods> list) {
        super(mContext, list);
        this.mContext = mContext;
    }

    public void setItemPicClick(TransferPutShelvesAdapter.ItemPicClick picClick) {
        this.picClick = picClick;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is supplied.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_transfer_putshelves_detail, null);
        }

        LinearLayout ll_goods_info_panel = (LinearLayout) convertView.findViewById(R.id.ll_goods_info_panel);
        ImageView iv_mark = (ImageView) convertView.findViewById(R.id.iv_mark);
        TextView tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
        TextView tv_goods_spec = (TextView) convertView.findViewById(R.id.tv_goods_spec);
        TextView tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
        final TextView tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
        TextView tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
        TextView tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
        TextView tv_positionremark = (TextView) convertView.findViewById(R.id.tv_positionremark);
        TextView tv_check_pic = (TextView) convertView.findViewById(R.id.tv_check_pic);
        TextView tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);

        final ReturnGoods mGoods = getList().get(position);
        // The remark and check-count lines are always hidden in this list. The remark colour is
        // still set below, but it has no visible effect.
        tv_remark.setVisibility(View.GONE);
        tv_goods_ChkNum.setVisibility(View.GONE);
        tv_positionremark.setVisibility(View.VISIBLE);
        tv_goods_name.setText(mGoods.getGoodsname());
        tv_goods_spec.setText("规格：" + mGoods.getSpec_name());
        tv_goods_unit.setText("单位：" + mGoods.getUnit());
        tv_goods_barcode.setText("条码：" + mGoods.getBarcode());
        // The quantity is joined to an empty string and passed through Util.removeZero before the
        // label is added.
        tv_goods_Count.setText("数量：" + Util.removeZero(mGoods.getGoods_count() + ""));
        tv_positionremark.setText("建议目的货位：" + mGoods.getTemp_position());
        // 颜色设置
        tv_goods_Count.setTextColor(mContext.getResources().getColor(R.color.Green));
        tv_remark.setTextColor(mContext.getResources().getColor(R.color.blue));
        tv_positionremark.setTextColor(mContext.getResources().getColor(R.color.blue));
        // The else branch resets the background so a recycled view does not keep an old highlight.
        if (mSelectPosition == position) {
            ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }
        // An empty or null barcode hides the line, so no copy tap can happen for it.
        tv_goods_barcode.setVisibility(TextUtils.isEmpty(mGoods.getBarcode()) ? View.GONE : View.VISIBLE);
        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the barcode back from the view and splits it on the label. For example,
                // label plus "6901" splits into an empty string and "6901", and index 1 is copied.
                // Text with nothing after the label gives fewer than two parts, so nothing is
                // copied.
                if (tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cm = (ClipboardManager) MyApplication.context.getSystemService(Context.CLIPBOARD_SERVICE);
                    cm.setText(tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });
        // The picture link shows if either the picture name or the picture URL is non-empty.
        if (TextUtils.isEmpty(mGoods.getPicname()) && TextUtils.isEmpty(mGoods.getPicurl())) {
            tv_check_pic.setVisibility(View.GONE);
        } else {
            tv_check_pic.setVisibility(View.VISIBLE);
        }
        // Only the row index is forwarded, so the listener must look up the item in its own list.
        tv_check_pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (picClick != null) {
                    picClick.setItemPicClick(position);
                }
            }
        });
        return convertView;
    }

    /**
     * Storing -1 clears the highlight. The redraw rebinds all visible rows so the old highlight is
     * removed.
     */
    public void setSelectPosition(int selectPosition) {
        mSelectPosition = selectPosition;
        notifyDataSetChanged();
    }

    /**
     * Callback for taps on a row's picture link, given the row index.
     */
    public interface ItemPicClick {
        void setItemPicClick(int position);

    }
}

/*
 * Lists PositionInfo locations, each with its name, a label chosen from its status, and its stock.
 * A copy icon on each row puts the location name on the clipboard. Rows cache their child views in
 * a Viewholder stored in the view tag.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PositionInfo;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class HwListAdapter extends BaseListAdapter<PositionInfo> {

    /**
     * This field shadows the base adapter's context field and is used here only for the copy
     * toast.
     */
    private Context mContext;

    public HwListAdapter(Context context, List<PositionInfo> list) {
        super(context, list);
        mContext = context;
    }


    @Override
    public View bindView(final int position, View v, ViewGroup parent) {
        Viewholder viewholder;
        if (null == v) {
            v = mInflater.inflate(
                    R.layout.item_order_collecting, null);
            viewholder = new Viewholder();
            v.setTag(viewholder);
            viewholder.tv_logistics_name = (TextView) v
                    .findViewById(R.id.tv_logistics_name);
            viewholder.tv_single_num = (TextView) v
                    .findViewById(R.id.tv_single_num);
            viewholder.tv_more_num = (TextView) v
                    .findViewById(R.id.tv_more_num);
            viewholder.iv_barcode_copy = (ImageView) v
                    .findViewById(R.id.iv_barcode_copy);

        } else {
            viewholder = (Viewholder) v.getTag();
        }
        viewholder.iv_barcode_copy.setVisibility(View.VISIBLE);
        final PositionInfo info = getList().get(position);
        viewholder.tv_logistics_name.setText(info.getPosition_name());
        // Status 1 labels the row as a picking location; any other value labels it as a
        // temporary-storage location.
        if (info.getPosition_status().equals("1")) {
            viewholder.tv_single_num.setText("拣货货位");
        } else {
            viewholder.tv_single_num.setText("暂存货位");
        }
        // The listener captures this row's info, so it is set again on every bind to follow the
        // row as it is recycled.
        viewholder.iv_barcode_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClipboardManager) MyApplication.context.getSystemService(
                        MyApplication.context.CLIPBOARD_SERVICE)).setText(info.getPosition_name());
                CustomToast.showToast(mContext, "复制成功！");
            }
        });
        // Empty or null stock shows as blank; any other value is passed through Util.removeZero.
        viewholder.tv_more_num.setText(TextUtils.isEmpty(info.getStock()) ? "" : Util.removeZero(info.getStock()));
        return v;
    }

    /**
     * Holds the looked-up child views so a recycled row skips findViewById.
     */
    static class Viewholder {
        TextView tv_logistics_name;
        TextView tv_single_num;
        TextView tv_more_num;
        ImageView iv_barcode_copy;
    }

}

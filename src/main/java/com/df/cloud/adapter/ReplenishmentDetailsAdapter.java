/*
 * Binds replenishment detail rows, one AllotGoods per row, into the item_replenishment_detail
 * layout. Each row shows the item's name, spec, unit and barcode, a suggested quantity in green,
 * and the source and target positions in blue. There is no view holder, so every bind looks up
 * each child view again. The host picks one highlighted row through setSelectPosition, which
 * rebinds all visible rows. Tapping the barcode copies the text after its label to the clipboard.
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
import com.df.cloud.bean.AllotGoods;
import com.df.cloud.util.CustomToast;
import com.df.cloud.util.Util;

import java.util.List;

public class ReplenishmentDetailsAdapter extends BaseListAdapter<AllotGoods> {
    /**
     * The constructor's context, kept in this class and used for the text colors and the copy
     * toast.
     */
    private Context mContext;

    private int mSelectPosition = -1;

    public ReplenishmentDetailsAdapter(Context context, List<AllotGoods> list) {
        super(context, list);
        mContext = context;
    }

    @Override
    public View bindView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as-is; only a missing row is inflated. The lookups below then
        // run on every bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_replenishment_detail, null);
        }
        final LinearLayout ll_goods_info_panel = (LinearLayout) convertView
                .findViewById(R.id.ll_goods_info_panel);
        ImageView iv_mark = (ImageView) convertView.findViewById(R.id.iv_mark);
        TextView tv_goods_name = (TextView) convertView.findViewById(R.id.tv_goods_name);
        TextView tv_spec_name = (TextView) convertView.findViewById(R.id.tv_goods_spec);
        TextView tv_goods_unit = (TextView) convertView.findViewById(R.id.tv_goods_unit);
        final TextView tv_goods_barcode = (TextView) convertView.findViewById(R.id.tv_goods_barcode);
        TextView tv_goods_Count = (TextView) convertView.findViewById(R.id.tv_goods_Count);
        TextView tv_goods_ChkNum = (TextView) convertView.findViewById(R.id.tv_goods_ChkNum);
        TextView tv_positionremark = (TextView) convertView.findViewById(R.id.tv_positionremark);
        TextView tv_check_pic = (TextView) convertView
                .findViewById(R.id.tv_check_pic);
        TextView tv_remark = (TextView) convertView.findViewById(R.id.tv_remark);
        AllotGoods entity = getList().get(position);
        // These visibilities do not depend on the entity. They are reset on every bind: the
        // picture and check-quantity labels are hidden, and the remark and target labels are
        // shown.
        tv_check_pic.setVisibility(View.GONE);
        tv_remark.setVisibility(View.VISIBLE);
        tv_goods_ChkNum.setVisibility(View.GONE); // 没有验货量

        tv_positionremark.setVisibility(View.VISIBLE); // 目的货位
        tv_goods_name.setText(entity.getGoodsName());
        tv_spec_name.setText("规格：" + entity.getSpecName());
        tv_goods_unit.setText("单位：" + entity.getUnit());
        tv_goods_barcode.setText("条码：" + entity.getBarCode());
        // The text is only set when a count is present. An empty count clears the view's text.
        if (!TextUtils.isEmpty(entity.getGoodsCount())) {
            tv_goods_Count.setText("建议数量：" + Util.removeZero(entity.getGoodsCount()));
        } else {
            tv_goods_Count.setText("");
        }

        // Plain string concatenation, so a null position name shows as the text null after the
        // label.
        tv_remark.setText("来源货位：" + entity.getPostionName());
        tv_positionremark.setText("目的货位：" + entity.getTempPostion());

        // 商品数量
        tv_goods_Count.setTextColor(mContext.getResources().getColor(R.color.Green));
        // The source and target position labels share the blue color, and the quantity above is
        // green.
        tv_remark.setTextColor(mContext.getResources().getColor(R.color.blue));
        tv_positionremark.setTextColor(mContext.getResources().getColor(R.color.blue));

        // Only the selected row gets the blue stroke; the others are set back to the common
        // selector, which also clears a stroke left on a recycled row.
        if (mSelectPosition == position) {
            ll_goods_info_panel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            ll_goods_info_panel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // An empty barcode hides the label, so the copy handler below can only be reached when a
        // barcode exists.
        tv_goods_barcode.setVisibility(TextUtils.isEmpty(entity.getBarCode()) ? View.GONE
                : View.VISIBLE);

        tv_goods_barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text after 条码： is copied. A bare prefix splits into fewer than two parts, so
                // nothing is copied.
                if (tv_goods_barcode.getText().toString().split("条码：").length > 1) {
                    ClipboardManager cmb = (ClipboardManager) MyApplication.context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    cmb.setText(tv_goods_barcode.getText().toString().split("条码：")[1]);
                    CustomToast.showToast(mContext, "复制成功");
                }
            }
        });

        return convertView;
    }

    /**
     * Stores the highlighted row and rebinds every visible row. Passing -1 leaves no row
     * highlighted.
     */
    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        this.notifyDataSetChanged();
    }
}

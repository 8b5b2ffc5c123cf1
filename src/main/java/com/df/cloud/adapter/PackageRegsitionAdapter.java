/*
 * Shows registered packages, each row giving the logistics number, logistics company, registration
 * time and remark. A tap on a row's delete or edit-remark button is reported with the row position
 * through ItemDelClick or ItemRemarkUpdateClick. The actual removal or editing is left to the
 * listener. setSelectPosition outlines one row in blue and rebinds the list.
 */
package com.df.cloud.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.df.cloud.R;
import com.df.cloud.adapter.base.BaseListAdapter;
import com.df.cloud.bean.PackageBean;

import java.util.List;

public class PackageRegsitionAdapter extends BaseListAdapter<PackageBean> {
    private ItemDelClick itemDelClick;
    private ItemRemarkUpdateClick itemRemarkUpdateClick;
    /**
     * A value of -1 leaves every row unoutlined until setSelectPosition is called.
     */
    private int mSelectPosition = -1;

    public PackageRegsitionAdapter(Context context, List<PackageBean> list) {
        super(context, list);
    }

    public void setOnItemDelClick(ItemDelClick itemDelClick) {
        this.itemDelClick = itemDelClick;
    }


    public void setOnRemarkUpdateClick(ItemRemarkUpdateClick itemRemarkUpdateClick) {
        this.itemRemarkUpdateClick = itemRemarkUpdateClick;
    }

    @Override
    public View bindView(final int position, View view, ViewGroup parent) {
        // No holder is cached, so the views are looked up again on every bind.
        if (view == null) {
            view = mInflater.inflate(R.layout.item_package_regsition_order, null);
        }
        final LinearLayout goodsInfoPanel = (LinearLayout) view.findViewById(R.id.ll_goods_info_panel);
        TextView tvLogsticNo = (TextView) view.findViewById(R.id.tv_logstic_no);
        TextView tvLogsticCompany = (TextView) view.findViewById(R.id.tv_logstic_company);
        TextView tvRegDate = (TextView) view.findViewById(R.id.tv_regDate);
        TextView tvMark = (TextView) view.findViewById(R.id.tv_mark);

        TextView tvDelete = (TextView) view.findViewById(R.id.tv_delete);
        TextView tvUpdateRemark = (TextView) view.findViewById(R.id.tv_update_remark);
        PackageBean mBean = getList().get(position);
        tvLogsticNo.setText(mBean.getLogsticNo());
        tvLogsticCompany.setText(mBean.getLogsticCompany());
        tvRegDate.setText(mBean.getRegsitTime());
        tvMark.setText(mBean.getRemark());

        // Both backgrounds are set explicitly so a recycled row loses any outline from an earlier
        // selection.
        if (mSelectPosition == position) {
            goodsInfoPanel.setBackgroundResource(R.drawable.blue_stroke);
        } else {
            goodsInfoPanel.setBackgroundResource(R.drawable.bg_common_selector);
        }

        // New listeners are attached on each bind so the captured position matches the item this
        // row now shows. When no listener is registered, the tap does nothing.
        tvDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemDelClick != null) {
                    itemDelClick.setOnItemDelClick(position);
                }
            }
        });

        tvUpdateRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemRemarkUpdateClick != null) {
                    itemRemarkUpdateClick.setOnRemarkUpdateClick(position);
                }
            }
        });

        return view;
    }

    public void setSelectPosition(int position) {
        this.mSelectPosition = position;
        // Rebinding the visible rows moves the outline from the old selection to the new one.
        notifyDataSetChanged();
    }

    public interface ItemRemarkUpdateClick {
        void setOnRemarkUpdateClick(int position);
    }

    public interface ItemDelClick {
        void setOnItemDelClick(int position);
    }
}

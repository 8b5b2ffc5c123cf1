/*
 * Fills each serial-number row with the number, storage time, summary and remark, and hides the
 * summary and remark when they are empty. Tapping the number, summary or remark copies that bare
 * value to the clipboard, without its label, and shows a toast.
 */
package com.df.cloud.adapter;

import android.content.ClipboardManager;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.SnInfoBean;
import com.df.cloud.util.CustomToast;

import java.util.List;

public class GoodsSnRecycAdapter extends BaseQuickAdapter<SnInfoBean, BaseViewHolder> {

    public GoodsSnRecycAdapter(List<SnInfoBean> list) {
        super(R.layout.item_sn_info, list);
    }

    @Override
    protected void convert(BaseViewHolder helper, final SnInfoBean item) {
        helper.setText(R.id.tv_sn_no, item.getSn());
        helper.setText(R.id.tv_storage_time, "入库时间：" + item.getSdate());
        helper.setText(R.id.tv_summary, "摘要：" + item.getSummary());
        helper.setText(R.id.tv_remark, "备注：" + item.getRemark());
        // Visibility is set on every convert, so a reused row does not keep the previous item's
        // visibility.
        helper.setVisible(R.id.tv_summary, !TextUtils.isEmpty(item.getSummary()));
        helper.setVisible(R.id.tv_remark, !TextUtils.isEmpty(item.getRemark()));
        // The listener is set again on each convert so it captures the item now bound to the row.
        helper.getView(R.id.tv_sn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) MyApplication.getContext().getSystemService(MyApplication.getContext().CLIPBOARD_SERVICE)).setText(item.getSn());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        helper.getView(R.id.tv_summary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) MyApplication.getContext().getSystemService(MyApplication.getContext().CLIPBOARD_SERVICE)).setText(item.getSummary());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
        helper.getView(R.id.tv_remark).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ClipboardManager) MyApplication.getContext().getSystemService(MyApplication.getContext().CLIPBOARD_SERVICE)).setText(item.getRemark());
                CustomToast.showToast(mContext, "复制成功");
            }
        });
    }
}

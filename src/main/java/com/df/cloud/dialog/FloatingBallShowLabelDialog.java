/*
 * Builds a dialog entirely in code: a centered title above a grid that shows each label bean as
 * its icon and name through a small BaseQuickAdapter subclass. The grid stays empty until
 * setAdapter wraps a list in a new adapter and attaches it. setOnItemClicklistener and getAdapter
 * both work on that adapter, so setAdapter has to be called first. Calling setAdapter again
 * replaces the adapter, and any listener set on the old one is dropped.
 */
package com.df.cloud.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.R;
import com.df.cloud.model.LableItemBean;

import java.util.List;

/**
 * The float ball's shortcut dialog: the function labels as a grid of icons with their names
 * (rows of item_query_lable: iv_locan, tv_name).
 */
public class FloatingBallShowLabelDialog extends Dialog {

    private static final int COLUMNS = 4;

    private final RecyclerView recyclerView;
    private LabelAdapter adapter;

    public FloatingBallShowLabelDialog(Context context) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        TextView title = new TextView(context);
        title.setText("快捷功能");
        title.setGravity(Gravity.CENTER);
        title.setTextSize(18);
        title.setPadding(0, 24, 0, 24);
        root.addView(title);
        recyclerView = new RecyclerView(context);
        // Four spans per row, so nine labels lay out as rows of four, four and one.
        recyclerView.setLayoutManager(new GridLayoutManager(context, COLUMNS));
        // Full width and wrap-content height let the dialog grow with the number of rows.
        root.addView(recyclerView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    public void setAdapter(List<LableItemBean> labels) {
        adapter = new LabelAdapter(labels);
        recyclerView.setAdapter(adapter);
    }

    public BaseQuickAdapter getAdapter() {
        return adapter;
    }

    /**
     * Throws a NullPointerException if setAdapter has not run yet, because adapter is still null.
     */
    public void setOnItemClicklistener(BaseQuickAdapter.OnItemClickListener listener) {
        adapter.setOnItemClickListener(listener);
    }

    private static class LabelAdapter extends BaseQuickAdapter<LableItemBean, BaseViewHolder> {

        LabelAdapter(List<LableItemBean> data) {
            super(R.layout.item_query_lable, data);
        }

        @Override
        protected void convert(BaseViewHolder helper, LableItemBean item) {
            helper.setImageResource(R.id.iv_locan, item.getResId());
            helper.setText(R.id.tv_name, item.getLablel());
        }
    }
}

/*
 * Shows stock batches in a dialog and hands the chosen BatchinfoBean back to the caller; each row
 * shows batch number, production date, expiry date and stock. initPope builds the AlertDialog
 * around the layout the batch popup also uses. It must run before show, setBatchList, refreshData,
 * getAddBatchView or cancleDialog, which all depend on the dialog, adapter or view it creates. The
 * list field and the adapter's data are kept in step so a tapped position maps to the right bean.
 */
package com.df.cloud.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.MyApplication;
import com.df.cloud.R;
import com.df.cloud.bean.BatchinfoBean;
import com.df.cloud.util.Util;

import java.util.List;

public class BatchSelectDialog {
    private Dialog batchDialog;
    private List<BatchinfoBean> list;
    private BaseQuickAdapter adapter;
    private OnItemClicklistener onItemClicklistener;
    private Activity activity;
    private TextView tvAddBatch;

    public BatchSelectDialog(List<BatchinfoBean> list, Activity activity) {
        this.list = list;
        this.activity = activity;
    }

    public void initPope() {
        View view = LayoutInflater.from(activity).inflate(R.layout.batch_popupwindow_more, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        batchDialog = builder.create();
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycleview);
        // The shared layout's title row is made visible here, which exposes the add-batch text
        // view returned by getAddBatchView.
        view.findViewById(R.id.rl_title).setVisibility(View.VISIBLE);
        tvAddBatch = (TextView) view.findViewById(R.id.tv_add_batch);
        recyclerView.setLayoutManager(new LinearLayoutManager(MyApplication.context, LinearLayoutManager.VERTICAL, false));
        adapter = new BaseQuickAdapter<BatchinfoBean, BaseViewHolder>(R.layout.dialog_batch_item, list) {

            @Override
            protected void convert(BaseViewHolder holder, BatchinfoBean bean) {
                holder.setText(R.id.tv_batch_no, "批次：" + bean.getBatchNo());
                holder.setText(R.id.tv_production_date, "生产日期：" + bean.getProductionDate());
                holder.setText(R.id.tv_expiration_date, "到期日期：" + bean.getExpirationDate());
                holder.setText(R.id.tv_batch_stock, "库存：" + Util.removeZero(bean.getBatchStock()));
                // Date rows are hidden when the value is null or empty, so a bean with no expiry
                // date shows only its batch, production date and stock.
                holder.setVisible(R.id.tv_production_date, !TextUtils.isEmpty(bean.getProductionDate()));
                holder.setVisible(R.id.tv_expiration_date, !TextUtils.isEmpty(bean.getExpirationDate()));
            }
        };
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // The position indexes the list field, which is why setBatchList replaces it along
                // with the adapter data; after setBatchList with three beans, tapping row 2 passes
                // batchList.get(2).
                onItemClicklistener.itemClick(list.get(position));
                batchDialog.dismiss();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    public void setBatchList(List<BatchinfoBean> batchList) {
        this.list = batchList;
        adapter.setNewData(batchList);
        adapter.notifyDataSetChanged();
    }

    public void refreshData() {
        adapter.notifyDataSetChanged();
    }

    /**
     * isDestroyed only exists from API 17, hence the annotation; the check skips showing the
     * dialog once its activity has been destroyed.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void show() {
        if (activity != null && !activity.isDestroyed()) {
            batchDialog.show();
        }
    }

    public void setOnItemClicklistener(OnItemClicklistener onItemClicklistener) {
        this.onItemClicklistener = onItemClicklistener;
    }

    public interface OnItemClicklistener {
        void itemClick(BatchinfoBean batchinfoBean);
    }

    /**
     * Callers attach their own add-batch click handling to this view; it stays null until initPope
     * has run.
     */
    public View getAddBatchView() {
        return tvAddBatch;
    }

    /**
     * cancel, unlike the dismiss used after a tap, also fires any cancel listener before the
     * dialog closes.
     */
    public void cancleDialog() {
        batchDialog.cancel();
    }
}

package com.df.cloud.cache;

import android.widget.CheckBox;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.R;

import java.util.List;

/**
 * The blocks as check boxes (item_goods_info_group: the CheckBox "checkBox" with the name); a tap
 * on one reaches the item child click listener.
 */
public class GroupAdapter extends BaseQuickAdapter<GroupBean, BaseViewHolder> {

    public GroupAdapter(List<GroupBean> data) {
        super(R.layout.item_goods_info_group, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GroupBean item) {
        CheckBox checkBox = (CheckBox) helper.getView(R.id.checkBox);
        checkBox.setText(item.getGroupName());
        checkBox.setChecked(item.isCheck());
        helper.addOnClickListener(R.id.checkBox);
    }
}

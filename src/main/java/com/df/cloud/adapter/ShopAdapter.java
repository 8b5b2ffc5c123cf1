/*
 * Binds each ShopBean to an item_instock_order row through BaseQuickAdapter, putting the shop name
 * in the text view and showing the check image only for beans whose checked flag is set.
 */
package com.df.cloud.adapter;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.df.cloud.R;
import com.df.cloud.bean.ShopBean;

import java.util.List;

public class ShopAdapter extends BaseQuickAdapter<ShopBean,BaseViewHolder> {
    public ShopAdapter(List<ShopBean> data) {
        super(R.layout.item_instock_order,data);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, ShopBean shopOrder) {
        baseViewHolder.setText(R.id.tv_order,shopOrder.getShopName());

        baseViewHolder.setVisible(R.id.iv_choose,shopOrder.isChecked());
    }
}

package com.df.cloud.adapter;

import android.content.Context;

import java.util.List;

/**
 * The orders put aside on the stock-out check screen, listed by the code they were scanned with:
 * rows of texts on item_common, as GoodsLayoutAdapter shows them.
 */
public class StockOutTemporaryTradeAdapter extends GoodsLayoutAdapter {

    public StockOutTemporaryTradeAdapter(Context mContext, List<String> list) {
        super(mContext, list);
    }
}

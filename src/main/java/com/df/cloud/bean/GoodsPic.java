package com.df.cloud.bean;

/**
 * One goods and spec whose picture is asked for with wdgj.pda.goodspic.list.
 */
public class GoodsPic {
    private String spec_id;
    private String goods_id;

    public GoodsPic(String spec_id, String goods_id) {
        this.spec_id = spec_id;
        this.goods_id = goods_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public String getGoods_id() {
        return goods_id;
    }
}

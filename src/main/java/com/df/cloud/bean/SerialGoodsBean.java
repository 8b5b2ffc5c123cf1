package com.df.cloud.bean;

/**
 * One serial number of a goods and spec, sent in the goodlist of the serial number checks
 * (wdgj.pda.sninout.confirm and others); mark is the line's remark.
 */
public class SerialGoodsBean {
    private String id;
    private String goods_id;
    private String spec_id;
    private String mark;

    public SerialGoodsBean(String id, String goods_id, String spec_id) {
        this.id = id;
        this.goods_id = goods_id;
        this.spec_id = spec_id;
    }

    public SerialGoodsBean(String id, String goods_id, String spec_id, String mark) {
        this.id = id;
        this.goods_id = goods_id;
        this.spec_id = spec_id;
        this.mark = mark;
    }

    public String getId() {
        return id;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public String getMark() {
        return mark;
    }
}

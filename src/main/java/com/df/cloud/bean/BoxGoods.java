/*
 * Keeps one goods record as nine text fields (ids, number, name, spec, unit, barcodes and count)
 * that LitePal stores through DataSupport. It has only getters and setters and cannot be
 * parcelled.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

public class BoxGoods extends DataSupport {

    private String spec_id;
    private String fzbarcode;
    private String unit;
    private String goods_name;
    private String goods_id;
    private String barcode;
    private String spec_name;
    private String goodsno;
    /**
     * goods_count is text rather than a number, so callers must parse it before comparing or
     * summing. All nine fields start null because none has an initialiser.
     */
    private String goods_count;


    public String getBarcode() {
        return barcode;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public String getGoods_count() {
        return goods_count;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoodsno() {
        return goodsno;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public String getUnit() {
        return unit;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public void setGoods_count(String goods_count) {
        this.goods_count = goods_count;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }


}

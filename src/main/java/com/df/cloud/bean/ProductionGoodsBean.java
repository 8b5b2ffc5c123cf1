/*
 * Describes one goods line of a production order: goods and spec identity, names, unit, barcodes,
 * ordered and taken-down counts, stock, location, pictures, and batch and shelf-life settings.
 * Counts are strings. down_count starts at "0" and the others are null until set. bBatch and
 * bShelfLife are int flags that start at 0. The two batch lists handle null differently, which
 * matters to anyone adding entries through a getter.
 */
package com.df.cloud.bean;

import java.util.ArrayList;
import java.util.List;

public class ProductionGoodsBean {
    private String goods_name;
    private String goods_code;
    private String spec_name;
    private String unit;
    /**
     * The ordered quantity is stored as text and never parsed here, so comparing it with
     * down_count means parsing both.
     */
    private String ordercount;//生产数量
    private String barcode;
    private String fzbarcode;
    private String goods_id;
    private String spec_id;
    private String recid;
    /**
     * Starts as the text "0", so a new line reports nothing taken down instead of null.
     */
    private String down_count = "0";//已下架的数量

    /**
     * positionlist is a single string, not a collection; its format is whatever the setter is
     * given.
     */
    private String positionlist;
    private String positionName;//库位
    private String picname;//商品图片
    private String picurl;//商品图片
    private String stock;//库存
    private List<BatchinfoBean> batchlist;//批次列表
    private List<BatchinfoBean> inBatchlist;//批次列表（为空时自动创建）
    /**
     * Int flag read through getbBatch; the class itself never consults it, so both batch lists are
     * available whatever its value.
     */
    private int bBatch;//是否启用批次号

    private String shelfLife;
    private String shelfLifeType;
    /**
     * Follows the same pattern as bBatch: an int flag stored beside shelfLife and shelfLifeType,
     * with no check that those strings are set when it is nonzero.
     */
    private int bShelfLife;//是否启用保质期

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public String getGoods_code() {
        return goods_code;
    }

    public void setGoods_code(String goods_code) {
        this.goods_code = goods_code;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getOrdercount() {
        return ordercount;
    }

    public void setOrdercount(String ordercount) {
        this.ordercount = ordercount;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public String getRecid() {
        return recid;
    }

    public void setRecid(String recid) {
        this.recid = recid;
    }

    public String getDown_count() {
        return down_count;
    }

    public void setDown_count(String down_count) {
        this.down_count = down_count;
    }

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    public List<BatchinfoBean> getBatchlist() {
        // When the field is null, each call returns a new empty list that is not stored, so
        // entries added to that list do not stay on this bean; setBatchlist is the way to keep a
        // list.
        if (batchlist == null)
            return new ArrayList<>();
        return batchlist;
    }

    public void setBatchlist(List<BatchinfoBean> batchlist) {
        this.batchlist = batchlist;
    }

    public List<BatchinfoBean> getInBatchlist() {
        // Unlike getBatchlist, a null field is replaced by a new list that is kept, so entries
        // added through the returned reference stay on this bean.
        if (inBatchlist == null)
            inBatchlist = new ArrayList<>();
        return inBatchlist;
    }

    public void setInBatchlist(List<BatchinfoBean> inBatchlist) {
        this.inBatchlist = inBatchlist;
    }

    public String getShelfLife() {
        return shelfLife;
    }

    public void setShelfLife(String shelfLife) {
        this.shelfLife = shelfLife;
    }

    public String getShelfLifeType() {
        return shelfLifeType;
    }

    public void setShelfLifeType(String shelfLifeType) {
        this.shelfLifeType = shelfLifeType;
    }

    public int getbShelfLife() {
        return bShelfLife;
    }

    public void setbShelfLife(int bShelfLife) {
        this.bShelfLife = bShelfLife;
    }
}

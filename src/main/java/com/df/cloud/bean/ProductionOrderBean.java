/*
 * Holds one production order line as received: order number, goods and spec ids and names, unit,
 * quantity, operator name, main and auxiliary barcodes, and order time. Every field is a String
 * with no default, so each getter returns null until its setter runs. No setter parses or checks
 * its value.
 */
package com.df.cloud.bean;

public class ProductionOrderBean {
    //单据号
    private String produceid;
    //商品id
    private String goodsid;
    //商品名称
    private String goodsname;
    //商品编号
    private String goodsno;
    //规格id
    private String specid;
    //规格名称
    private String specname;
    //单位
    private String unit;
    //生产数量
    private String goodscount;
    //操作人
    private String staffname;
    //商品条码
    private String barcode;
    //辅助条码
    private String fzbarcode;
    //下单时间
    private String posttime;

    public String getProduceid() {
        return produceid;
    }

    public void setProduceid(String produceid) {
        this.produceid = produceid;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getGoodsno() {
        return goodsno;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }

    public String getSpecname() {
        return specname;
    }

    public void setSpecname(String specname) {
        this.specname = specname;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getGoodscount() {
        return goodscount;
    }

    /**
     * The quantity stays text; any arithmetic on it needs parsing, and a non-numeric value is
     * accepted here.
     */
    public void setGoodscount(String goodscount) {
        this.goodscount = goodscount;
    }

    public String getStaffname() {
        return staffname;
    }

    public void setStaffname(String staffname) {
        this.staffname = staffname;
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

    /**
     * The auxiliary barcode is stored independently of barcode; setting one leaves the other
     * unchanged.
     */
    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public String getGoodsid() {
        return goodsid;
    }

    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }

    public String getSpecid() {
        return specid;
    }

    public void setSpecid(String specid) {
        this.specid = specid;
    }

    public String getPosttime() {
        return posttime;
    }

    /**
     * The order time is kept as a string in whatever format the caller supplies; nothing here
     * converts it to a date.
     */
    public void setPosttime(String posttime) {
        this.posttime = posttime;
    }
}

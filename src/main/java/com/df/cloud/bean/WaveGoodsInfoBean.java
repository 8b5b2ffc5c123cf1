/*
 * Plain mutable holder for one goods entry of a wave's trade: ids, names, barcodes, location,
 * trade and wave numbers, quantities and a check state. It has only getters and setters, with no
 * persistence or parceling. Ids are ints, the expected count is a String and the picked count is a
 * double, so comparing the two counts needs goods_count parsed first.
 */
package com.df.cloud.bean;

public class WaveGoodsInfoBean {
    /**
     * An int here, while TradeGoods keeps goods_id and spec_id as strings, so moving values
     * between the two classes needs conversion.
     */
    private int goods_id;
    private int spec_id;//规格Id
    private String goods_name;
    private String fzbarcode;
    private String unit;
    private String barcode;
    private String spec_name;
    private String goodslayout;
    private String tradeid;
    private String tradeno;
    private String waveno;
    private String waveid;
    /**
     * Held as text and null until set, unlike goods_downcount, which is a double starting at 0.
     */
    private String goods_count;
    private String goodsno;
    private String picurl;
    private String picname;
    /**
     * Starts at 0.0 and changes only through setGoods_downcount.
     */
    private double goods_downcount;
    /**
     * Starts at 0 for every new instance, and only setState changes it. No code in this class
     * checks the value against the listed codes, so any int is accepted.
     */
    private int state = 0;//来标记 订单中的商品 条码正确与否 0 表示正常   -1表示在订单中不存在此条码  -2异常使用 不管三七二十一 再三确定的条码 如果需要推荐的订单号是 异常条码 那么推荐的订单号要==空
    public int getGoods_id() {
        return goods_id;
    }
    public void setGoods_id(int goods_id) {
        this.goods_id = goods_id;
    }
    public int getSpec_id() {
        return spec_id;
    }
    public void setSpec_id(int spec_id) {
        this.spec_id = spec_id;
    }
    public String getGoods_name() {
        return goods_name;
    }
    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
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
    public String getSpec_name() {
        return spec_name;
    }
    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }
    public String getGoodsno() {
        return goodsno;
    }
    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }
    public String getGoods_count() {
        return goods_count;
    }
    public void setGoods_count(String goods_count) {
        this.goods_count = goods_count;
    }
    public String getGoodslayout() {
        return goodslayout;
    }
    public void setGoodslayout(String goodslayout) {
        this.goodslayout = goodslayout;
    }
    public String getUnit() {
        return unit;
    }
    public void setUnit(String unit) {
        this.unit = unit;
    }
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    public double getGoods_downcount() {
        return goods_downcount;
    }
    public void setGoods_downcount(double goods_downcount) {
        this.goods_downcount = goods_downcount;
    }
    public String getPicname() {
        return picname;
    }
    public void setPicname(String picname) {
        this.picname = picname;
    }
    public String getTradeid() {
        return tradeid;
    }
    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }
    public String getTradeno() {
        return tradeno;
    }
    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }
    public String getWaveno() {
        return waveno;
    }
    public void setWaveno(String waveno) {
        this.waveno = waveno;
    }
    public String getWaveid() {
        return waveid;
    }
    public void setWaveid(String waveid) {
        this.waveid = waveid;
    }
    public String getPicurl() {
        return picurl;
    }
    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }
}

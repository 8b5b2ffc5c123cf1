/*
 * Stores one goods line of a sorting task as a LitePal row through DataSupport, carrying identity,
 * counts, print data and wave placement. It has only the implicit no-argument constructor, so
 * every field starts as null or 0.0 and is filled through setters. Unlike SingleGoods it does not
 * implement Parcelable.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

/**
 * 播种商品
 */

public class SortingGoods extends DataSupport {
    /**
     * remain_count, goods_downcount and goods_count are three independent doubles. No method here
     * derives one from another, so callers must keep them consistent when one changes.
     */
    private double remain_count;//剩余数量
    private double goods_downcount;//下架数量
    private String tradeid;//发货单ID
    /**
     * Set separately from tradeid; nothing in this class keeps the two consistent.
     */
    private String tradeno;
    private String sorting_no;//播种单号
    private String postid;//零售单ID
    private String fzbarcode;
    private String spec_name;//规格名称
    private String unit;
    private String goodsno;
    private String positionremark;
    private String goods_id;
    private String goods_name;
    private String barcode;
    private String spec_id;
    private String picname;
    private String printpos;
    private String print_no;
    private double goods_count;//商品数量
    private String waveid;//波次ID
    /**
     * Held as a String, so numeric slot labels compare as text unless callers parse them.
     */
    private String distribution;//格口
    private String postionname;//动碰位置
    /**
     * Free text; this class checks no allowed values.
     */
    private String wavetype;//波次类型

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getPostid() {
        return postid;
    }

    public void setPostid(String postid) {
        this.postid = postid;
    }

    public double getGoods_downcount() {
        return goods_downcount;
    }

    public void setGoods_downcount(double goods_downcount) {
        this.goods_downcount = goods_downcount;
    }

    public String getSorting_no() {
        return sorting_no;
    }

    public void setSorting_no(String sorting_no) {
        this.sorting_no = sorting_no;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }

    public void setPositionremark(String positionremark) {
        this.positionremark = positionremark;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public void setPrintpos(String printpos) {
        this.printpos = printpos;
    }

    public void setPrint_no(String print_no) {
        this.print_no = print_no;
    }

    /**
     * Accepts any double, including negative or fractional values, because no range check is done
     * here.
     */
    public void setGoods_count(double goods_count) {
        this.goods_count = goods_count;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public String getUnit() {
        return unit;
    }

    public String getGoodsno() {
        return goodsno;
    }

    public String getPositionremark() {
        return positionremark;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public String getPicname() {
        return picname;
    }

    public String getPrintpos() {
        return printpos;
    }

    public String getPrint_no() {
        return print_no;
    }

    public double getGoods_count() {
        return goods_count;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public String getWaveid() {
        return waveid;
    }

    public void setWaveid(String waveid) {
        this.waveid = waveid;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public double getRemain_count() {
        return remain_count;
    }

    /**
     * Not clamped at zero, so a caller that subtracts past the remaining amount stores a negative
     * value.
     */
    public void setRemain_count(double remain_count) {
        this.remain_count = remain_count;
    }

    public String getDistribution() {
        return distribution;
    }

    public void setDistribution(String distribution) {
        this.distribution = distribution;
    }

    public String getPostionname() {
        return postionname;
    }

    public void setPostionname(String postionname) {
        this.postionname = postionname;
    }

    public String getWavetype() {
        return wavetype;
    }

    public void setWavetype(String wavetype) {
        this.wavetype = wavetype;
    }
}

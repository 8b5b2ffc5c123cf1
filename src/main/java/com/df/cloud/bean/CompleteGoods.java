/*
 * Holds one goods record as a mutable bean made of string identifiers, names, barcodes, position
 * text, counts and shelf-life values, plus two int flags and two lists of BatchinfoBean. Each
 * field is written through its setter and read through its getter with no validation or
 * conversion. The exception is the two list getters, which create an empty list on first read so
 * they never return null. Numeric-looking values such as the count and shelf life are kept as
 * text, so callers must parse them.
 */
package com.df.cloud.bean;

import java.util.ArrayList;
import java.util.List;

public class CompleteGoods {
    public String getProduceid() {
        return produceid;
    }

    public void setProduceid(String produceid) {
        this.produceid = produceid;
    }

    private String produceid;

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    private String goodsname;


    public String getSpecname() {
        return specname;
    }

    public void setSpecname(String specname) {
        this.specname = specname;
    }

    private String specname;


    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    private String unit;


    /**
     * The count is kept as a String, so a value like "3.5" or an empty string is stored exactly as
     * given; any arithmetic needs parsing by the caller, and that parsing fails on non-numeric
     * text.
     */
    public String getGoodscount() {
        return goodscount;
    }

    public void setGoodscount(String goodscount) {
        this.goodscount = goodscount;
    }

    private String goodscount;


    public String getStaffname() {
        return staffname;
    }

    public void setStaffname(String staffname) {
        this.staffname = staffname;
    }

    public String getPosition_name() {
        return position_name;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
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

    public String getGoodsno() {
        return goodsno;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
    }

    public String getGoodsspec() {
        return goodsspec;
    }

    public void setGoodsspec(String goodsspec) {
        this.goodsspec = goodsspec;
    }

    public String getRecommendpostion() {
        return recommendpostion;
    }

    public void setRecommendpostion(String recommendpostion) {
        this.recommendpostion = recommendpostion;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    /**
     * bBatch and bShelfLife are plain ints that read as 0 until a setter is called; nothing here
     * limits their range.
     */
    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    /**
     * Creates and stores an empty ArrayList when the field is null, so the result is never null
     * and later calls return that same list; items added to the returned list stay in this object.
     * After setBatchlist(null), the next call starts a fresh empty list.
     */
    public List<BatchinfoBean> getBatchlist() {
        if(batchlist == null){
            batchlist = new ArrayList<>();
        }
        return batchlist;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getBatchlist.
     */
    public void setBatchlist(List<BatchinfoBean> batchlist) {
        this.batchlist = batchlist;
    }

    /**
     * Uses the same lazy creation as getBatchlist but keeps its own field, so the two lists share
     * an instance only if a caller sets the same list into both.
     */
    public List<BatchinfoBean> getInBatchlist() {
        if(inBatchlist == null){
            inBatchlist = new ArrayList<>();
        }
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

    private String staffname;
    private String position_name;
    private String barcode;
    private String fzbarcode;
    private String goodsid;
    private String specid;
    private String goodsno;
    private String positionlist;
    private String goodsspec;
    private String recommendpostion;

    private List<BatchinfoBean> batchlist;
    private List<BatchinfoBean> inBatchlist;
    private String picurl;
    private String picname;
    private int bBatch;
    private int bShelfLife;

    private String shelfLife;
    private String shelfLifeType;
}

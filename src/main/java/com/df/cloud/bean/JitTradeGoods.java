/*
 * Holds one boxed order line as read from the server, with every field kept as text except
 * goods_downcount, which the device keeps as a double. The getters and setters only copy values,
 * with no checks or conversions, so parsing goodscount or testing bfit is left to the callers.
 */
package com.df.cloud.bean;

/**
 * One goods line of an order being boxed (wdgj.pda.tradelist.getbypacking). goodscount is the
 * count still to box, as text; goods_downcount, set on the device, what the scans put in this box.
 * bfit is "True" or "False".
 */
public class JitTradeGoods {
    private String goodsid;
    private String specid;
    private String goodsno;
    private String goodsname;
    private String specname;
    private String unit;
    private String barcode;
    private String fzbarcode;
    /**
     * Kept as text, so it must be parsed before it is compared with goods_downcount; a null or
     * non-numeric value is not caught here.
     */
    private String goodscount;
    /**
     * A double field starts at 0.0, so a line nobody has scanned reads as nothing boxed.
     */
    private double goods_downcount;
    private String positions_name;
    private String picname;
    private String picurl;
    /**
     * Stored as the text the server sends; no boolean is derived from it here, so compare it as a
     * string.
     */
    private String bfit;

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

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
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

    public String getGoodscount() {
        return goodscount;
    }

    public void setGoodscount(String goodscount) {
        this.goodscount = goodscount;
    }

    public double getGoods_downcount() {
        return goods_downcount;
    }

    /**
     * No bounds are kept: a negative count, or one above goodscount, is stored as given.
     */
    public void setGoods_downcount(double goods_downcount) {
        this.goods_downcount = goods_downcount;
    }

    public String getPositions_name() {
        return positions_name;
    }

    public void setPositions_name(String positions_name) {
        this.positions_name = positions_name;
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

    public String getBfit() {
        return bfit;
    }

    public void setBfit(String bfit) {
        this.bfit = bfit;
    }
}

/*
 * Holds one goods entry with its position name, layout, lack count and goods, spec and order
 * identifiers. All of them are strings, filled by the only constructor and changeable through
 * setters.
 */
package com.df.cloud.bean;

public class SignGoods {
    private String goodsNo;
    private String positionName;
    private String layout;
    /**
     * Held as a String, so callers must parse it before doing arithmetic with it.
     */
    private String lackCount;
    private String goodsId;
    private String specId;
    private String orderId;

    /**
     * Parameter order differs from field order because layout and lackCount come before
     * positionName. So new SignGoods(no, "A-01", "3", "Shelf 1", gid, sid, oid) stores "A-01" as
     * layout, "3" as lackCount and "Shelf 1" as positionName.
     */
    public SignGoods(String goodsNo, String layout, String lackCount, String positionName, String goodsId, String specId, String orderId) {
        this.goodsNo = goodsNo;
        this.layout = layout;
        this.lackCount = lackCount;
        this.positionName = positionName;
        this.goodsId = goodsId;
        this.specId = specId;
        this.orderId = orderId;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getLackCount() {
        return lackCount;
    }

    public void setLackCount(String lackCount) {
        this.lackCount = lackCount;
    }

    public String getGoodsNo() {
        return goodsNo;
    }

    public void setGoodsNo(String goodsNo) {
        this.goodsNo = goodsNo;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getSpecId() {
        return specId;
    }

    public void setSpecId(String specId) {
        this.specId = specId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }
}

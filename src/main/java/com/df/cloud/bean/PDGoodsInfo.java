/*
 * Holds one goods entry with its position, warehouse, barcode, batch and several quantity values,
 * and LitePal can store it as a row because it extends DataSupport. Each getter returns its field
 * as stored and each setter overwrites it, with no checks, conversions or defaults. The float
 * quantities allow fractional values, while downCount and weight are kept as text, so callers
 * parse them themselves. It does not implement Parcelable, so unlike OrderInfos and PickingGoods
 * it cannot be put into an Intent as a Parcel.
 */
package com.df.cloud.bean;

import java.util.List;

import org.litepal.crud.DataSupport;

public class PDGoodsInfo extends DataSupport {
    /**
     * LitePal maps each field to a column by its name, so renaming a field here changes the stored
     * column.
     */
    private String temp_position;
    private String spec_id;
    private String goods_id;
    /**
     * Float fields start at 0 until set. With LitePal, update or updateAll skips fields that hold
     * Java defaults, so writing a count back to 0 needs setToDefault on that column.
     */
    private float ordercount;
    private float pd_count;
    private float purchasecount;
    private float sndcount;
    private String goods_code;
    private String goods_name;
    private float stock;
    private String picname;
    private String position_name;
    private String positionremark;
    private String recid;
    private float pd_conversioncount;
    private String unit;
    private String warehouse_name;
    private String warehouseid;
    /**
     * Kept as a String even though it sits among counts. Any arithmetic on it needs parsing first,
     * and while unset it is null rather than "0".
     */
    private String downCount;
    private String weight;
    private String picurl;
    private String fzbarcode;
    private float num;
    private String barcode;
    /**
     * This and isfirstgoods are text flags rather than booleans, so any test of them has to
     * compare strings and allow for null.
     */
    private String isfzbarcode;
    private String spec_name;
    private String isfirstgoods;
    /**
     * Capitalised unlike the other fields. Its accessors are getBatchList and setBatchList, and it
     * is null until set.
     */
    private List<BatchinfoBean> BatchList;
    private String goodstype;
    private String brand;
    private String bsn;
    private String batchNo;
    /**
     * The only boolean field. Its getter is isBatchLocked, and it starts false.
     */
    private boolean batchLocked;
    /**
     * Starts at 0. Its accessors are getbBatch and setbBatch, with a lowercase b after get and
     * set.
     */
    private int bBatch;

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getGoodstype() {
        return goodstype;
    }

    public void setGoodstype(String goodstype) {
        this.goodstype = goodstype;
    }

    public float getPd_conversioncount() {
        return pd_conversioncount;
    }

    public void setPd_conversioncount(float pd_conversioncount) {
        this.pd_conversioncount = pd_conversioncount;
    }

    public String getIsfzbarcode() {
        return isfzbarcode;
    }

    public float getNum() {
        return num;
    }

    public String getIsfirstgoods() {
        return isfirstgoods;
    }

    public void setIsfirstgoods(String isfirstgoods) {
        this.isfirstgoods = isfirstgoods;
    }

    public void setIsfzbarcode(String isfzbarcode) {
        this.isfzbarcode = isfzbarcode;
    }

    public void setNum(float num) {
        this.num = num;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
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

    public String getSpec_id() {
        return spec_id;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public float getOrdercount() {
        return ordercount;
    }

    public float getPd_count() {
        return pd_count;
    }

    public float getPurchasecount() {
        return purchasecount;
    }

    public float getSndcount() {
        return sndcount;
    }

    public float getStock() {
        return stock;
    }

    public String getGoods_code() {
        return goods_code;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getPicname() {
        return picname;
    }

    public String getPosition_name() {
        return position_name;
    }

    public String getPositionremark() {
        return positionremark;
    }

    public String getRecid() {
        return recid;
    }

    public String getTemp_position() {
        return temp_position;
    }

    public String getUnit() {
        return unit;
    }

    public String getWarehouse_name() {
        return warehouse_name;
    }

    public String getWarehouseid() {
        return warehouseid;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public void setTemp_position(String temp_position) {
        this.temp_position = temp_position;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public void setGoods_code(String goods_code) {
        this.goods_code = goods_code;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setOrdercount(float ordercount) {
        this.ordercount = ordercount;
    }

    public void setPd_count(float pd_count) {
        this.pd_count = pd_count;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public void setPositionremark(String positionremark) {
        this.positionremark = positionremark;
    }

    public void setPurchasecount(float purchasecount) {
        this.purchasecount = purchasecount;
    }

    public void setRecid(String recid) {
        this.recid = recid;
    }

    public void setSndcount(float sndcount) {
        this.sndcount = sndcount;
    }

    public void setStock(float stock) {
        this.stock = stock;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setWarehouse_name(String warehouse_name) {
        this.warehouse_name = warehouse_name;
    }

    public void setWarehouseid(String warehouseid) {
        this.warehouseid = warehouseid;
    }

    public String getDownCount() {
        return downCount;
    }

    public void setDownCount(String downCount) {
        this.downCount = downCount;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    /**
     * Returns the list object held by this entry, so adding to it or removing from it changes this
     * entry's batches directly.
     */
    public List<BatchinfoBean> getBatchList() {
        return BatchList;
    }

    /**
     * Stores the caller's list as given. A null list is accepted, and getBatchList then returns
     * null.
     */
    public void setBatchList(List<BatchinfoBean> batchList) {
        BatchList = batchList;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public boolean isBatchLocked() {
        return batchLocked;
    }

    public void setBatchLocked(boolean batchLocked) {
        this.batchLocked = batchLocked;
    }

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    public String getBsn() {
        return bsn;
    }

    public void setBsn(String bsn) {
        this.bsn = bsn;
    }
}

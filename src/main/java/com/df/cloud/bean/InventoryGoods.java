/*
 * Holds one goods line of an inventory, including position, stock, spec and batch details, and is
 * stored by LitePal through DataSupport. Apart from getBatchNo, every getter returns its field
 * unchanged.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

public class InventoryGoods extends DataSupport {

    /**
     * An int, the same type as Inventory's inventory_id field of the same name.
     */
    private int inventory_id;
    /**
     * downnum, unit and BatchStock are plain strings; the class does no number parsing, while
     * stock is held as a double.
     */
    private String downnum;
    private String unit;

    private String BatchID;
    private String BatchNo;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getDownnum() {
        return downnum;
    }

    public void setDownnum(String downnum) {
        this.downnum = downnum;
    }

    public int getInventory_id() {
        return inventory_id;
    }

    public void setInventory_id(int inventory_id) {
        this.inventory_id = inventory_id;
    }

    private String fzbarcode;
    private double stock;
    private String position_type;
    private String positionremark;
    private String goods_id;
    private String goods_name;
    private String spec_code;
    private String barcode;
    private String spec_id;
    private String goods_code;
    private String picname;
    private String position_name;
    private String spec_name;
    private String picurl;
    private String temp_position;
    private String BatchStock;
    /**
     * Both booleans here and isShowBatchLock below start as false until their setters are called.
     */
    private boolean batchLocking;   // 批次是否已锁定

    /**
     * The getter isShowBatchLock and setter setShowBatchLock read and write the field of the same
     * name, which is declared a few lines below. Java allows a field to be used before its
     * declaration in the class body.
     */
    public boolean isShowBatchLock() {
        return isShowBatchLock;
    }

    public void setShowBatchLock(boolean showBatchLock) {
        isShowBatchLock = showBatchLock;
    }

    private boolean isShowBatchLock;    // 是否展示批次

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public void setPosition_type(String position_type) {
        this.position_type = position_type;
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

    public void setSpec_code(String spec_code) {
        this.spec_code = spec_code;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public void setGoods_code(String goods_code) {
        this.goods_code = goods_code;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public double getStock() {
        return stock;
    }

    public String getPosition_type() {
        return position_type;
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

    public String getSpec_code() {
        return spec_code;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public String getGoods_code() {
        return goods_code;
    }

    public String getPicname() {
        return picname;
    }

    public String getPosition_name() {
        return position_name;
    }

    public String getTemp_position() {
        return temp_position;
    }

    public void setTemp_position(String temp_position) {
        this.temp_position = temp_position;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    /**
     * Turns a null batch number into "", so callers can concatenate or compare without a null
     * check. If never set it returns "", and if set to "B01" it returns "B01". getBatchID does not
     * do this and may return null.
     */
    public String getBatchNo() {
        if (BatchNo == null)
            return "";
        return BatchNo;
    }

    public void setBatchNo(String batchNo) {
        BatchNo = batchNo;
    }

    public String getBatchID() {
        return BatchID;
    }

    public void setBatchID(String batchID) {
        BatchID = batchID;
    }

    public String getBatchStock() {
        return BatchStock;
    }

    public void setBatchStock(String batchStock) {
        BatchStock = batchStock;
    }

    public boolean isBatchLocking() {
        return batchLocking;
    }

    public void setBatchLocking(boolean batchLocking) {
        this.batchLocking = batchLocking;
    }
}

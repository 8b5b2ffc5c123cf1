/*
 * Plain holder for a position's name, status, id, stock, type and two capacity values. It has no
 * persistence or Parcel support and no logic beyond getters and setters.
 */
package com.df.cloud.bean;

public class PositionInfo {
    private String position_name;
    private String position_status;
    private String position_id;
    private String stock;
    /**
     * position_type is the only int field and reads 0 until set, so 0 cannot be told apart from a
     * type that was never filled in.
     */
    private int position_type;
    /**
     * Both capacities are strings, so comparing stock against them needs parsing first, and they
     * are null until set.
     */
    private String maxcapacity;// 最大库存容量
    private String warningcapacity; // 预警库存容量
    public PositionInfo(){}
    /**
     * Sets only the name, so every other string stays null.
     */
    public PositionInfo(String position_name){
        this.position_name = position_name;
    }

    public String getPosition_name() {
        return position_name;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public String getPosition_status() {
        return position_status;
    }

    public void setPosition_status(String position_status) {
        this.position_status = position_status;
    }

    public String getPosition_id() {
        return position_id;
    }

    public void setPosition_id(String position_id) {
        this.position_id = position_id;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public int getPosition_type() {
        return position_type;
    }

    public void setPosition_type(int position_type) {
        this.position_type = position_type;
    }

    public String getMaxcapacity() {
        return maxcapacity;
    }

    public void setMaxcapacity(String maxcapacity) {
        this.maxcapacity = maxcapacity;
    }

    public String getWarningcapacity() {
        return warningcapacity;
    }

    public void setWarningcapacity(String warningcapacity) {
        this.warningcapacity = warningcapacity;
    }
}

/*
 * Holds an order's trade number, its separate OrderID and tradeid, warehouse id and name, and
 * registration time and operator, all as strings. There is no validation, and the class does not
 * extend DataSupport.
 */
package com.df.cloud.bean;

public class OrderBean {
    private String tradeno;
    /**
     * Kept apart from tradeid and tradeno. setOrderID writes this capitalised field even though
     * its parameter starts in lower case.
     */
    private String OrderID;
    private String tradeid;
    private String warehouseid;
    private String warehousename;
    private String regtime;
    private String regoperator;

    public OrderBean(){}

    /**
     * Fills only tradeno and warehousename. OrderID, tradeid, warehouseid, regtime and regoperator
     * stay null.
     */
    public OrderBean(String tradeno, String warehousename) {
        this.tradeno = tradeno;
        this.warehousename = warehousename;
    }

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public String getWarehousename() {
        return warehousename;
    }

    public void setWarehousename(String warehousename) {
        this.warehousename = warehousename;
    }

    public String getWarehouseid() {
        return warehouseid;
    }

    public void setWarehouseid(String warehouseid) {
        this.warehouseid = warehouseid;
    }

    public String getRegtime() {
        return regtime;
    }

    public void setRegtime(String regtime) {
        this.regtime = regtime;
    }

    public String getRegoperator() {
        return regoperator;
    }

    public void setRegoperator(String regoperator) {
        this.regoperator = regoperator;
    }
}

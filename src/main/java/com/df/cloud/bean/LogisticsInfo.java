/*
 * Holds a logistics entry's id, name, contact name, phone, list type and bBlockUp, all as strings.
 * Either constructor leaves listtype at "0" until it is changed.
 */
package com.df.cloud.bean;

public class LogisticsInfo {

    private String logistic_id;
    private String logistic_name;
    private String logistic_linkname;
    private String logistic_phone;
    /**
     * This initializer runs before either constructor body, so both produce "0". Only setListtype
     * changes it, and it can set it to null.
     */
    private String listtype ="0" ;// 默认为0
    private String bBlockUp;

    public LogisticsInfo(){}

    /**
     * Sets only the name; id, contact name, phone and bBlockUp stay null.
     */
    public LogisticsInfo(String logistic_name) {
        this.logistic_name = logistic_name;
    }

    public String getLogistic_id() {
        return logistic_id;
    }

    public void setLogistic_id(String logistic_id) {
        this.logistic_id = logistic_id;
    }

    public String getLogistic_name() {
        return logistic_name;
    }

    public void setLogistic_name(String logistic_name) {
        this.logistic_name = logistic_name;
    }

    public String getLogistic_linkname() {
        return logistic_linkname;
    }

    public void setLogistic_linkname(String logistic_linkname) {
        this.logistic_linkname = logistic_linkname;
    }

    public String getLogistic_phone() {
        return logistic_phone;
    }

    public void setLogistic_phone(String logistic_phone) {
        this.logistic_phone = logistic_phone;
    }

    public String getListtype() {
        return listtype;
    }

    public void setListtype(String listtype) {
        this.listtype = listtype;
    }

    public String getbBlockUp() {
        return bBlockUp;
    }

    public void setbBlockUp(String bBlockUp) {
        this.bBlockUp = bBlockUp;
    }
}

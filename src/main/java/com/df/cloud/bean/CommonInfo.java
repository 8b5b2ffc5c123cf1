/*
 * Stores one pair of strings, a list type and a list value, as a row that LitePal manages through
 * DataSupport.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

public class CommonInfo extends DataSupport {

    private String listtype;
    private String listvalue;

    public CommonInfo() {
    }

    /**
     * Fills both fields at once. The no-argument constructor leaves both null.
     */
    public CommonInfo(String listtype, String listvalue) {
        this.listtype = listtype;
        this.listvalue = listvalue;
    }

    public String getListtype() {
        return listtype;
    }

    public void setListtype(String listtype) {
        this.listtype = listtype;
    }

    public String getListvalue() {
        return listvalue;
    }

    public void setListvalue(String listvalue) {
        this.listvalue = listvalue;
    }
}

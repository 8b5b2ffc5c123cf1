/*
 * Holds four strings filled through two constructors and plain setters. It is neither stored by
 * LitePal nor parcelable.
 */
package com.df.cloud.bean;

public class PicRegister {
    private String tradeno;
    private String pickname;
    private String packagename;
    private String ordertype;

    /**
     * The three-argument form leaves ordertype null, so getOrdertype returns null for objects
     * built this way.
     */
    public PicRegister(String tradeno, String pickname, String packagename) {
        this.tradeno = tradeno;
        this.pickname = pickname;
        this.packagename = packagename;
    }

    /**
     * Sets all four fields. Passing null for ordertype gives the same result as the three-argument
     * constructor.
     */
    public PicRegister(String tradeno, String pickname, String packagename, String ordertype) {
        this.tradeno = tradeno;
        this.pickname = pickname;
        this.packagename = packagename;
        this.ordertype = ordertype;
    }

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getPickname() {
        return pickname;
    }

    public void setPickname(String pickname) {
        this.pickname = pickname;
    }

    public String getPackagename() {
        return packagename;
    }

    public void setPackagename(String packagename) {
        this.packagename = packagename;
    }

    public String getOrdertype() {
        return ordertype;
    }

    public void setOrdertype(String ordertype) {
        this.ordertype = ordertype;
    }
}

package com.df.cloud.bean;

/**
 * A unit of a goods; bdefault "1" marks the default one.
 */
public class UnitBean {
    private String unit;
    private String bdefault;

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getBdefault() {
        return bdefault;
    }

    public void setBdefault(String bdefault) {
        this.bdefault = bdefault;
    }
}

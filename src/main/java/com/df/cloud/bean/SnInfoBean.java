package com.df.cloud.bean;

/**
 * A serial number in stock (snlist of the serial number query) with its stock-in date, summary and
 * remark.
 */
public class SnInfoBean {
    private String sn;
    private String sdate;
    private String summary;
    private String remark;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getSdate() {
        return sdate;
    }

    public void setSdate(String sdate) {
        this.sdate = sdate;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}

/*
 * Holds one logistics entry, made of a name and id, with two counts, singlecount and multicount.
 * The counts are kept as text exactly as set, with no parsing.
 */
package com.df.cloud.bean;

public class LogisticsCollectingInfo {
    private String logisticname;
    private String logisticid;

    private String singlecount;
    private String multicount;

    public String getLogisticname() {
        return logisticname;
    }

    public void setLogisticname(String logisticname) {
        this.logisticname = logisticname;
    }

    public String getLogisticid() {
        return logisticid;
    }

    public void setLogisticid(String logisticid) {
        this.logisticid = logisticid;
    }

    public String getSinglecount() {
        return singlecount;
    }

    public void setSinglecount(String singlecount) {
        this.singlecount = singlecount;
    }

    public String getMulticount() {
        return multicount;
    }

    public void setMulticount(String multicount) {
        this.multicount = multicount;
    }
}

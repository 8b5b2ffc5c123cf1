/*
 * Pairs an identifier with a combined serial-and-remark string. There is no no-argument
 * constructor, so every instance starts with both values supplied.
 */
package com.df.cloud.bean;

/**
 * 包装接口返回数据的请求包装实体类
 */

public class SnAndRemarkReqBean {

    //发货单ID或商品记录ID
    private String sid;
    //SN码以逗号分隔单号以逗号分隔
    private String  snremark;

    public SnAndRemarkReqBean(String sid, String snremark) {
        this.sid = sid;
        this.snremark = snremark;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getSnremark() {
        return snremark;
    }

    public void setSnremark(String snremark) {
        this.snremark = snremark;
    }
}

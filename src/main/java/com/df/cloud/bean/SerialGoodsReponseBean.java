package com.df.cloud.bean;

/**
 * The server's verdict on one serial number (orders of the serial number checks): id or sn is the
 * serial number, error_code "0" means it was accepted.
 */
public class SerialGoodsReponseBean {
    private String id;
    private String sn;
    private String goods_id;
    private String spec_id;
    private String error_code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public String getError_code() {
        return error_code;
    }

    public void setError_code(String error_code) {
        this.error_code = error_code;
    }
}

/*
 * Holds the three values of one one-key allot upload, a serial number and two warehouse ids, fixed
 * at construction and changeable through setters.
 */
package com.df.cloud.bean;

/**
 * 一键调拨需要上传的数据bean类
 */
public class OneKeyAllotSnBean {
    private String sn;
    private String warehouseinid;
    private String warehouseoutid;

    /**
     * This is the only constructor, so every instance created in code is given all three values at
     * once, and any of them may be null.
     */
    public OneKeyAllotSnBean(String sn, String warehouseinid, String warehouseoutid) {
        this.sn = sn;
        this.warehouseinid = warehouseinid;
        this.warehouseoutid = warehouseoutid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getWarehouseinid() {
        return warehouseinid;
    }

    public void setWarehouseinid(String warehouseinid) {
        this.warehouseinid = warehouseinid;
    }

    public String getWarehouseoutid() {
        return warehouseoutid;
    }

    public void setWarehouseoutid(String warehouseoutid) {
        this.warehouseoutid = warehouseoutid;
    }
}

/*
 * Carries four text values for one goods entry (goods id, spec id, name and outpostionid), each
 * set and read through a plain accessor with no checks; any field never set stays null.
 */
package com.df.cloud.bean;

public class ExistGoods {
    private String goodsid;
    private String specid;
    private String goodsname;
    private String outpostionid;

    public String getGoodsid() {
        return goodsid;
    }

    public String getSpecid() {
        return specid;
    }

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }

    public void setSpecid(String specid) {
        this.specid = specid;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getOutpostionid() {
        return outpostionid;
    }

    public void setOutpostionid(String outpostionid) {
        this.outpostionid = outpostionid;
    }
}

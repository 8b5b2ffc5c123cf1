/*
 * Groups a trade id, bill number and operator with a list of goods lines, each carrying ids, unit,
 * a bfit value, goods number and count, all as strings. The class does no conversion or
 * validation.
 */
package com.df.cloud.bean;

import java.util.List;

public class JitGoodsToBox {

    private String tradeid;
    private String billno;
    private String operater;
    /**
     * No default is given, so getGoodslist returns null until setGoodslist is called. The setter
     * stores the caller's list reference as given.
     */
    private List<Goods> goodslist;

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getOperater() {
        return operater;
    }

    public void setOperater(String operater) {
        this.operater = operater;
    }

    public List<Goods> getGoodslist() {
        return goodslist;
    }

    public void setGoodslist(List<Goods> goodslist) {
        this.goodslist = goodslist;
    }

    /**
     * Declared static so that new JitGoodsToBox.Goods() works without an outer instance.
     * goodscount is text, so the caller must parse it.
     */
    public static class Goods {

        private String goodsid;
        private String specid;
        private String unit;
        private String bfit;
        private String goodsno;
        private String goodscount;

        public String getGoodsid() {
            return goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getBfit() {
            return bfit;
        }

        public void setBfit(String bfit) {
            this.bfit = bfit;
        }

        public String getGoodsno() {
            return goodsno;
        }

        public void setGoodsno(String goodsno) {
            this.goodsno = goodsno;
        }

        public String getGoodscount() {
            return goodscount;
        }

        public void setGoodscount(String goodscount) {
            this.goodscount = goodscount;
        }
    }
}

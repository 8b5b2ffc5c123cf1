/*
 * Carries the missing goods of one order in both directions. The no-argument constructors and
 * setters let an answer be filled in, while the full constructors build the record the device
 * sends. The missing goods sit in a list of the nested GoodslistBean. Its three-argument
 * constructor sets only the ids and the missing count, and leaves the names, barcode, position and
 * picture null.
 */
package com.df.cloud.bean;

import java.util.List;

/**
 * Goods missing for one order: sent as the tradelist of wdgj.pda.wave.traderemark (type "1" marks
 * the order as short), and read back from wdgj.pda.traderemark.get. layout is the wave's window
 * number of the order.
 */
public class LackTradeBean {
    private String tradeid;
    private String type;
    private String remark;
    private String layout;
    /**
     * Holds the very list object it is given, with no copy, so later changes to that list show up
     * here too.
     */
    private List<GoodslistBean> goodslist;

    /**
     * Leaves every field null, goodslist included (null rather than empty), so callers must check
     * it before looping.
     */
    public LackTradeBean() {
    }

    /**
     * Stores each argument as given with no check; a null goodslist or an empty type is kept as it
     * is.
     */
    public LackTradeBean(String tradeid, String type, String remark, String layout, List<GoodslistBean> goodslist) {
        this.tradeid = tradeid;
        this.type = type;
        this.remark = remark;
        this.layout = layout;
        this.goodslist = goodslist;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public List<GoodslistBean> getGoodslist() {
        return goodslist;
    }

    /**
     * Replaces the list reference; passing null clears it.
     */
    public void setGoodslist(List<GoodslistBean> goodslist) {
        this.goodslist = goodslist;
    }

    /**
     * One missing goods: lackcount is how many are missing.
     */
    public static class GoodslistBean {
        private String goodsid;
        private String specid;
        /**
         * An int that defaults to 0 when it is never set, so only whole counts are held.
         */
        private int lackcount;
        private String goodsno;
        private String goodsname;
        private String specname;
        private String barcode;
        private String positionsname;
        private String picurl;

        public GoodslistBean() {
        }

        /**
         * Only the ids and the count are set; the other fields stay null, so a line built here has
         * no name or barcode to show.
         */
        public GoodslistBean(String goodsid, String specid, int lackcount) {
            this.goodsid = goodsid;
            this.specid = specid;
            this.lackcount = lackcount;
        }

        public String getGoodsid() {
            return goodsid;
        }

        public void setGoodsid(String goodsid) {
            this.goodsid = goodsid;
        }

        public String getSpecid() {
            return specid;
        }

        public void setSpecid(String specid) {
            this.specid = specid;
        }

        public int getLackcount() {
            return lackcount;
        }

        public void setLackcount(int lackcount) {
            this.lackcount = lackcount;
        }

        public String getGoodsno() {
            return goodsno;
        }

        public void setGoodsno(String goodsno) {
            this.goodsno = goodsno;
        }

        public String getGoodsname() {
            return goodsname;
        }

        public void setGoodsname(String goodsname) {
            this.goodsname = goodsname;
        }

        public String getSpecname() {
            return specname;
        }

        public void setSpecname(String specname) {
            this.specname = specname;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        public String getPositionsname() {
            return positionsname;
        }

        public void setPositionsname(String positionsname) {
            this.positionsname = positionsname;
        }

        public String getPicurl() {
            return picurl;
        }

        public void setPicurl(String picurl) {
            this.picurl = picurl;
        }
    }
}

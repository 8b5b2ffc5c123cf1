/*
 * Pairs a prepackaging number with a trade's id, trade number, logistics number and its list of
 * TradeGoods lines, using plain accessors with no defaults.
 */
package com.df.cloud.bean;

import java.util.List;

public class PrepackagedOrder {
    private String prepackagingno;
    private String tradeid;
    private String tradeno;
    private String logistic_no;//物流编号
    private List<TradeGoods> goods_list;

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public String getLogistic_no() {
        return logistic_no;
    }

    public void setLogistic_no(String logistic_no) {
        this.logistic_no = logistic_no;
    }

    /**
     * Returns the stored list itself, or null before setGoods_list is called; changes made to the
     * returned list show up in this order.
     */
    public List<TradeGoods> getGoods_list() {
        return goods_list;
    }

    public String getPrepackagingno() {
        return prepackagingno;
    }

    public void setPrepackagingno(String prepackagingno) {
        this.prepackagingno = prepackagingno;
    }

    public void setGoods_list(List<TradeGoods> goods_list) {
        this.goods_list = goods_list;
    }
}

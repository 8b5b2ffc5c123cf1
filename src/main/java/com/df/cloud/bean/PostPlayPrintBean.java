/*
 * Carries a trade id together with integer print-type and order-type codes, all supplied at once
 * through the only constructor.
 */
package com.df.cloud.bean;

public class PostPlayPrintBean {
    private String tradeId;
    private int printType;//打印类型
    private int orderType;//订单类型

    /**
     * No no-argument constructor exists, and neither code is range-checked; any int is stored as
     * given.
     */
    public PostPlayPrintBean(String tradeId, int printType, int orderType) {
        this.tradeId = tradeId;
        this.printType = printType;
        this.orderType = orderType;
    }

    public String getTradeId() {
        return tradeId;
    }

    public void setTradeId(String tradeId) {
        this.tradeId = tradeId;
    }

    public int getPrintType() {
        return printType;
    }

    public void setPrintType(int printType) {
        this.printType = printType;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderType) {
        this.orderType = orderType;
    }

}

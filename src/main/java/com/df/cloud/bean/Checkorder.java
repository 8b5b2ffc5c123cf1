/*
 * Holds an order header (order number, registration date and operator, provider name, and details
 * as one String) plus a selection flag, all stored by LitePal through DataSupport.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

public class Checkorder extends DataSupport {

    private String OrderNO;
    private String regDate;
    private String regOperator;
    /**
     * ProviderName starts as "" while the other String fields start null.
     */
    private String ProviderName = "";
    private String order_infos; // 进货单订单详情

    /**
     * selectFlag starts at 0, and as a plain int field it is saved and loaded along with the
     * others.
     */
    private int selectFlag = 0;

    public String getOrderNO() {
        return OrderNO;
    }

    public String getProviderName() {
        return ProviderName;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getRegOperator() {
        return regOperator;
    }

    public void setOrderNO(String OrderNO) {
        this.OrderNO = OrderNO;
    }

    public void setProviderName(String ProviderName) {
        this.ProviderName = ProviderName;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setRegOperator(String regOperator) {
        this.regOperator = regOperator;
    }

    public String getOrder_infos() {
        return order_infos;
    }

    public void setOrder_infos(String order_infos) {
        this.order_infos = order_infos;
    }

    public int getSelectFlag() {
        return selectFlag;
    }

    public void setSelectFlag(int selectFlag) {
        this.selectFlag = selectFlag;
    }
}

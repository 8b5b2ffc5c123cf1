/*
 * Holds a replenishment order summary: id and number, source and temporary position names, source
 * and target warehouse-area names, total count, origin, registration date and status. All ten
 * fields are Strings with no defaults, and the accessors store and return them unchanged.
 */
package com.df.cloud.bean;

public class ReplenishmentOrder {
    private String OrderID;
    private String OrderNO;
    private String PositionsName;
    /**
     * Each location comes in a pair, the plain name and its _Temp or _Target counterpart, and each
     * is set through its own accessor.
     */
    private String PositionsName_Temp;
    private String WAreaName;
    private String WAreaName_Target;
    private String TotalCount;
    private String ReplenishFrom;
    private String regDate;
    private String curStatus;

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public String getOrderNO() {
        return OrderNO;
    }

    public void setOrderNO(String orderNO) {
        OrderNO = orderNO;
    }

    public String getTotalCount() {
        return TotalCount;
    }

    public void setTotalCount(String totalCount) {
        TotalCount = totalCount;
    }

    public String getRegDate() {
        return regDate;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public String getCurStatus() {
        return curStatus;
    }

    public void setCurStatus(String curStatus) {
        this.curStatus = curStatus;
    }

    public String getPositionsName() {
        return PositionsName;
    }

    public void setPositionsName(String positionsName) {
        PositionsName = positionsName;
    }

    public String getPositionsName_Temp() {
        return PositionsName_Temp;
    }

    public void setPositionsName_Temp(String positionsName_Temp) {
        PositionsName_Temp = positionsName_Temp;
    }

    public String getWAreaName() {
        return WAreaName;
    }

    /**
     * The parameter shares the field's name, so this. is required; without it the assignment would
     * write the parameter to itself and leave the field unchanged.
     */
    public void setWAreaName(String WAreaName) {
        this.WAreaName = WAreaName;
    }

    public String getWAreaName_Target() {
        return WAreaName_Target;
    }

    public void setWAreaName_Target(String WAreaName_Target) {
        this.WAreaName_Target = WAreaName_Target;
    }

    public String getReplenishFrom() {
        return ReplenishFrom;
    }

    public void setReplenishFrom(String replenishFrom) {
        ReplenishFrom = replenishFrom;
    }
}

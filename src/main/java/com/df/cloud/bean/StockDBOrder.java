/*
 * Carries one stock transfer order between two warehouses as a LitePal model: extending
 * DataSupport lets LitePal store and load instances as rows of the local SQLite database, while
 * the class itself only holds values through getters and setters, with no checks or conversion.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

/**
 * 库存调拨列表
 */
public class StockDBOrder extends DataSupport {
    /**
     * An int, so it reads 0 until setBillID is called; the string bill number beside it is a
     * separate value and is not derived from this one.
     */
    private int BillID;//单据号
    private String BillNO;//单据编号
    /**
     * All three times are plain strings, so no parsing happens here and each keeps whatever format
     * the setter was given.
     */
    private String CreateTime;//制单日期
    private String OutCHKTime;//出库审核时间
    private String curStatus;//状态
    private String InCHKTime;//入库审核时间
    private String Operator;//制单人
    /**
     * Each warehouse is held as an id and a display name in separate fields; the setters do not
     * tie them together, so whoever fills the object must keep each pair matching.
     */
    private String WareHouseIN;//调入仓库id
    private String WareHouseINName;//调入仓库
    private String WareHouseOut;//调出仓库id
    private String WareHouseOutName;//调出仓库

    public int getBillID() {
        return BillID;
    }

    public String getBillNO() {
        return BillNO;
    }

    public String getCreateTime() {
        return CreateTime;
    }

    public String getOutCHKTime() {
        return OutCHKTime;
    }

    public String getCurStatus() {
        return curStatus;
    }

    public String getInCHKTime() {
        return InCHKTime;
    }

    public String getOperator() {
        return Operator;
    }

    public String getWareHouseIN() {
        return WareHouseIN;
    }

    public String getWareHouseINName() {
        return WareHouseINName;
    }

    public String getWareHouseOut() {
        return WareHouseOut;
    }

    public String getWareHouseOutName() {
        return WareHouseOutName;
    }

    public void setBillID(int billID) {
        BillID = billID;
    }

    public void setBillNO(String billNO) {
        BillNO = billNO;
    }

    public void setCreateTime(String createTime) {
        CreateTime = createTime;
    }

    public void setCurStatus(String curStatus) {
        this.curStatus = curStatus;
    }

    public void setInCHKTime(String inCHKTime) {
        InCHKTime = inCHKTime;
    }

    public void setOutCHKTime(String outCHKTime) {
        OutCHKTime = outCHKTime;
    }

    public void setOperator(String operator) {
        Operator = operator;
    }

    public void setWareHouseIN(String wareHouseIN) {
        WareHouseIN = wareHouseIN;
    }

    public void setWareHouseINName(String wareHouseINName) {
        WareHouseINName = wareHouseINName;
    }

    public void setWareHouseOut(String wareHouseOut) {
        WareHouseOut = wareHouseOut;
    }

    public void setWareHouseOutName(String wareHouseOutName) {
        WareHouseOutName = wareHouseOutName;
    }
}

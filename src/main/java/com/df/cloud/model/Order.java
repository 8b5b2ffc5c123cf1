/*
 * Holds one order header: operator, dates, provider, warehouse, status, amounts, cancel reason and
 * total count, nearly all as strings. It has no logic beyond setters and getters and does not
 * implement Parcelable.
 */
package com.df.cloud.model;

public class Order {

    /**
     * Dates, amounts and rates below are all kept as text. This class parses none of them, so a
     * value such as an empty date string is stored unchanged.
     */
    private String Im;//操作员id
    private String regOperator;
    private String RcvDate;/* 到货日期 */
    private String ProviderRemark;/* 备注说明 */
    private String OrderID;/* 单据ID */
    private String regDate;/* 登记日期 */
    private String ChkDate;
    private String ProviderName;/* 供货商 */
    private String ProviderID;/* 供货商编号 */
    /**
     * Held as one string; this class does not split it into separate lines.
     */
    private String order_infos;/* 库存列表 */
    private String WareHouseID;/* 仓库编号 */
    private String OrderChk;/* 是否已质检 */
    private String WareHouseName;/* 仓库名称 */
    private String PriceDis;/* 折扣价 */
    private String OtherFee;/* 其他费用 */
    private String curStatus;/* 状态 */
    private String OrderNO;/* 单据号 */
    private String Remark;/* 备注 */
    private String GoodsTotal;/* 商品总计 */
    private String CurrencyRate;/* 币率 */
    /**
     * The only int field, so an unset status reads 0 rather than null.
     */
    private int Trade_Status;// 商户状态

    private String theCause;// 撤销原因

    /**
     * Kept as text, unlike Trade_Status.
     */
    private String totalCount;//总数

    public void setIm(String im) {
        Im = im;
    }

    public void setRegOperator(String regOperator) {
        this.regOperator = regOperator;
    }

    public void setRcvDate(String rcvDate) {
        RcvDate = rcvDate;
    }

    public void setProviderRemark(String providerRemark) {
        ProviderRemark = providerRemark;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    public void setChkDate(String chkDate) {
        ChkDate = chkDate;
    }

    public void setProviderName(String providerName) {
        ProviderName = providerName;
    }

    public void setProviderID(String providerID) {
        ProviderID = providerID;
    }

    public void setOrder_infos(String order_infos) {
        this.order_infos = order_infos;
    }

    public void setWareHouseID(String wareHouseID) {
        WareHouseID = wareHouseID;
    }

    public void setOrderChk(String orderChk) {
        OrderChk = orderChk;
    }

    public void setWareHouseName(String wareHouseName) {
        WareHouseName = wareHouseName;
    }

    public void setPriceDis(String priceDis) {
        PriceDis = priceDis;
    }

    public void setOtherFee(String otherFee) {
        OtherFee = otherFee;
    }

    public void setCurStatus(String curStatus) {
        this.curStatus = curStatus;
    }

    public void setOrderNO(String orderNO) {
        OrderNO = orderNO;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public void setGoodsTotal(String goodsTotal) {
        GoodsTotal = goodsTotal;
    }

    public void setCurrencyRate(String currencyRate) {
        CurrencyRate = currencyRate;
    }

    /**
     * Declared to return Object although the field is a String, as are getProviderRemark,
     * getOrder_infos and getGoodsTotal. Callers need a cast or toString to use the text, and a
     * null field still returns null.
     */
    public Object getIm() {
        return Im;
    }

    public String getRegOperator() {
        return regOperator;
    }

    public String getRcvDate() {
        return RcvDate;
    }

    public Object getProviderRemark() {
        return ProviderRemark;
    }

    public String getOrderID() {
        return OrderID;
    }

    public String getRegDate() {
        return regDate;
    }

    public String getChkDate() {
        return ChkDate;
    }

    public String getProviderName() {
        return ProviderName;
    }

    public String getProviderID() {
        return ProviderID;
    }

    public Object getOrder_infos() {
        return order_infos;
    }

    public String getWareHouseID() {
        return WareHouseID;
    }

    public String getOrderChk() {
        return OrderChk;
    }

    public String getWareHouseName() {
        return WareHouseName;
    }

    public String getPriceDis() {
        return PriceDis;
    }

    public String getOtherFee() {
        return OtherFee;
    }

    public String getCurStatus() {
        return curStatus;
    }

    public String getOrderNO() {
        return OrderNO;
    }

    public String getRemark() {
        return Remark;
    }

    public Object getGoodsTotal() {
        return GoodsTotal;
    }

    public String getCurrencyRate() {
        return CurrencyRate;
    }


    public int getTrade_Status() {
        return Trade_Status;
    }

    public void setTrade_Status(int trade_Status) {
        Trade_Status = trade_Status;
    }

    public String getTheCause() {
        return theCause;
    }

    public void setTheCause(String theCause) {
        this.theCause = theCause;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }


}

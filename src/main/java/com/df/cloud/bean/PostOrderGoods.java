/*
 * Holds one goods line of an order for posting: trade keys, goods and spec identity, barcode, shop
 * and logistics details, an external code and two print settings, all as strings, plus three
 * working values kept on the object itself. pickedCount starts at 1.0, and printed and selected
 * start false, so a new instance already counts one unit as picked. The class only stores values.
 * No setter validates, parses or links fields, so SellCount stays text while pickedCount is a
 * double, and any comparison between them is left to the caller.
 */
package com.df.cloud.bean;

public class PostOrderGoods {
    /**
     * Fields keep capitalized names such as TradeID while the accessors are named getTradeID and
     * setTradeID, so anything that binds by field name sees the capitalized spelling.
     */
    private String TradeID;
    private String TradeNO;
    private String TradeNO2;
    private String GoodsID;
    private String GoodsNO;
    private String GoodsName;
    private String Unit;
    private String SpecID;
    private String SpecName;
    private String SellCount;
    /**
     * Defaults to 1.0 rather than 0.0, so getPickedCount returns 1.0 until setPickedCount is
     * called.
     */
    private double pickedCount = 1.0;
    private boolean printed;
    private boolean selected;
    private String BarCode;
    private String ShopID;
    private String LogisticID;
    private String LogisticName;
    private String ExtCode;

    /**
     * These two print values are strings, unlike the boolean printed field, and are stored exactly
     * as set.
     */
    private String PrintSndBill;
    private String PrintExpress;
    private String PostID;

    public String getTradeID() {
        return TradeID;
    }

    public void setTradeID(String tradeID) {
        TradeID = tradeID;
    }

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String barCode) {
        BarCode = barCode;
    }

    public String getShopID() {
        return ShopID;
    }

    public void setShopID(String shopID) {
        ShopID = shopID;
    }

    public String getLogisticID() {
        return LogisticID;
    }

    public void setLogisticID(String logisticID) {
        LogisticID = logisticID;
    }

    public String getPrintSndBill() {
        return PrintSndBill;
    }

    public void setPrintSndBill(String printSndBill) {
        PrintSndBill = printSndBill;
    }

    public String getPrintExpress() {
        return PrintExpress;
    }

    public void setPrintExpress(String printExpress) {
        PrintExpress = printExpress;
    }

    public String getPostID() {
        return PostID;
    }

    public void setPostID(String postID) {
        PostID = postID;
    }

    public String getTradeNO2() {
        return TradeNO2;
    }

    public void setTradeNO2(String tradeNO2) {
        TradeNO2 = tradeNO2;
    }

    public String getTradeNO() {
        return TradeNO;
    }

    public void setTradeNO(String tradeNO) {
        TradeNO = tradeNO;
    }

    public String getGoodsNO() {
        return GoodsNO;
    }

    public void setGoodsNO(String goodsNO) {
        GoodsNO = goodsNO;
    }

    public String getGoodsID() {
        return GoodsID;
    }

    public void setGoodsID(String goodsID) {
        GoodsID = goodsID;
    }

    public String getSpecID() {
        return SpecID;
    }

    public void setSpecID(String specID) {
        SpecID = specID;
    }

    public String getSellCount() {
        return SellCount;
    }

    public void setSellCount(String sellCount) {
        SellCount = sellCount;
    }

    public double getPickedCount() {
        return pickedCount;
    }

    /**
     * Any double is accepted, including 0, negatives or values above the sell count; no bound is
     * enforced.
     */
    public void setPickedCount(double pickedCount) {
        this.pickedCount = pickedCount;
    }

    public boolean isPrinted() {
        return printed;
    }

    public void setPrinted(boolean printed) {
        this.printed = printed;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * selected is independent of printed; setting one never changes the other.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getGoodsName() {
        return GoodsName;
    }

    public void setGoodsName(String goodsName) {
        GoodsName = goodsName;
    }

    public String getSpecName() {
        return SpecName;
    }

    public void setSpecName(String specName) {
        SpecName = specName;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
    }

    public String getLogisticName() {
        return LogisticName;
    }

    public void setLogisticName(String logisticName) {
        LogisticName = logisticName;
    }

    public String getExtCode() {
        return ExtCode;
    }

    public void setExtCode(String extCode) {
        ExtCode = extCode;
    }

}

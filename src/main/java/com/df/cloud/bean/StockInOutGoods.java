/*
 * Describes one goods line for stock-in and return-stock-in work as a LitePal model, holding
 * product identity, quantities, prices, storage positions, batch and shelf-life data, and serial
 * numbers. Values arrive only through setters and leave through getters. Apart from getSnBeanList,
 * which substitutes an empty list for null, no method transforms or checks anything. Several facts
 * appear in more than one field, such as two name fields, two picture fields, and position names
 * beside position ids, and nothing here keeps those copies in step.
 */
package com.df.cloud.bean;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * 入库、退货入库商品列表
 */
public class StockInOutGoods extends DataSupport {
    /**
     * 条码
     */
    private String barcode;
    /**
     * 品牌名
     */
    private String brand;
    /**
     * 辅助条码
     */
    private String fzbarcode;
    /**
     * 商品编码
     */
    private String goods_code;
    /**
     * 商品id
     */
    private String goods_id;
    /**
     * 商品名称
     */
    private String goods_name;
    /**
     * 商品数量
     */
    private float goodscount;
    /**
     * 商品类型
     */
    private String goodstype;
    /**
     * 是否允许使用辅助条码
     */
    private String isfzbarcode;
    /**
     * 商品图片Url
     */
    private String picname;
    /**
     * 仓位名称
     */
    private String position_name;
    /**
     * 仓位备注
     */
    private String positionremark;
    /**
     * 单位
     */
    private String unit;
    /**
     * 规格
     */
    private String spec_name;
    /**
     * 一级商品单位规格id
     */
    private String spec_id;
    /**
     * 售价一颗价
     */
    private float price1;
    /**
     * 售价二颗价
     */
    private float price2;
    /**
     * 售价三颗价
     */
    private float price3;
    /**
     * 零售价
     */
    private float sellprice;
    /**
     * Vip价
     */
    private float vipprice;
    /**
     * 批发价
     */
    private float wholesaleprice;

    /**
     * Kept apart from goodscount and conversioncount, and no method here combines them, so setNum
     * does not change goodscount or any other quantity.
     */
    private float num;//缓存输入的框数

    /**
     * A float, while batchStock below is a String, so comparing stock with a batch's stock needs
     * the batch value parsed first.
     */
    private float stock;//库存

    /**
     * Stored as the strings "1" or "0" rather than a boolean, so null (never set) is a third
     * possible state.
     */
    private String isfirstgoods;//是否为主货品，1为是，0为否

    private float conversioncount;//框内的个数

    /**
     * A single batch number string, distinct from batchId below; neither is filled from or written
     * into the batch lists.
     */
    private String batchno;

    /**
     * These names are used as they stand; the two int fields read 0 until set, and the date fields
     * are strings with no parsing or validation here.
     */
    private String bSN;
    private String countrate;
    private String expirationdate;
    private String productiondate;
    private int bBatch;
    private int bShelfLife;
    private String ShelfLife;
    private String ShelfLifeType;


    /**
     * Single-batch values that sit beside the batch lists below; setting one does not update the
     * lists or the other.
     */
    private String batchId;//批次信息编号
    private String batchStock;//批次库存


    /**
     * Plain serial numbers, separate from snBeanList, which holds SnAndRemarkBean entries; the two
     * lists are not synchronized.
     */
    private List<String> serialList;

    private List<SnAndRemarkBean> snBeanList;


    /**
     * batchList and batchlist below are two distinct fields whose names differ only in letter
     * case, each with its own getter and setter (getBatchList versus getBatchlist), so the wrong
     * accessor reads a different, possibly null, list.
     */
    private List<BatchinfoBean> batchList;//批次信息
    /**
     * Separate from both batch lists; its getter returns the field directly, so it can return
     * null.
     */
    private List<BatchinfoBean> inBatchList;

    private List<BatchinfoBean> batchlist;//货品批次表

    public float getConversioncount() {
        return conversioncount;
    }

    public void setConversioncount(float conversioncount) {
        this.conversioncount = conversioncount;
    }

    public String getIsfirstgoods() {
        return isfirstgoods;
    }

    public void setIsfirstgoods(String isfirstgoods) {
        this.isfirstgoods = isfirstgoods;
    }

    public float getStock() {
        return stock;
    }

    /**
     * Every price is a float, so decimal amounts such as 0.1 are stored as the nearest binary
     * value, and sums of many prices can drift by small fractions.
     */
    public float getPrice1() {
        return price1;
    }

    public float getNum() {
        return num;
    }

    public float getGoodscount() {
        return goodscount;
    }

    public float getPrice2() {
        return price2;
    }

    public float getPrice3() {
        return price3;
    }

    public float getSellprice() {
        return sellprice;
    }

    public float getVipprice() {
        return vipprice;
    }

    public float getWholesaleprice() {
        return wholesaleprice;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getBrand() {
        return brand;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public String getGoods_code() {
        return goods_code;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getGoodstype() {
        return goodstype;
    }

    public String getIsfzbarcode() {
        return isfzbarcode;
    }

    public String getPicname() {
        return picname;
    }

    public String getPosition_name() {
        return position_name;
    }

    public String getPositionremark() {
        return positionremark;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public String getUnit() {
        return unit;
    }

    public void setNum(float num) {
        this.num = num;
    }

    public void setIsfzbarcode(String isfzbarcode) {
        this.isfzbarcode = isfzbarcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public void setGoods_code(String goods_code) {
        this.goods_code = goods_code;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setGoodscount(float goodscount) {
        this.goodscount = goodscount;
    }

    public void setGoodstype(String goodstype) {
        this.goodstype = goodstype;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public void setPositionremark(String positionremark) {
        this.positionremark = positionremark;
    }

    public void setPrice1(float price1) {
        this.price1 = price1;
    }

    public void setPrice2(float price2) {
        this.price2 = price2;
    }

    public void setPrice3(float price3) {
        this.price3 = price3;
    }

    public void setSellprice(float sellprice) {
        this.sellprice = sellprice;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public void setStock(float stock) {
        this.stock = stock;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public void setVipprice(float vipprice) {
        this.vipprice = vipprice;
    }

    public void setWholesaleprice(float wholesaleprice) {
        this.wholesaleprice = wholesaleprice;
    }


    /**
     * A single String despite the name, so any list structure in it is not parsed here; the same
     * holds for positionlist and the two allot position list fields.
     */
    private String unitList;

    public String getUnitList() {
        return unitList;
    }

    public void setUnitList(String unitList) {
        this.unitList = unitList;
    }

    private String positionlist;

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
    }

    /**
     * The only field given an initial value, so a new instance starts in the "" state instead of
     * null.
     */
    private String outPosition = "";//根据库存判断是否要显示出库库位，""为不显示，"1"为显示，

    public String getOutPosition() {
        return outPosition;
    }

    public void setOutPosition(String outPosition) {
        this.outPosition = outPosition;
    }

    private String recommendpostion;//推荐库位


    public String getRecommendpostion() {
        return recommendpostion;
    }

    public void setRecommendpostion(String recommendpostion) {
        this.recommendpostion = recommendpostion;
    }

    /**
     * Position names for a transfer, paired with the outpostionid and inpostionid fields below;
     * names and ids are set independently.
     */
    private String allotOutPosition;//调拨移出仓位
    private String allotInPosition;//调拨移入仓位

    public String getAllotOutPosition() {
        return allotOutPosition;
    }

    public void setAllotOutPosition(String allotOutPosition) {
        this.allotOutPosition = allotOutPosition;
    }

    public String getAllotInPosition() {
        return allotInPosition;
    }

    public void setAllotInPosition(String allotInPosition) {
        this.allotInPosition = allotInPosition;
    }

    private String outpostionid;
    private String inpostionid;

    public String getOutpostionid() {
        return outpostionid;
    }

    public void setOutpostionid(String outpostionid) {
        this.outpostionid = outpostionid;
    }

    public String getInpostionid() {
        return inpostionid;
    }

    public void setInpostionid(String inpostionid) {
        this.inpostionid = inpostionid;
    }

    /**
     * A second picture field beside picname; the two are independent and neither falls back to the
     * other.
     */
    private String picurl;//调拨商品图片URL地址

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    private String allotInPositionList;
    private String allotOutPositionList;

    public String getAllotInPositionList() {
        return allotInPositionList;
    }

    public void setAllotInPositionList(String allotInPositionList) {
        this.allotInPositionList = allotInPositionList;
    }

    public String getAllotOutPositionList() {
        return allotOutPositionList;
    }

    public void setAllotOutPositionList(String allotOutPositionList) {
        this.allotOutPositionList = allotOutPositionList;
    }

    public String getBatchno() {
        return batchno;
    }

    public void setBatchno(String batchno) {
        this.batchno = batchno;
    }

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    public int getbShelfLife() {
        return bShelfLife;
    }

    public void setbShelfLife(int bShelfLife) {
        this.bShelfLife = bShelfLife;
    }

    public String getShelfLife() {
        return ShelfLife;
    }

    public void setShelfLife(String shelfLife) {
        ShelfLife = shelfLife;
    }

    public String getShelfLifeType() {
        return ShelfLifeType;
    }

    public void setShelfLifeType(String shelfLifeType) {
        ShelfLifeType = shelfLifeType;
    }

    public String getProductiondate() {
        return productiondate;
    }

    public void setProductiondate(String productiondate) {
        this.productiondate = productiondate;
    }

    public String getbSN() {
        return bSN;
    }

    public void setbSN(String bSN) {
        this.bSN = bSN;
    }

    public String getExpirationdate() {
        return expirationdate;
    }

    public void setExpirationdate(String expirationdate) {
        this.expirationdate = expirationdate;
    }

    public List<BatchinfoBean> getBatchList() {
        return batchList;
    }

    public void setBatchList(List<BatchinfoBean> batchList) {
        this.batchList = batchList;
    }

    public List<BatchinfoBean> getInBatchList() {
        return inBatchList;
    }

    public void setInBatchList(List<BatchinfoBean> inBatchList) {
        this.inBatchList = inBatchList;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getBatchStock() {
        return batchStock;
    }

    public void setBatchStock(String batchStock) {
        this.batchStock = batchStock;
    }

    public String getCountrate() {
        return countrate;
    }

    public void setCountrate(String countrate) {
        this.countrate = countrate;
    }

    public List<String> getSerialList() {
        return serialList;
    }

    public void setSerialList(List<String> serialList) {
        this.serialList = serialList;
    }

    /**
     * When the field is null, this returns a new empty ArrayList but does not store it, so items
     * added to that returned list are not kept; a list meant to stay on the object has to be
     * passed to setSnBeanList. A non-null field is returned itself, so changes to it act on the
     * object's own list.
     */
    public List<SnAndRemarkBean> getSnBeanList() {
        if (snBeanList == null) {
            return new ArrayList<>();
        }
        return snBeanList;
    }

    /**
     * Accepts null, which getSnBeanList then presents as an empty list.
     */
    public void setSnBeanList(List<SnAndRemarkBean> snBeanList) {
        this.snBeanList = snBeanList;
    }

    /**
     * Reads the lower-case batchlist field, not batchList.
     */
    public List<BatchinfoBean> getBatchlist() {
        return batchlist;
    }

    public void setBatchlist(List<BatchinfoBean> batchlist) {
        this.batchlist = batchlist;
    }

    /**
     * These sit beside goods_name and goods_code as separate fields; setting one pair leaves the
     * other unchanged.
     */
    private String goodsname;
    private String goodsno;

    public String getGoodsname() {
        return goodsname;
    }

    public void setGoodsname(String goodsname) {
        this.goodsname = goodsname;
    }

    public String getGoodsno() {
        return goodsno;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }
}

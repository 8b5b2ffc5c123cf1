/*
 * Holds one assembly record: the goods' ids, number, name, spec and barcodes, bomid and bomname,
 * the raw material list as text, two counts, and position names and ids. It has only getters and
 * setters, with no validation. Because it extends no persistence base and is not Parcelable, an
 * instance lives only in memory unless other code converts it.
 */
package com.df.cloud.bean;

import java.util.List;

/**
 * Unlike the beans that extend DataSupport, this class cannot be saved through LitePal and cannot
 * be put into a Parcel.
 */
public class AssembleGoods {

    private String bomid;
    /**
     * goodsname, specname, unit and barcode start as "", so reading them before a set gives empty
     * text. The remaining String fields start null.
     */
    private String goodsname = "";
    private String goodsno;
    private String specname = "";
    private String goodsid;
    private String unit = "";
    /**
     * num and materialNum hold quantities as text, while goodsCount and assembleCount below are
     * doubles that default to 0.0. Mixing them needs parsing by the caller.
     */
    private String num;
    private String specid;
    private String barcode = "";
    private String fzbarcode;
    /**
     * rawmateriallist is a single String rather than a List, so any splitting into items is left
     * to the code that reads it.
     */
    private String rawmateriallist;
    private String picname;
    private double goodsCount;
    private double assembleCount;

    private String bomname;
    private String picurl;
    /**
     * positionsname_goods and positionsname_material are two independent text fields. Setting them
     * has no effect on positionName, positionid or positionlist.
     */
    private String positionsname_goods;
    private String positionsname_material;

    private String positionName;
    private String positionid;
    private String materialNum;

    /**
     * positionlist has no lazy default, unlike the list getters in AllotGoods, so it stays null
     * until setPositionlist is called.
     */
    private List<PositionInfo> positionlist;




    public String getBomid() {
        return bomid;
    }

    public void setBomid(String bomid) {
        this.bomid = bomid;
    }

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

    public String getSpecname() {
        return specname;
    }

    public void setSpecname(String specname) {
        this.specname = specname;
    }

    public String getGoodsid() {
        return goodsid;
    }

    public void setGoodsid(String goodsid) {
        this.goodsid = goodsid;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getSpecid() {
        return specid;
    }

    public void setSpecid(String specid) {
        this.specid = specid;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public String getRawmateriallist() {
        return rawmateriallist;
    }

    public void setRawmateriallist(String rawmateriallist) {
        this.rawmateriallist = rawmateriallist;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public double getGoodsCount() {
        return goodsCount;
    }

    public void setGoodsCount(double goodsCount) {
        this.goodsCount = goodsCount;
    }

    public double getAssembleCount() {
        return assembleCount;
    }

    public void setAssembleCount(double assembleCount) {
        this.assembleCount = assembleCount;
    }

    public String getBomname() {
        return bomname;
    }

    public void setBomname(String bomname) {
        this.bomname = bomname;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPositionsname_goods() {
        return positionsname_goods;
    }

    public void setPositionsname_goods(String positionsname_goods) {
        this.positionsname_goods = positionsname_goods;
    }

    public String getPositionsname_material() {
        return positionsname_material;
    }

    public void setPositionsname_material(String positionsname_material) {
        this.positionsname_material = positionsname_material;
    }

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getPositionid() {
        return positionid;
    }

    public void setPositionid(String positionid) {
        this.positionid = positionid;
    }

    public String getMaterialNum() {
        return materialNum;
    }

    public void setMaterialNum(String materialNum) {
        this.materialNum = materialNum;
    }

    /**
     * Returns the stored reference as is, possibly null, so callers must check for null before
     * iterating.
     */
    public List<PositionInfo> getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(List<PositionInfo> positionlist) {
        this.positionlist = positionlist;
    }
}

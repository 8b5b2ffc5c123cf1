/*
 * Carries one goods-and-spec line with its names, barcodes, ids, positions, stock, selection flag,
 * move and check quantities and status. As a Parcelable it can be flattened into an Android Parcel
 * and rebuilt. The Parcel constructor and writeToParcel read and write the same fields in
 * declaration order. curstatus, barcodetype and jhPosition are left out of both, so a rebuilt copy
 * has 0, 0 and null for them. Unlike GoodsWarehouse it has no persistence base class.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class HwGoods implements Parcelable {
    private String goodsname;
    private String goodsno;
    private String spec_name;
    /**
     * goods_count and stock are kept as strings and parcelled with writeString, while moveNum and
     * chkcount are doubles, so code comparing them has to convert the strings first.
     */
    private String goods_count;
    private String barcode;
    private String fzbarcode;
    private String goods_id;
    private String spec_id;
    /**
     * selectFlag and inputType start at 0 and are parcelled as ints, so their values survive a
     * round trip, unlike curstatus.
     */
    private int selectFlag = 0;
    /**
     * Defaults to 0 and is written with writeDouble, so a fraction such as 1.5 survives
     * parcelling.
     */
    private double moveNum = 0;
    private String picname;
    private String positionlist;
    private String positions_name;
    private String positionsid;
    private String stock;
    private String wareatype;
    private int inputType = 0;
    private double chkcount;
    private String picurl;
    //1：表示已下架 2：表示已上架
    private int curstatus;
    //0：基本条码 1：副条码
    private int barcodetype;
    //京东批发移位的库位
    private String jhPosition;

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

    public String getSpec_name() {
        return spec_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getGoods_count() {
        return goods_count;
    }

    public void setGoods_count(String goods_count) {
        this.goods_count = goods_count;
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

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public int getSelectFlag() {
        return selectFlag;
    }

    public void setSelectFlag(int selectFlag) {
        this.selectFlag = selectFlag;
    }

    public double getMoveNum() {
        return moveNum;
    }

    public void setMoveNum(double moveNum) {
        this.moveNum = moveNum;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
    }

    public String getPositions_name() {
        return positions_name;
    }

    public void setPositions_name(String positions_name) {
        this.positions_name = positions_name;
    }

    public String getPositionsid() {
        return positionsid;
    }

    public void setPositionsid(String positionsid) {
        this.positionsid = positionsid;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getWareatype() {
        return wareatype;
    }

    public void setWareatype(String wareatype) {
        this.wareatype = wareatype;
    }

    public int getInputType() {
        return inputType;
    }

    public void setInputType(int inputType) {
        this.inputType = inputType;
    }

    public double getChkcount() {
        return chkcount;
    }

    public void setChkcount(double chkcount) {
        this.chkcount = chkcount;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public int getCurstatus() {
        return curstatus;
    }

    public void setCurstatus(int curstatus) {
        this.curstatus = curstatus;
    }

    public int getBarcodetype() {
        return barcodetype;
    }

    public void setBarcodetype(int barcodetype) {
        this.barcodetype = barcodetype;
    }

    public String getJhPosition() {
        return jhPosition;
    }

    public void setJhPosition(String jhPosition) {
        this.jhPosition = jhPosition;
    }

    /**
     * Needed because declaring the Parcel constructor removes the implicit no-argument
     * constructor. Fields then hold their initializers, with selectFlag, moveNum and inputType at
     * 0.
     */
    public HwGoods() {
    }

    /**
     * Reads fields strictly in the order writeToParcel writes them, which here follows the
     * declaration order up to picurl. A read added, dropped or reordered without the matching
     * write shifts every later value.
     */
    protected HwGoods(Parcel in) {
        goodsname = in.readString();
        goodsno = in.readString();
        spec_name = in.readString();
        goods_count = in.readString();
        barcode = in.readString();
        fzbarcode = in.readString();
        goods_id = in.readString();
        spec_id = in.readString();
        selectFlag = in.readInt();
        moveNum = in.readDouble();
        picname = in.readString();
        positionlist = in.readString();
        positions_name = in.readString();
        positionsid = in.readString();
        stock = in.readString();
        wareatype = in.readString();
        inputType = in.readInt();
        chkcount = in.readDouble();
        // A new parcelled field can be appended after picurl on both sides without moving any
        // existing position.
        picurl = in.readString();
    }

    /**
     * Android finds this static field by name to unmarshal HwGoods objects; createFromParcel hands
     * the Parcel to the protected constructor.
     */
    public static final Creator<HwGoods> CREATOR = new Creator<HwGoods>() {
        @Override
        public HwGoods createFromParcel(Parcel in) {
            return new HwGoods(in);
        }

        @Override
        public HwGoods[] newArray(int size) {
            return new HwGoods[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 means the flattened data contains no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes each field with the same type the constructor reads: ints for selectFlag and
        // inputType, doubles for moveNum and chkcount, and strings for the rest. flags is ignored
        // because nothing is written by reference.
        dest.writeString(goodsname);
        dest.writeString(goodsno);
        dest.writeString(spec_name);
        dest.writeString(goods_count);
        dest.writeString(barcode);
        dest.writeString(fzbarcode);
        dest.writeString(goods_id);
        dest.writeString(spec_id);
        dest.writeInt(selectFlag);
        dest.writeDouble(moveNum);
        dest.writeString(picname);
        dest.writeString(positionlist);
        dest.writeString(positions_name);
        dest.writeString(positionsid);
        dest.writeString(stock);
        dest.writeString(wareatype);
        dest.writeInt(inputType);
        dest.writeDouble(chkcount);
        dest.writeString(picurl);
    }
}

/*
 * Holds one goods-and-spec record that LitePal can store as a table row, since the class extends
 * DataSupport. Android can also pass it between components as a Parcel. Two int identifiers and
 * six strings go out through writeToParcel and come back through the Parcel constructor, which
 * must read them in the same order.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

public class OrderInfos extends DataSupport implements Parcelable {
    private int GoodsID;
    private int SpecID;
    private String GoodsNo;
    private String GoodsName;
    private String SpecName;
    private String BarCode;
    private String FzBarCode;
    private String Unit;

    /**
     * The empty constructor leaves both ids at 0 and every string null, and the setters fill in
     * the record afterwards.
     */
    public OrderInfos() {
    }

    /**
     * Reads the two ints first and then the six strings, matching writeToParcel step for step. A
     * field added to one side but not the other shifts every later read.
     */
    protected OrderInfos(Parcel in) {
        GoodsID = in.readInt();
        SpecID = in.readInt();
        GoodsNo = in.readString();
        GoodsName = in.readString();
        SpecName = in.readString();
        BarCode = in.readString();
        FzBarCode = in.readString();
        Unit = in.readString();
    }

    /**
     * Android's Parcelable machinery looks up this static CREATOR to rebuild objects. newArray
     * only allocates, so its slots start as null.
     */
    public static final Creator<OrderInfos> CREATOR = new Creator<OrderInfos>() {
        @Override
        public OrderInfos createFromParcel(Parcel in) {
            return new OrderInfos(in);
        }

        @Override
        public OrderInfos[] newArray(int size) {
            return new OrderInfos[size];
        }
    };

    public int getGoodsID() {
        return GoodsID;
    }

    public void setGoodsID(int goodsID) {
        GoodsID = goodsID;
    }

    public int getSpecID() {
        return SpecID;
    }

    public void setSpecID(int specID) {
        SpecID = specID;
    }

    public String getGoodsNo() {
        return GoodsNo;
    }

    public void setGoodsNo(String goodsNo) {
        GoodsNo = goodsNo;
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

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String barCode) {
        BarCode = barCode;
    }

    public String getFzBarCode() {
        return FzBarCode;
    }

    public void setFzBarCode(String fzBarCode) {
        FzBarCode = fzBarCode;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
    }

    @Override
    public int describeContents() {
        // Returns 0 because nothing written to the Parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are allowed, because Parcel writes a null marker that readString turns back
        // into null.
        dest.writeInt(GoodsID);
        dest.writeInt(SpecID);
        dest.writeString(GoodsNo);
        dest.writeString(GoodsName);
        dest.writeString(SpecName);
        dest.writeString(BarCode);
        dest.writeString(FzBarCode);
        dest.writeString(Unit);
    }
}

/*
 * Carries one serial-numbered goods line between Android components as a Parcelable. It holds the
 * item's identity fields, its scan progress and the serial numbers collected for it. Callers build
 * it through one of the partial constructors or through setters. The Parcel constructor and
 * writeToParcel must then visit every field in the same order, with the remark list appended last
 * as a typed list of SnAndRemarkBean. Fields that no constructor touches stay null, and
 * serialScanCount stays 0 until it is set.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/*
* 序列号商品
* */
public class SerialNumberGoods implements Parcelable {
    private String  OrderID;
    private String BarCode;
    private String SpecID;
    private String FzBarCode;
    private String GoodsNo;
    private String Unit;
    private String GoodsName;
    private String SpecName;
    private String GoodsID;
    private String picname;//图片名称
    private String GoodsCount;
    private String picurl;
    private String bSN;
    private String serialArray;//已经扫完的所有商品序列号，以逗号分隔
    private String PositionsName;//库位名
    private String mark;//已经打完包的序列号
    /**
     * Kept as an int, unlike the string counts, so it travels with writeInt. No constructor sets
     * it, so it stays 0 until setSerialScanCount is called.
     */
    private int serialScanCount;

    /**
     * Held by reference: the constructor and setter store the caller's list and the getter returns
     * that same list, so edits on either side show up here. A null list comes back as null after a
     * Parcel round trip.
     */
    private List<SnAndRemarkBean> snBeanList;//添加备注的序列号

    /**
     * Fills the display and identity fields. OrderID, GoodsCount, serialArray, mark, PositionsName
     * and snBeanList stay null.
     */
    public SerialNumberGoods(String barCode, String specID, String fzBarCode, String goodsNo, String unit, String goodsName, String specName, String goodsID, String picname, String picurl, String bSN) {
        BarCode = barCode;
        SpecID = specID;
        FzBarCode = fzBarCode;
        GoodsNo = goodsNo;
        Unit = unit;
        GoodsName = goodsName;
        SpecName = specName;
        GoodsID = goodsID;
        this.picname = picname;
        this.picurl = picurl;
        this.bSN = bSN;
    }

    /**
     * Takes scanned serials as one joined string. The next constructor differs only in the type of
     * its fourth parameter, so passing a bare null there is ambiguous and will not compile without
     * a cast.
     */
    public SerialNumberGoods(String barCode, String specID, String goodsID, String serialArray) {
        BarCode = barCode;
        SpecID = specID;
        GoodsID = goodsID;
        this.serialArray = serialArray;
    }

    /**
     * Takes serials with remarks as a list instead of the joined string. serialArray stays null,
     * and the list is stored without copying.
     */
    public SerialNumberGoods(String barCode, String specID, String goodsID, List<SnAndRemarkBean> snBeanList) {
        BarCode = barCode;
        SpecID = specID;
        GoodsID = goodsID;
        this.snBeanList = snBeanList;
    }

    /**
     * Leaves every reference field null and serialScanCount at 0, for callers that fill the object
     * through setters.
     */
    public SerialNumberGoods() {

    }

    /**
     * Rebuilds the object from a Parcel written by writeToParcel. Parcel values carry no names, so
     * each read must match the write at the same position. For example, the int serialScanCount
     * sits between serialArray and mark, and swapping any two reads would shift every later field.
     */
    protected SerialNumberGoods(Parcel in) {
        OrderID = in.readString();
        BarCode = in.readString();
        SpecID = in.readString();
        FzBarCode = in.readString();
        GoodsNo = in.readString();
        Unit = in.readString();
        GoodsName = in.readString();
        SpecName = in.readString();
        GoodsID = in.readString();
        picname = in.readString();
        GoodsCount = in.readString();
        picurl = in.readString();
        bSN = in.readString();
        serialArray = in.readString();
        serialScanCount = in.readInt();
        mark = in.readString();
        PositionsName = in.readString();

        // Read last because writeTypedList writes it last. A null list, written as length -1, is
        // rebuilt as null rather than as an empty list.
        snBeanList = in.createTypedArrayList(SnAndRemarkBean.CREATOR);
    }

    /**
     * Must stay public, static, final and named CREATOR for Android to unparcel this type.
     */
    public static final Creator<SerialNumberGoods> CREATOR = new Creator<SerialNumberGoods>() {
        @Override
        public SerialNumberGoods createFromParcel(Parcel in) {
            return new SerialNumberGoods(in);
        }

        @Override
        public SerialNumberGoods[] newArray(int size) {
            return new SerialNumberGoods[size];
        }
    };

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getOrderID() {
        return OrderID;
    }

    public void setOrderID(String orderID) {
        OrderID = orderID;
    }

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String barCode) {
        BarCode = barCode;
    }

    public String getSpecID() {
        return SpecID;
    }

    public void setSpecID(String specID) {
        SpecID = specID;
    }

    public String getFzBarCode() {
        return FzBarCode;
    }

    public void setFzBarCode(String fzBarCode) {
        FzBarCode = fzBarCode;
    }

    public String getGoodsNo() {
        return GoodsNo;
    }

    public void setGoodsNo(String goodsNo) {
        GoodsNo = goodsNo;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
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

    public String getGoodsID() {
        return GoodsID;
    }

    public void setGoodsID(String goodsID) {
        GoodsID = goodsID;
    }

    public String getGoodsCount() {
        return GoodsCount;
    }

    public void setGoodsCount(String goodsCount) {
        GoodsCount = goodsCount;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getbSN() {
        return bSN;
    }

    public void setbSN(String bSN) {
        this.bSN = bSN;
    }

    public String getSerialArray() {
        return serialArray;
    }

    public void setSerialArray(String serialArray) {
        this.serialArray = serialArray;
    }

    public int getSerialScanCount() {
        return serialScanCount;
    }

    public void setSerialScanCount(int serialScanCount) {
        this.serialScanCount = serialScanCount;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getPositionsName() {
        return PositionsName;
    }

    public void setPositionsName(String positionsName) {
        PositionsName = positionsName;
    }

    public List<SnAndRemarkBean> getSnBeanList() {
        return snBeanList;
    }

    public void setSnBeanList(List<SnAndRemarkBean> snBeanList) {
        this.snBeanList = snBeanList;
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors are flattened into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // This write order defines the Parcel layout, so keep it in step with the Parcel
        // constructor when adding or moving a field.
        parcel.writeString(OrderID);
        parcel.writeString(BarCode);
        parcel.writeString(SpecID);
        parcel.writeString(FzBarCode);
        parcel.writeString(GoodsNo);
        parcel.writeString(Unit);
        parcel.writeString(GoodsName);
        parcel.writeString(SpecName);
        parcel.writeString(GoodsID);
        parcel.writeString(picname);
        parcel.writeString(GoodsCount);
        parcel.writeString(picurl);
        parcel.writeString(bSN);
        parcel.writeString(serialArray);
        parcel.writeInt(serialScanCount);
        parcel.writeString(mark);
        parcel.writeString(PositionsName);


        parcel.writeTypedList(snBeanList);
    }
}

/*
 * Holds one inspected goods line as a LitePal-persisted record that can also be passed between
 * Android components as a Parcelable. Most values are kept as strings; goodsCHKCount is a double,
 * and bBatch and bShelfLife are ints. Two batch lists are created empty on first read.
 * writeToParcel and the Parcel constructor must handle the same values in the same order.
 * shelfLife, shelfLifeType, bShelfLife and allBatchlist are not among the values carried through a
 * parcel.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Extending DataSupport lets LitePal save and query instances. Implementing Parcelable lets them
 * be put into Intents or Bundles and rebuilt through CREATOR.
 */
public class InspectionGoods extends DataSupport implements Parcelable {


    private String OrderID;
    private String PositionName;
    private String Amount;
    private String BarCode;
    private String SpecID;
    private String FzBarCode;
    private String GoodsNo;
    private String TempPosition;
    private String Code;
    private String Unit;
    private String GoodsName;
    private String SpecName;
    private String BalanceNum;
    private String GoodsID;
    private String Price;
    private String Remark;
    private String picname;
    /**
     * goodsCHKCount is a primitive that starts at 0.0. Unlike Amount or GoodsCount, which are
     * strings, it crosses the parcel through writeDouble and readDouble.
     */
    private double goodsCHKCount;
    private String inventory_id;
    /**
     * "0" is set only by the field initializer. The Parcel constructor overwrites it with whatever
     * string was written, so a sender that called setPurCount(null) yields a rebuilt copy with
     * null here.
     */
    private String PurCount = "0"; // 采购数量,默认最小是0
    private String GoodsCount;
    private String RecommendPostion;
    private String positionlist;
    private String picurl;
    private String bSN;
    private String serialString;
    private String sn;
    /**
     * bBatch and bShelfLife are ints that read 0 until set.
     */
    private int bBatch;
    private String shelfLife;   // 保质期
    private String shelfLifeType;   // 保质期类型
    private int bShelfLife;
    /**
     * batchlist and allBatchlist may be null in the field itself. Read them through their getters,
     * which never return null.
     */
    private List<BatchinfoBean> batchlist;
    private List<BatchinfoBean> allBatchlist;
    public double getGoodsCHKCount() {
        return goodsCHKCount;
    }

    public void setGoodsCHKCount(double goodsCHKCount) {
        this.goodsCHKCount = goodsCHKCount;
    }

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

    public String getPositionName() {
        return PositionName;
    }

    public void setPositionName(String positionName) {
        PositionName = positionName;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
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

    public String getTempPosition() {
        return TempPosition;
    }

    public void setTempPosition(String tempPosition) {
        TempPosition = tempPosition;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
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

    public String getBalanceNum() {
        return BalanceNum;
    }

    public void setBalanceNum(String balanceNum) {
        BalanceNum = balanceNum;
    }

    public String getGoodsID() {
        return GoodsID;
    }

    public void setGoodsID(String goodsID) {
        GoodsID = goodsID;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getRemark() {
        return Remark;
    }

    public void setRemark(String remark) {
        Remark = remark;
    }

    public void setPurCount(String purCount) {
        PurCount = purCount;
    }

    public String getInventory_id() {
        return inventory_id;
    }

    public void setInventory_id(String inventory_id) {
        this.inventory_id = inventory_id;
    }

    public String getPurCount() {
        return PurCount;
    }

    public String getGoodsCount() {
        return GoodsCount;
    }

    public void setGoodsCount(String goodsCount) {
        GoodsCount = goodsCount;
    }

    public String getRecommendPostion() {
        return RecommendPostion;
    }

    public void setRecommendPostion(String recommendPostion) {
        RecommendPostion = recommendPostion;
    }

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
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

    public String getSerialString() {
        return serialString;
    }

    public void setSerialString(String serialString) {
        this.serialString = serialString;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    /**
     * Creates and stores an ArrayList the first time, so later calls return that same list. Items
     * added through the returned list stay on this object.
     */
    public List<BatchinfoBean> getBatchlist() {
        if (batchlist==null){
            batchlist=new ArrayList<>();
        }
        return batchlist;
    }

    /**
     * Stores the caller's list reference as given. Passing null makes the next getBatchlist call
     * create a fresh empty list.
     */
    public void setBatchlist(List<BatchinfoBean> batchlist) {

        this.batchlist = batchlist;
    }

    public String getShelfLife() {
        return shelfLife;
    }

    public void setShelfLife(String shelfLife) {
        this.shelfLife = shelfLife;
    }

    public String getShelfLifeType() {
        return shelfLifeType;
    }

    public void setShelfLifeType(String shelfLifeType) {
        this.shelfLifeType = shelfLifeType;
    }

    public int getbShelfLife() {
        return bShelfLife;
    }

    public void setbShelfLife(int bShelfLife) {
        this.bShelfLife = bShelfLife;
    }

    /**
     * Same lazy creation as getBatchlist. A copy rebuilt from a parcel always starts with an empty
     * list here, since this list is not written.
     */
    public List<BatchinfoBean> getAllBatchlist() {
        if (allBatchlist==null){
            allBatchlist=new ArrayList<>();
        }
        return allBatchlist;
    }

    public void setAllBatchlist(List<BatchinfoBean> allBatchlist) {
        this.allBatchlist = allBatchlist;
    }

    /**
     * Must be declared explicitly because the Parcel constructor below would otherwise be the only
     * one. A new instance has PurCount "0", numbers at 0 and lists null until first read.
     */
    public InspectionGoods() {
    }


    /**
     * 0 means the parcel holds no file descriptors, only strings, a double, an int and a typed
     * list.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes values in a fixed order that the Parcel constructor reads back one for one. Adding,
     * removing or reordering an entry here without the same change there shifts every later read
     * onto the wrong value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.OrderID);
        dest.writeString(this.PositionName);
        dest.writeString(this.Amount);
        dest.writeString(this.BarCode);
        dest.writeString(this.SpecID);
        dest.writeString(this.FzBarCode);
        dest.writeString(this.GoodsNo);
        dest.writeString(this.TempPosition);
        dest.writeString(this.Code);
        dest.writeString(this.Unit);
        dest.writeString(this.GoodsName);
        dest.writeString(this.SpecName);
        dest.writeString(this.BalanceNum);
        dest.writeString(this.GoodsID);
        dest.writeString(this.Price);
        dest.writeString(this.Remark);
        dest.writeString(this.picname);
        // The only double in the sequence. It must be matched by readDouble at the same position,
        // or the following strings are misread.
        dest.writeDouble(this.goodsCHKCount);
        dest.writeString(this.inventory_id);
        dest.writeString(this.PurCount);
        dest.writeString(this.GoodsCount);
        dest.writeString(this.RecommendPostion);
        dest.writeString(this.positionlist);
        dest.writeString(this.picurl);
        dest.writeString(this.bSN);
        dest.writeString(this.serialString);
        dest.writeString(this.sn);
        dest.writeInt(this.bBatch);
        // Writes the field directly rather than through getBatchlist, so null is written as a null
        // marker. On reading, createTypedArrayList returns null and getBatchlist then supplies an
        // empty list. Each element is written by BatchinfoBean's own Parcelable code.
        dest.writeTypedList(this.batchlist);
    }

    /**
     * Reads in exactly the order writeToParcel wrote. Fields not written there keep their initial
     * values: null, 0, or "0" before PurCount is overwritten.
     */
    protected InspectionGoods(Parcel in) {
        this.OrderID = in.readString();
        this.PositionName = in.readString();
        this.Amount = in.readString();
        this.BarCode = in.readString();
        this.SpecID = in.readString();
        this.FzBarCode = in.readString();
        this.GoodsNo = in.readString();
        this.TempPosition = in.readString();
        this.Code = in.readString();
        this.Unit = in.readString();
        this.GoodsName = in.readString();
        this.SpecName = in.readString();
        this.BalanceNum = in.readString();
        this.GoodsID = in.readString();
        this.Price = in.readString();
        this.Remark = in.readString();
        this.picname = in.readString();
        this.goodsCHKCount = in.readDouble();
        this.inventory_id = in.readString();
        this.PurCount = in.readString();
        this.GoodsCount = in.readString();
        this.RecommendPostion = in.readString();
        this.positionlist = in.readString();
        this.picurl = in.readString();
        this.bSN = in.readString();
        this.serialString = in.readString();
        this.sn = in.readString();
        this.bBatch = in.readInt();
        // BatchinfoBean.CREATOR rebuilds each element, so BatchinfoBean's write and read order
        // must agree for this list to come back intact.
        this.batchlist = in.createTypedArrayList(BatchinfoBean.CREATOR);
    }

    /**
     * Android looks up this public static CREATOR to rebuild objects, for example on
     * getParcelableExtra. createFromParcel delegates to the protected constructor, and newArray
     * returns an array whose slots are all null.
     */
    public static final Creator<InspectionGoods> CREATOR = new Creator<InspectionGoods>() {
        @Override
        public InspectionGoods createFromParcel(Parcel source) {
            return new InspectionGoods(source);
        }

        @Override
        public InspectionGoods[] newArray(int size) {
            return new InspectionGoods[size];
        }
    };
}

/*
 * Carries one goods record (identifiers, barcodes, counts, position names, batch and shelf-life
 * data) that LitePal can store through DataSupport and that Android can pass between components as
 * a Parcelable. Nearly every member is a plain getter or setter. The two batch-list getters create
 * an empty ArrayList on first read. The Parcel constructor and writeToParcel must read and write
 * the same fields in the same order, and CREATOR joins them when a Parcel is unpacked. Only that
 * shared sequence of fields survives a parcel round trip.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Extending DataSupport lets LitePal save and query instances by their fields. Implementing
 * Parcelable is what requires the CREATOR field and writeToParcel below.
 */
public class AllotGoods extends DataSupport implements Parcelable {

    /**
     * bBatch, batchno, batchStock and batchId are not in the parcel sequence, so a copy rebuilt
     * from a Parcel holds 0 or null for them whatever the sender had.
     */
    private int bBatch;
    private String batchno;
    private String batchStock;
    private String batchId;

    /**
     * Strings initialised to "" start non-null on new instances. The Parcel constructor overwrites
     * them with whatever was written, which is null if the sender held null.
     */
    private String SpecName = "";
    private String PositionName = "";
    /**
     * PostionName is a separate field from PositionName. Both are parcelled, at different places
     * in the sequence, and neither setter touches the other.
     */
    private String PostionName = "";
    private String TempPostion = "";
    private String Unit = "";
    /**
     * releaseFlag starts as the text "0", so a read before any set returns that string rather than
     * null.
     */
    private String releaseFlag = "0";
    private String outPosition = "";  //可看成是源货位
    private String GoodsID;
    private String SpecID;
    private String GoodsNo;
    private String GoodsName;
    /**
     * OutCount, InCount and GoodsCount keep counts as text, unlike the double counts below, so any
     * arithmetic on them needs the caller to parse them first.
     */
    private String OutCount;
    private String BarCode;
    private String FzBarCode;
    private String InCount;
    private String GoodsCount;
    private String PositionRemark;

    /**
     * These double counts default to 0.0 and are written with writeDouble, so their values come
     * back unchanged after a parcel round trip.
     */
    private double goods_downcount;
    private double preStockOutCount;
    private double preStockinCount;
    private double canStockIn;
    private double canStockOut;
    private double PurCount;
    private String RecID;
    private double replenishmentCount;
    private String positionlist;
    private String RecommendPostion;
    /**
     * batchList and dbBatchList are two independent lists of BatchinfoBean, and neither is written
     * to a Parcel.
     */
    private List<BatchinfoBean> batchList;
    private String picurl;
    private String picname;
    private String reorder_id;
    private String lastTradeIds;

    /**
     * pos, isUpOver and pauseCarryGoods default to 0. All three are parcelled: pos in the middle
     * of the sequence, the other two as its final two ints.
     */
    private int pos;
    private int isUpOver;
    private int pauseCarryGoods;

    private int bShelfLife;  //0-否;1-是;
    private String ShelfLife;  //保质期
    private String ShelfLifeType; //保质期类型;天/月/年

    /**
     * serialString and the three shelf-life fields above are also outside the parcel sequence, so
     * after unparcelling they are back at 0 or null.
     */
    private String serialString;
    private List<BatchinfoBean> dbBatchList;

    /**
     * Every field keeps its declared initial value until a setter or a LitePal load fills it, so
     * SpecName and the other "" fields are non-null and the numbers are 0.
     */
    public AllotGoods() {
    }

    public double getCanStockIn() {
        return canStockIn;
    }

    public double getCanStockOut() {
        return canStockOut;
    }

    public void setCanStockIn(double canStockIn) {
        this.canStockIn = canStockIn;
    }

    public void setCanStockOut(double canStockOut) {
        this.canStockOut = canStockOut;
    }

    public double getPreStockinCount() {
        return preStockinCount;
    }

    public double getPreStockOutCount() {
        return preStockOutCount;
    }

    public void setPreStockinCount(double preStockinCount) {
        this.preStockinCount = preStockinCount;
    }

    public void setPreStockOutCount(double preStockOutCount) {
        this.preStockOutCount = preStockOutCount;
    }

    public String getGoodsID() {
        return GoodsID;
    }

    public void setGoodsID(String GoodsID) {
        this.GoodsID = GoodsID;
    }

    public String getSpecID() {
        return SpecID;
    }

    public void setSpecID(String SpecID) {
        this.SpecID = SpecID;
    }

    public String getGoodsNo() {
        return GoodsNo;
    }

    public void setGoodsNo(String GoodsNo) {
        this.GoodsNo = GoodsNo;
    }

    public String getGoodsName() {
        return GoodsName;
    }

    public void setGoodsName(String GoodsName) {
        this.GoodsName = GoodsName;
    }

    public String getSpecName() {
        return SpecName;
    }

    public void setSpecName(String SpecName) {
        this.SpecName = SpecName;
    }

    public String getOutCount() {
        return OutCount;
    }

    public void setOutCount(String OutCount) {
        this.OutCount = OutCount;
    }

    public String getBarCode() {
        return BarCode;
    }

    public void setBarCode(String BarCode) {
        this.BarCode = BarCode;
    }

    public String getFzBarCode() {
        return FzBarCode;
    }

    public void setFzBarCode(String FzBarCode) {
        this.FzBarCode = FzBarCode;
    }

    public String getInCount() {
        return InCount;
    }

    public void setInCount(String InCount) {
        this.InCount = InCount;
    }

    public String getGoodsCount() {
        return GoodsCount;
    }

    public void setGoodsCount(String GoodsCount) {
        this.GoodsCount = GoodsCount;
    }

    public String getPositionName() {
        return PositionName;
    }

    public void setPositionName(String PositionName) {
        this.PositionName = PositionName;
    }

    public String getPositionRemark() {
        return PositionRemark;
    }

    public void setPositionRemark(String PositionRemark) {
        this.PositionRemark = PositionRemark;
    }

    public double getGoods_downcount() {
        return goods_downcount;
    }

    public void setGoods_downcount(double goods_downcount) {
        this.goods_downcount = goods_downcount;
    }

    public String getPostionName() {
        return PostionName;
    }

    public void setPostionName(String postionName) {
        PostionName = postionName;
    }

    public String getTempPostion() {
        return TempPostion;
    }

    public void setTempPostion(String tempPostion) {
        TempPostion = tempPostion;
    }

    public String getUnit() {
        return Unit;
    }

    public void setUnit(String unit) {
        Unit = unit;
    }

    public double getPurCount() {
        return PurCount;
    }

    public void setPurCount(double purCount) {
        PurCount = purCount;
    }

    public String getRecID() {
        return RecID;
    }

    public void setRecID(String recID) {
        RecID = recID;
    }

    public double getReplenishmentCount() {
        return replenishmentCount;
    }

    public void setReplenishmentCount(double replenishmentCount) {
        this.replenishmentCount = replenishmentCount;
    }

    public String getReleaseFlag() {
        return releaseFlag;
    }

    public void setReleaseFlag(String releaseFlag) {
        this.releaseFlag = releaseFlag;
    }

    public String getOutPosition() {
        return outPosition;
    }

    public void setOutPosition(String outPosition) {
        this.outPosition = outPosition;
    }

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
    }

    public String getRecommendPostion() {
        return RecommendPostion;
    }

    public void setRecommendPostion(String recommendPostion) {
        RecommendPostion = recommendPostion;
    }

    public int getPos() {
        return pos;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getSerialString() {
        return serialString;
    }

    public void setSerialString(String serialString) {
        this.serialString = serialString;
    }

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    public String getBatchno() {
        return batchno;
    }

    public void setBatchno(String batchno) {
        this.batchno = batchno;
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

    /**
     * Creates an empty ArrayList on the first call and stores it, so callers can add to the
     * returned list directly and never get null. After setBatchList(null), the next call creates a
     * fresh list again.
     */
    public List<BatchinfoBean> getBatchList() {
        if (batchList == null) {
            batchList = new ArrayList<>();
        }
        return batchList;
    }

    public void setBatchList(List<BatchinfoBean> batchList) {
        this.batchList = batchList;
    }

    public String getReorder_id() {
        return reorder_id;
    }

    public void setReorder_id(String reorder_id) {
        this.reorder_id = reorder_id;
    }

    public String getLastTradeIds() {
        return lastTradeIds;
    }

    public void setLastTradeIds(String lastTradeIds) {
        this.lastTradeIds = lastTradeIds;
    }

    public int getIsUpOver() {
        return isUpOver;
    }

    public void setIsUpOver(int isUpOver) {
        this.isUpOver = isUpOver;
    }


    public int getPauseCarryGoods() {
        return pauseCarryGoods;
    }

    public void setPauseCarryGoods(int pauseCarryGoods) {
        this.pauseCarryGoods = pauseCarryGoods;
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

    /**
     * Uses the same lazy creation as getBatchList but on the separate dbBatchList field, so adding
     * to one list never changes the other.
     */
    public List<BatchinfoBean> getDbBatchList() {
        if (dbBatchList == null) {
            dbBatchList = new ArrayList<>();
        }
        return dbBatchList;
    }

    public void setDbBatchList(List<BatchinfoBean> dbBatchList) {
        this.dbBatchList = dbBatchList;
    }


    /**
     * Reads in exactly the order writeToParcel wrote: twelve strings, five doubles, three strings,
     * a double, a string, a double, four strings, an int, four strings, then two ints. Adding or
     * moving a read without the matching write shifts every later value into the wrong field.
     */
    protected AllotGoods(Parcel in) {
        GoodsID = in.readString();
        SpecID = in.readString();
        GoodsNo = in.readString();
        GoodsName = in.readString();
        SpecName = in.readString();
        OutCount = in.readString();
        BarCode = in.readString();
        FzBarCode = in.readString();
        InCount = in.readString();
        GoodsCount = in.readString();
        PositionName = in.readString();
        PositionRemark = in.readString();
        goods_downcount = in.readDouble();
        preStockOutCount = in.readDouble();
        preStockinCount = in.readDouble();
        canStockIn = in.readDouble();
        canStockOut = in.readDouble();
        PostionName = in.readString();
        TempPostion = in.readString();
        Unit = in.readString();
        PurCount = in.readDouble();
        RecID = in.readString();
        replenishmentCount = in.readDouble();
        releaseFlag = in.readString();
        outPosition = in.readString();
        positionlist = in.readString();
        RecommendPostion = in.readString();
        pos = in.readInt();
        picurl = in.readString();
        picname = in.readString();
        reorder_id = in.readString();
        lastTradeIds = in.readString();

        isUpOver = in.readInt();
        pauseCarryGoods = in.readInt();
    }


    /**
     * 0 declares that the parcelled contents hold no file descriptors; only strings, doubles and
     * ints are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * flags is not used. The write order here is the contract the Parcel constructor reads
     * against, so the two must always change together.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(GoodsID);
        out.writeString(SpecID);
        out.writeString(GoodsNo);
        out.writeString(GoodsName);
        out.writeString(SpecName);
        out.writeString(OutCount);
        out.writeString(BarCode);
        out.writeString(FzBarCode);
        out.writeString(InCount);
        out.writeString(GoodsCount);
        out.writeString(PositionName);
        out.writeString(PositionRemark);
        out.writeDouble(goods_downcount);
        out.writeDouble(preStockOutCount);
        out.writeDouble(preStockinCount);
        out.writeDouble(canStockIn);
        out.writeDouble(canStockOut);
        out.writeString(PostionName);
        out.writeString(TempPostion);
        out.writeString(Unit);
        out.writeDouble(PurCount);
        out.writeString(RecID);
        out.writeDouble(replenishmentCount);
        out.writeString(releaseFlag);
        out.writeString(outPosition);
        out.writeString(positionlist);
        out.writeString(RecommendPostion);
        out.writeInt(pos);
        out.writeString(picurl);
        out.writeString(picname);
        out.writeString(reorder_id);
        out.writeString(lastTradeIds);
        out.writeInt(isUpOver);
        out.writeInt(pauseCarryGoods);
    }

    /**
     * Android finds this static CREATOR by name when unparcelling. createFromParcel delegates to
     * the protected Parcel constructor, and newArray returns an array of the given size filled
     * with nulls.
     */
    public static final Creator<AllotGoods> CREATOR = new Creator<AllotGoods>() {
        @Override
        public AllotGoods createFromParcel(Parcel in) {
            return new AllotGoods(in);
        }

        @Override
        public AllotGoods[] newArray(int size) {
            return new AllotGoods[size];
        }
    };


}

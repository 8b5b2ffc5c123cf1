/*
 * Describes one goods line of an order: which goods, how many, where they are placed, checked
 * counts, and per-line batch, serial number and shelf-life settings. It extends LitePal's
 * DataSupport so instances can be stored as database rows, and implements Parcelable so a line can
 * be handed between Android components. Only part of the state crosses a parcel: the order, goods,
 * quantity and position strings plus goodsCHKCount and chkcount. The batch lists, serial data,
 * flags and shelf-life fields are not written and come back as defaults. The two batch-list
 * getters create their list on first use, so they never return null.
 */
package com.df.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.df.cloud.bean.BatchinfoBean;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class InstockGoods extends DataSupport implements Parcelable {

    private String OrderID;
    private String PositionName;//货位名称
    /**
     * Quantities here are strings, such as Amount, ChkNum, BalanceNum and GoodsCount. This class
     * does no parsing of them.
     */
    private String Amount;//数量
    private String ChkNum;// 质检件数
    private String BarCode;//条码
    private String SpecID;//规格ID
    private String FzBarCode;//辅助条码
    private String GoodsNo;//序号
    private String TempPosition;//暂存位置
    private String Code;//品牌编码

    private String Unit;//单位
    private String GoodsName;//货品名称
    private String SpecName;//规格
    private String BalanceNum;//剩余质检
    private String GoodsID;//货品ID
    private String Price;//总金额
    private String Remark;//备注
    private String picname;
    private String Count1;
    private String inventory_id;
    private String GoodsCount;
    /**
     * Defaults to 0 and is the only count held as a number; it is parceled with writeDouble
     * between Count1 and inventory_id.
     */
    private double goodsCHKCount = 0;

    private String positionlist;//库存货位列表 例如{[{总数量1,可用库存1},{总数量2,可用库存2}]}
    private String RecommendPostion;//推荐货位 例如：1111{总数量1,可用库存1},1112{总数量2,可用库存2}
    private String picurl;

    /**
     * Starts as an empty string, so a fresh line reads "" rather than null, while outPosition_id
     * has no initialiser and reads null until set.
     */
    private String outPosition = "";//选择的货位名称+库存
    private String outPosition_id;//选择的货位ID

    /**
     * Neither batch list is parceled. Because access goes through the lazy getters, a copy rebuilt
     * from a parcel reports an empty list, not null.
     */
    private List<BatchinfoBean> batchlist;

    /**
     * Int flag that is not parceled, so a rebuilt copy reads 0.
     */
    private int bBatch;

    //库存管理上架 手机验货
    private String chkcount;//原上架实际验货数量

    private boolean isAllowMoreCount;//是否超量上架

    /**
     * Unlike the batch lists, this has no lazy default: getSerialList returns null until a list is
     * set, and the list is not parceled.
     */
    private List<String> serialList;//序列号集合
    private String serialString;//序列号集合

    /**
     * bSN and isPositionChecked are not parceled either and come back null and false after a round
     * trip.
     */
    private String bSN;
    private boolean isPositionChecked;//是否检查过货位
    private List<BatchinfoBean> inBatchlist; //已上架批次信息

    /**
     * Text held alongside inBatchlist. This class does not keep the two in step, so setting one
     * leaves the other as it was.
     */
    private String inBatchlistStr;

    // 保质期内批次号启用限制
    private String shelfLife;
    private String shelfLifeType;
    /**
     * bShelfLife is an int defaulting to 0. None of the three shelf-life fields is parceled.
     */
    private int bShelfLife;

    // 序列号启用限制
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

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    /**
     * Creates and stores an empty ArrayList on the first call, so callers may add to the returned
     * list directly and the additions stay on this object. After setBatchlist(null), the next call
     * yields a new empty list.
     */
    public List<BatchinfoBean> getBatchlist() {
        if (batchlist == null) {
            batchlist = new ArrayList<>();
        }
        return batchlist;
    }

    public void setBatchlist(List<BatchinfoBean> batchlist) {
        this.batchlist = batchlist;
    }

    /**
     * Same lazy rule as getBatchlist, applied to the already-shelved batches, which are kept apart
     * from batchlist.
     */
    public List<BatchinfoBean> getInBatchlist() {
        if (inBatchlist == null) {
            inBatchlist = new ArrayList<>();
        }
        return inBatchlist;
    }

    public void setInBatchlist(List<BatchinfoBean> inBatchlist) {
        this.inBatchlist = inBatchlist;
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

    public String getChkcount() {
        return chkcount;
    }

    public void setChkcount(String chkcount) {
        this.chkcount = chkcount;
    }

    /**
     * Bean-style pair for the isAllowMoreCount field: the getter keeps the field's name and the
     * setter drops the is prefix; the default is false.
     */
    public boolean isAllowMoreCount() {
        return isAllowMoreCount;
    }

    public void setAllowMoreCount(boolean allowMoreCount) {
        isAllowMoreCount = allowMoreCount;
    }

    public boolean isPositionChecked() {
        return isPositionChecked;
    }

    public void setPositionChecked(boolean positionChecked) {
        isPositionChecked = positionChecked;
    }

    public List<String> getSerialList() {
        return serialList;
    }

    public void setSerialList(List<String> serialList) {
        this.serialList = serialList;
    }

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

    public String getChkNum() {
        return ChkNum;
    }

    public void setChkNum(String chkNum) {
        ChkNum = chkNum;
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

    public String getCount1() {
        return Count1;
    }

    public void setCount1(String count1) {
        Count1 = count1;
    }

    public String getInventory_id() {
        return inventory_id;
    }

    public void setInventory_id(String inventory_id) {
        this.inventory_id = inventory_id;
    }

    public String getGoodsCount() {
        return GoodsCount;
    }

    public void setGoodsCount(String goodsCount) {
        GoodsCount = goodsCount;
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

    public String getOutPosition_id() {
        return outPosition_id;
    }

    public void setOutPosition_id(String outPosition_id) {
        this.outPosition_id = outPosition_id;
    }

    public String getRecommendPostion() {
        return RecommendPostion;
    }

    public void setRecommendPostion(String recommendPostion) {
        RecommendPostion = recommendPostion;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getInBatchlistStr() {
        return inBatchlistStr;
    }

    public void setInBatchlistStr(String inBatchlistStr) {
        this.inBatchlistStr = inBatchlistStr;
    }

    /**
     * Lets Android rebuild instances from a parcel by delegating to the Parcel constructor;
     * newArray only allocates an array of nulls.
     */
    public static final Creator<InstockGoods> CREATOR = new Creator<InstockGoods>() {
        @Override
        public InstockGoods createFromParcel(Parcel source) {
            return new InstockGoods(source);
        }

        @Override
        public InstockGoods[] newArray(int size) {
            return new InstockGoods[size];
        }
    };

    /**
     * 0 means nothing written needs special handling such as file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes 28 values in a fixed order that the Parcel constructor reads back one for one. All
     * are strings except goodsCHKCount, a double in the twentieth slot. Adding a field means
     * writing and reading it at the same position. flags is ignored.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(OrderID);
        dest.writeString(PositionName);
        dest.writeString(Amount);
        dest.writeString(ChkNum);
        dest.writeString(BarCode);
        dest.writeString(SpecID);
        dest.writeString(FzBarCode);
        dest.writeString(GoodsNo);
        dest.writeString(TempPosition);
        dest.writeString(Code);
        dest.writeString(Unit);
        dest.writeString(GoodsName);
        dest.writeString(SpecName);
        dest.writeString(BalanceNum);
        dest.writeString(GoodsID);
        dest.writeString(Price);
        dest.writeString(Remark);
        dest.writeString(picname);
        dest.writeString(Count1);
        dest.writeDouble(goodsCHKCount);
        dest.writeString(inventory_id);
        dest.writeString(GoodsCount);
        dest.writeString(outPosition);
        dest.writeString(positionlist);
        dest.writeString(outPosition_id);
        dest.writeString(RecommendPostion);
        dest.writeString(picurl);
        // chkcount comes last, so a value appended after it must also be read after chkcount in
        // the constructor.
        dest.writeString(chkcount);
    }

    /**
     * Leaves every field at its default, with outPosition "" and goodsCHKCount 0.
     */
    public InstockGoods() {
    }

    /**
     * Called by CREATOR and reads values in writeToParcel's order. outPosition takes whatever
     * string was written, so if the sender held null, the copy holds null instead of "". Skipped
     * fields keep their initial values.
     */
    protected InstockGoods(Parcel in) {
        OrderID = in.readString();
        PositionName = in.readString();
        Amount = in.readString();
        ChkNum = in.readString();
        BarCode = in.readString();
        SpecID = in.readString();
        FzBarCode = in.readString();
        GoodsNo = in.readString();
        TempPosition = in.readString();
        Code = in.readString();
        Unit = in.readString();
        GoodsName = in.readString();
        SpecName = in.readString();
        BalanceNum = in.readString();
        GoodsID = in.readString();
        Price = in.readString();
        Remark = in.readString();
        picname = in.readString();
        Count1 = in.readString();
        // readDouble here must pair with the writeDouble at the same slot; a mismatch would shift
        // every later string.
        goodsCHKCount = in.readDouble();
        inventory_id = in.readString();
        GoodsCount = in.readString();
        outPosition = in.readString();
        positionlist = in.readString();
        outPosition_id = in.readString();
        RecommendPostion = in.readString();
        picurl = in.readString();
        chkcount = in.readString();
    }

}

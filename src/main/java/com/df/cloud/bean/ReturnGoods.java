/*
 * Holds one goods line of a return: names, codes, barcodes, quantities, positions, prices,
 * pictures, a flag, and batch and shelf-life settings. It implements Android's Parcelable, so
 * instances can be written into a Parcel and rebuilt from it. writeToParcel and the Parcel
 * constructor handle the same 22 values in the same order, and that pairing must be kept when
 * fields are added. The other fields, such as position_name, serialString, the batch lists and the
 * shelf-life fields, come back as null or 0 after a parcel round trip.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ReturnGoods implements Parcelable {
    private String goodsname;
    private String goodsno;
    private String spec_name;
    /**
     * goods_count and down_count are doubles and travel with writeDouble and readDouble, while
     * price and discount_fee are strings.
     */
    private double goods_count;
    private String positions_name;
    /**
     * position_name is separate from positions_name; only positions_name is written to the parcel.
     */
    private String position_name;
    private String goods_id;
    private String id;
    private String spec_id;
    private String barcode;//商品条码
    private String fzbarcode;//辅助条码
    private String positionremark;
    private String price;
    private String discount_fee;
    private double down_count;
    private String temp_position;
    private String unit;

    private String recommendpostion;
    private String positionlist;
    /**
     * Not parcelled, so a rebuilt instance has a null serial string.
     */
    private String serialString;//商品的序列号

    private String picname;
    private String picurl;
    /**
     * Int value written with writeInt and read with readInt; changing its type means changing both
     * calls.
     */
    private int bblockup;

    private String goods_flag;

    private List<BatchinfoBean> batchlist;//批次列表
    private List<BatchinfoBean> inBatchlist;//批次列表（为空时自动创建）
    /**
     * bBatch, like bShelfLife, is an int flag that is not parcelled; it resets to 0 after a round
     * trip.
     */
    private int bBatch;//是否启用批次号

    private String shelfLife;
    private String shelfLifeType;
    private int bShelfLife;//是否启用保质期

    /**
     * Leaves doubles at 0.0, ints at 0 and every reference null; the batch-list getters create
     * lists on first use.
     */
    public ReturnGoods() {
    }

    /**
     * Parcel reads are positional, so this sequence must match writeToParcel step for step. If a
     * string were inserted before goods_count on one side only, readDouble would read the wrong
     * slot and every later field would shift.
     */
    protected ReturnGoods(Parcel in) {
        goodsname = in.readString();
        goodsno = in.readString();
        spec_name = in.readString();
        goods_count = in.readDouble();
        positions_name = in.readString();
        goods_id = in.readString();
        id = in.readString();
        spec_id = in.readString();
        barcode = in.readString();
        fzbarcode = in.readString();
        positionremark = in.readString();
        price = in.readString();
        discount_fee = in.readString();
        down_count = in.readDouble();
        temp_position = in.readString();
        unit = in.readString();
        recommendpostion = in.readString();
        positionlist = in.readString();
        picname = in.readString();
        picurl = in.readString();
        bblockup = in.readInt();
        goods_flag = in.readString();
    }

    /**
     * Android rebuilds Parcelable objects through this public static CREATOR; createFromParcel
     * delegates to the protected constructor, and newArray returns an array whose entries are all
     * null.
     */
    public static final Creator<ReturnGoods> CREATOR = new Creator<ReturnGoods>() {
        @Override
        public ReturnGoods createFromParcel(Parcel in) {
            return new ReturnGoods(in);
        }

        @Override
        public ReturnGoods[] newArray(int size) {
            return new ReturnGoods[size];
        }
    };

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

    public double getGoods_count() {
        return goods_count;
    }

    public void setGoods_count(double goods_count) {
        this.goods_count = goods_count;
    }

    public String getPositions_name() {
        return positions_name;
    }

    public void setPositions_name(String positions_name) {
        this.positions_name = positions_name;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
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

    public String getPositionremark() {
        return positionremark;
    }

    public void setPositionremark(String positionremark) {
        this.positionremark = positionremark;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDiscount_fee() {
        return discount_fee;
    }

    public void setDiscount_fee(String discount_fee) {
        this.discount_fee = discount_fee;
    }

    public double getDown_count() {
        return down_count;
    }

    public void setDown_count(double down_count) {
        this.down_count = down_count;
    }

    public String getTemp_position() {
        return temp_position;
    }

    public void setTemp_position(String temp_position) {
        this.temp_position = temp_position;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getRecommendpostion() {
        return recommendpostion;
    }

    public void setRecommendpostion(String recommendpostion) {
        this.recommendpostion = recommendpostion;
    }

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
    }

    public String getSerialString() {
        return serialString;
    }

    public void setSerialString(String serialString) {
        this.serialString = serialString;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPosition_name() {
        return position_name;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public int getBblockup() {
        return bblockup;
    }

    public void setBblockup(int bblockup) {
        this.bblockup = bblockup;
    }

    public String getGoods_flag() {
        return goods_flag;
    }

    public void setGoods_flag(String goods_flag) {
        this.goods_flag = goods_flag;
    }

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
    }

    /**
     * A null list is replaced by a new ArrayList that is stored, so entries added through the
     * returned reference stay on this object; getInBatchlist works the same way.
     */
    public List<BatchinfoBean> getBatchlist() {
        if (batchlist == null) {
            batchlist = new ArrayList<>();
        }
        return batchlist;
    }

    public List<BatchinfoBean> getInBatchlist() {
        if (inBatchlist == null) {
            inBatchlist = new ArrayList<>();
        }
        return inBatchlist;
    }

    /**
     * Passing null is allowed; the next getter call then creates a new empty list.
     */
    public void setInBatchlist(List<BatchinfoBean> inBatchlist) {
        this.inBatchlist = inBatchlist;
    }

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
     * Returns 0 because no field written to the parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the 22 values in the order the Parcel constructor reads them; flags is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(goodsname);
        dest.writeString(goodsno);
        dest.writeString(spec_name);
        dest.writeDouble(goods_count);
        dest.writeString(positions_name);
        dest.writeString(goods_id);
        dest.writeString(id);
        dest.writeString(spec_id);
        dest.writeString(barcode);
        dest.writeString(fzbarcode);
        dest.writeString(positionremark);
        dest.writeString(price);
        dest.writeString(discount_fee);
        dest.writeDouble(down_count);
        dest.writeString(temp_position);
        dest.writeString(unit);
        dest.writeString(recommendpostion);
        dest.writeString(positionlist);
        dest.writeString(picname);
        dest.writeString(picurl);
        dest.writeInt(bblockup);
        // goods_flag is written last and read last; any new parcelled field must be added at the
        // same position on both sides.
        dest.writeString(goods_flag);
    }
}

/*
 * Represents one goods line at a storage position. It serves both as a LitePal row, through
 * DataSupport, and as a Parcelable passed between Android components. Quantities and stocks are
 * doubles so fractional units survive, while identifiers and some counts are strings. The Parcel
 * constructor and writeToParcel must visit all 34 fields in the same order, and that order differs
 * from the declaration order.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

public class SingleGoods extends DataSupport implements Parcelable {
    /**
     * Starts as an empty string rather than null, as do unit and temp_position, so a fresh object
     * has text there. A null passed to the setter still survives parcelling as null.
     */
    private String position_name = "";//库位名
    private String unit = "";//单位名称
    private String goodslayout;//库位
    private String positionremark;//库位备注
    private String goodsno;
    private String temp_position = "";//归属库位
    private String goods_name;//商品名称
    private String barcode;//商品条码
    private String spec_code;//规格码
    private String spec_id;//规格ID
    private String spec_name;//规格名
    private String fzbarcode;
    private String position_type;
    private String goods_id;//商品ID
    private String picname;//图片名称
    /**
     * Stored as a double so fractional quantities are not truncated. It is independent of the
     * string field count, and nothing here keeps the two in step.
     */
    private double goods_count;//商品数量
    private double goods_downcount;//下架数量
    private String single_no;//单号
    private String tradeid;//订单ID
    private String tradeno;//订单号
    /**
     * Held as a String, unlike the double quantity fields, so any arithmetic on it needs parsing
     * first.
     */
    private String count;//下架提示数量
    private String goodscountlayout;//上架库位下面显示的商品数量
    /**
     * Separate from position_stock despite carrying the same label. Each has its own accessor pair
     * and Parcel slot, and setting one leaves the other unchanged.
     */
    private double stock;//库位库存
    private String isbaseunit;//是否是基本单位
    private String postionsid;//库位id
    private String picurl;//图片
    /**
     * Plain int that starts at 0; no method in this class interprets its values.
     */
    private int hasSign;
    private String signLayout;//缺货签收的库位id
    private String enablePickingLayout;//缺货签收为可拣货的库位id
    private double position_stock;//库位库存

    private String signTradeId; //缺货签收的订单ID
    private String pickedLayout;//已经拣货成功的库位
    private String batchinfo;//波次号
    private String goods_flag;  //货主标识

    /**
     * Leaves position_name, unit and temp_position as empty strings, every other reference null
     * and every number at zero, for callers that fill fields through setters.
     */
    public SingleGoods() {
    }

    /**
     * Sets only the layout and the quantity, leaving every other field at its default.
     */
    public SingleGoods(String goodslayout, double goods_count) {
        this.goodslayout = goodslayout;
        this.goods_count = goods_count;
    }

    public double getGoods_downcount() {
        return goods_downcount;
    }

    public void setGoods_downcount(double goods_downcount) {
        this.goods_downcount = goods_downcount;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSingle_no() {
        return single_no;
    }

    public void setSingle_no(String single_no) {
        this.single_no = single_no;
    }

    public void setGoodslayout(String goodslayout) {

        this.goodslayout = goodslayout;
    }

    public void setPositionremark(String positionremark) {
        this.positionremark = positionremark;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }

    public void setTemp_position(String temp_position) {
        this.temp_position = temp_position;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public void setSpec_code(String spec_code) {
        this.spec_code = spec_code;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public void setPosition_type(String position_type) {
        this.position_type = position_type;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public void setGoods_count(double goods_count) {
        this.goods_count = goods_count;
    }

    public String getGoodslayout() {

        return goodslayout;
    }

    public String getPositionremark() {
        return positionremark;
    }

    public String getGoodsno() {
        return goodsno;
    }

    public String getTemp_position() {
        return temp_position;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getSpec_code() {
        return spec_code;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public String getPosition_name() {
        return position_name;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public String getPosition_type() {
        return position_type;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getPicname() {
        return picname;
    }

    public double getGoods_count() {
        return goods_count;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getGoodscountlayout() {
        return goodscountlayout;
    }

    public void setGoodscountlayout(String goodscountlayout) {
        this.goodscountlayout = goodscountlayout;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public String getIsbaseunit() {
        return isbaseunit;
    }

    public void setIsbaseunit(String isbaseunit) {
        this.isbaseunit = isbaseunit;
    }

    public String getPostionsid() {
        return postionsid;
    }

    public void setPostionsid(String postionsid) {
        this.postionsid = postionsid;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public int getHasSign() {
        return hasSign;
    }

    public void setHasSign(int hasSign) {
        this.hasSign = hasSign;
    }

    public String getSignLayout() {
        return signLayout;
    }

    public void setSignLayout(String signLayout) {
        this.signLayout = signLayout;
    }

    public String getEnablePickingLayout() {
        return enablePickingLayout;
    }

    public void setEnablePickingLayout(String enablePickingLayout) {
        this.enablePickingLayout = enablePickingLayout;
    }

    public String getSignTradeId() {
        return signTradeId;
    }

    public void setSignTradeId(String signTradeId) {
        this.signTradeId = signTradeId;
    }

    public String getPickedLayout() {
        return pickedLayout;
    }

    public void setPickedLayout(String pickedLayout) {
        this.pickedLayout = pickedLayout;
    }

    public String getBatchinfo() {
        return batchinfo;
    }

    public void setBatchinfo(String batchinfo) {
        this.batchinfo = batchinfo;
    }

    public String getGoods_flag() {
        return goods_flag;
    }

    public void setGoods_flag(String goods_flag) {
        this.goods_flag = goods_flag;
    }

    public double getPosition_stock() {
        return position_stock;
    }

    public void setPosition_stock(double position_stock) {
        this.position_stock = position_stock;
    }

    /**
     * Reads the 34 values in exactly the order writeToParcel writes them, which is not the
     * declaration order: goodslayout comes first and position_name ninth. Any mismatch either
     * shifts later values into the wrong fields or reads a double where a string was written.
     */
    protected SingleGoods(Parcel in) {
        goodslayout = in.readString();
        positionremark = in.readString();
        goodsno = in.readString();
        temp_position = in.readString();
        goods_name = in.readString();
        barcode = in.readString();
        spec_code = in.readString();
        spec_id = in.readString();
        position_name = in.readString();
        spec_name = in.readString();
        fzbarcode = in.readString();
        position_type = in.readString();
        goods_id = in.readString();
        picname = in.readString();
        // Doubles and the int hasSign use fixed-width reads, so they must stay at the same
        // positions as the matching writeDouble and writeInt calls.
        goods_count = in.readDouble();
        goods_downcount = in.readDouble();
        unit = in.readString();
        single_no = in.readString();
        tradeid = in.readString();
        tradeno = in.readString();
        count = in.readString();
        goodscountlayout = in.readString();
        stock = in.readDouble();
        isbaseunit = in.readString();
        postionsid = in.readString();
        picurl = in.readString();
        hasSign = in.readInt();
        signLayout = in.readString();
        enablePickingLayout = in.readString();
        signTradeId = in.readString();
        pickedLayout = in.readString();
        batchinfo = in.readString();
        goods_flag = in.readString();
        // position_stock comes last in both methods, so a new field should be appended after it on
        // both sides.
        position_stock = in.readDouble();
    }

    /**
     * Used by Android to rebuild SingleGoods instances and arrays from a Parcel.
     */
    public static final Creator<SingleGoods> CREATOR = new Creator<SingleGoods>() {
        @Override
        public SingleGoods createFromParcel(Parcel in) {
            return new SingleGoods(in);
        }

        @Override
        public SingleGoods[] newArray(int size) {
            return new SingleGoods[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are flattened into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only the fields declared in this class are written, so state inherited from DataSupport
        // is not part of the Parcel.
        parcel.writeString(goodslayout);
        parcel.writeString(positionremark);
        parcel.writeString(goodsno);
        parcel.writeString(temp_position);
        parcel.writeString(goods_name);
        parcel.writeString(barcode);
        parcel.writeString(spec_code);
        parcel.writeString(spec_id);
        parcel.writeString(position_name);
        parcel.writeString(spec_name);
        parcel.writeString(fzbarcode);
        parcel.writeString(position_type);
        parcel.writeString(goods_id);
        parcel.writeString(picname);
        parcel.writeDouble(goods_count);
        parcel.writeDouble(goods_downcount);
        parcel.writeString(unit);
        parcel.writeString(single_no);
        parcel.writeString(tradeid);
        parcel.writeString(tradeno);
        parcel.writeString(count);
        parcel.writeString(goodscountlayout);
        parcel.writeDouble(stock);
        parcel.writeString(isbaseunit);
        parcel.writeString(postionsid);
        parcel.writeString(picurl);
        parcel.writeInt(hasSign);
        parcel.writeString(signLayout);
        parcel.writeString(enablePickingLayout);
        parcel.writeString(signTradeId);
        parcel.writeString(pickedLayout);
        parcel.writeString(batchinfo);
        parcel.writeString(goods_flag);
        parcel.writeDouble(position_stock);
    }
}

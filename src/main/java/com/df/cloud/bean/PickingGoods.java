/*
 * Holds one goods line with identifiers, names, barcodes, position, quantities and batch text. It
 * can be stored through LitePal and passed between Android components as a Parcel. writeToParcel
 * writes all twenty-eight fields in declaration order and the Parcel constructor reads them back
 * in that same order, so both lists must change together. Two getters do more than return a field:
 * getGoodsno turns null or empty into "", and getSummary hands back its String as an Object.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.litepal.crud.DataSupport;

public class PickingGoods extends DataSupport implements Parcelable {

    private String fzbarcode;
    private String summary;
    private String goodsno;
    private String positionremark;
    private String goods_id;
    private String temp_position;
    private String goods_name;
    private String barcode;
    private String spec_code;
    private String spec_id;
    private String position_name;
    /**
     * Four quantities are doubles: goods_count, goods_downcount and the two stock figures. count,
     * by contrast, is a String, so it has no numeric default and is null until set.
     */
    private double goods_count;
    private double goods_downcount;
    private String spec_name;
    private String picname;
    private String goodslayout;
    private String unit;
    private String picking_no;
    private String tradeid;
    private String count;
    private String goodscountlayout;
    private String isbaseunit;
    private String picurl;
    private String goods_flag;

    private double position_stock; // 该货位当前货品数量
    private double stock; // 该货品当前总数量
    private String tradeno;

    /**
     * batchinfo is a single string rather than a list of batches, and nothing in this class parses
     * it.
     */
    private String batchinfo;

    /**
     * Starts with every string null and every double at 0, and the setters fill in the rest.
     */
    public PickingGoods() {
    }

    /**
     * Reads eleven strings, two doubles, eleven strings, two doubles and two strings, the exact
     * pattern writeToParcel emits. A Parcel carries no field names, so a read out of step returns
     * the wrong value or mixes a double's bytes into a string.
     */
    protected PickingGoods(Parcel in) {
        fzbarcode = in.readString();
        summary = in.readString();
        goodsno = in.readString();
        positionremark = in.readString();
        goods_id = in.readString();
        temp_position = in.readString();
        goods_name = in.readString();
        barcode = in.readString();
        spec_code = in.readString();
        spec_id = in.readString();
        position_name = in.readString();
        goods_count = in.readDouble();
        goods_downcount = in.readDouble();
        spec_name = in.readString();
        picname = in.readString();
        goodslayout = in.readString();
        unit = in.readString();
        picking_no = in.readString();
        tradeid = in.readString();
        count = in.readString();
        goodscountlayout = in.readString();
        isbaseunit = in.readString();
        picurl = in.readString();
        goods_flag = in.readString();
        position_stock = in.readDouble();
        stock = in.readDouble();
        tradeno = in.readString();
        batchinfo = in.readString();
    }

    /**
     * Android rebuilds instances through this CREATOR. PickingPositionGoods also passes it to
     * createTypedArrayList when it reads its goods list.
     */
    public static final Creator<PickingGoods> CREATOR = new Creator<PickingGoods>() {
        @Override
        public PickingGoods createFromParcel(Parcel in) {
            return new PickingGoods(in);
        }

        @Override
        public PickingGoods[] newArray(int size) {
            return new PickingGoods[size];
        }
    };

    /**
     * goods_downcount is separate from goods_count, and nothing here keeps one below or above the
     * other, so any such limit is up to the caller.
     */
    public double getGoods_downcount() {
        return goods_downcount;
    }

    public void setGoods_downcount(double goods_downcount) {
        this.goods_downcount = goods_downcount;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getPicking_no() {
        return picking_no;
    }

    public void setPicking_no(String picking_no) {
        this.picking_no = picking_no;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setGoodsno(String goodsno) {
        this.goodsno = goodsno;
    }

    public void setPositionremark(String positionremark) {
        this.positionremark = positionremark;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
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

    /**
     * goods_count is a double, so a whole count such as 3 reads back as 3.0. Printing it without
     * formatting shows the decimal point.
     */
    public void setGoods_count(double goods_count) {
        this.goods_count = goods_count;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    /**
     * The field is a String but the return type is Object, so callers must cast or call toString
     * to use it as text. A null summary still comes back as null.
     */
    public Object getSummary() {
        return summary;
    }

    public String getGoodsno() {
        // TextUtils.isEmpty is true for both null and "", so either becomes "". The setter still
        // stores null as given, and writeToParcel parcels the raw field, not this result.
        if (TextUtils.isEmpty(goodsno)) {
            return "";
        }
        return goodsno;
    }

    public String getPositionremark() {
        return positionremark;
    }

    public String getGoods_id() {
        return goods_id;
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

    public double getGoods_count() {
        return goods_count;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public String getGoodslayout() {
        return goodslayout;
    }

    public void setGoodslayout(String goodslayout) {
        this.goodslayout = goodslayout;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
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

    public String getIsbaseunit() {
        return isbaseunit;
    }

    public void setIsbaseunit(String isbaseunit) {
        this.isbaseunit = isbaseunit;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getBatchinfo() {
        return batchinfo;
    }

    /**
     * Stores the text as given, and a null here is parceled as null.
     */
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

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    /**
     * Returns 0 because nothing written to the Parcel is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and readString returns it as null, so unset fields
        // survive a round trip. Doubles go through as 64-bit values with no rounding.
        dest.writeString(fzbarcode);
        dest.writeString(summary);
        dest.writeString(goodsno);
        dest.writeString(positionremark);
        dest.writeString(goods_id);
        dest.writeString(temp_position);
        dest.writeString(goods_name);
        dest.writeString(barcode);
        dest.writeString(spec_code);
        dest.writeString(spec_id);
        dest.writeString(position_name);
        dest.writeDouble(goods_count);
        dest.writeDouble(goods_downcount);
        dest.writeString(spec_name);
        dest.writeString(picname);
        dest.writeString(goodslayout);
        dest.writeString(unit);
        dest.writeString(picking_no);
        dest.writeString(tradeid);
        dest.writeString(count);
        dest.writeString(goodscountlayout);
        dest.writeString(isbaseunit);
        dest.writeString(picurl);
        dest.writeString(goods_flag);
        dest.writeDouble(position_stock);
        dest.writeDouble(stock);
        dest.writeString(tradeno);
        dest.writeString(batchinfo);
    }
}

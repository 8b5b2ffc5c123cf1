/*
 * Holds one stock record of a product in a warehouse: barcodes, spec, stock quantities and
 * position data, plus a selection flag and a move quantity used while choosing stock. Every field
 * is reached through a plain getter and setter. The class implements Android's Parcelable.
 * writeToParcel flattens the record, and CREATOR rebuilds it through the Parcel constructor, which
 * must read the values back in exactly the order they were written.
 */
package com.df.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Goods implements Parcelable {

    private String warehouse_name;//仓库名称
    private String goods_name;//商品名称
    private String barcode;// 商品条码,
    private String spec_id; //商品型号id,
    private int curstatus;//商品状态,
    private String spec_name;//商品型号名称,
    private String fzbarcode;//辅助条码,
    private String unit;//单位,
    private String warehouseid;//仓库（ID）,
    /**
     * Stock is a double, so a fractional quantity such as 2.5 is kept as a number, while the
     * position stock below is held as text.
     */
    private double stock;//库存数量
    private String goods_id;//商品id
    private String brand;//品牌名称
    private String goods_code;//商品编码
    private String picname;//商品图片名称
    private String goodstype;//商品分类
    private String postionstock;//货位库存数量
    private String positionlist;//库存货位列表
    private String position_type;//货位类型
    private String picurl;//商品图片地址

    /**
     * These three fields are not written to the parcel, so a Goods rebuilt by CREATOR reads
     * bblockup as false and both capacity strings as null, whatever the sender held.
     */
    private boolean bblockup;
    private String maxcapacity;
    private String warningcapacity;

    /**
     * Starts at 0 and is parceled, so a selection set before sending is still present in the
     * rebuilt copy.
     */
    private int selectFlag = 0;// 库存选中标识：0--没选中，1--选中了
    /**
     * A double like stock, so a part move such as 1.5 out of 10 can be held; it reads 0 until set.
     */
    private double moveNum = 0;// 移库数量

    public String getWarehouse_name() {
        return warehouse_name;
    }

    public void setWarehouse_name(String warehouse_name) {
        this.warehouse_name = warehouse_name;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public int getCurstatus() {
        return curstatus;
    }

    public void setCurstatus(int curstatus) {
        this.curstatus = curstatus;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getWarehouseid() {
        return warehouseid;
    }

    public void setWarehouseid(String warehouseid) {
        this.warehouseid = warehouseid;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getGoods_code() {
        return goods_code;
    }

    public void setGoods_code(String goods_code) {
        this.goods_code = goods_code;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public String getGoodstype() {
        return goodstype;
    }

    public void setGoodstype(String goodstype) {
        this.goodstype = goodstype;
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

    public String getPostionstock() {
        return postionstock;
    }

    public void setPostionstock(String postionstock) {
        this.postionstock = postionstock;
    }

    public String getPositionlist() {
        return positionlist;
    }

    public void setPositionlist(String positionlist) {
        this.positionlist = positionlist;
    }

    public String getPosition_type() {
        return position_type;
    }

    public void setPosition_type(String position_type) {
        this.position_type = position_type;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public boolean getBblockup() {
        return bblockup;
    }

    public void setBblockup(boolean bblockup) {
        this.bblockup = bblockup;

    }

    public String getMaxcapacity() {
        return maxcapacity;
    }

    public void setMaxcapacity(String maxcapacity) {
        this.maxcapacity = maxcapacity;
    }

    public String getWarningcapacity() {
        return warningcapacity;
    }

    public void setWarningcapacity(String warningcapacity) {
        this.warningcapacity = warningcapacity;
    }

    /**
     * Android's Parcelable contract looks up this static field. createFromParcel delegates to the
     * Parcel constructor, and newArray only allocates an array of nulls of the requested size.
     */
    public static final Creator<Goods> CREATOR = new Creator<Goods>() {
        @Override
        public Goods createFromParcel(Parcel source) {
            return new Goods(source);
        }

        @Override
        public Goods[] newArray(int size) {
            return new Goods[size];
        }
    };

    /**
     * 0 means the parcel carries no file descriptors; only strings, ints and doubles are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Values go out in a fixed order that the Parcel constructor mirrors one for one. selectFlag
     * and moveNum sit between goodstype and postionstock here, not where they are declared. A new
     * field must be written and read at the same slot, or every later value lands in the wrong
     * field. flags is not consulted.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(warehouse_name);
        dest.writeString(goods_name);
        dest.writeString(barcode);
        dest.writeString(spec_id);
        dest.writeInt(curstatus);
        dest.writeString(spec_name);
        dest.writeString(fzbarcode);
        dest.writeString(unit);
        dest.writeString(warehouseid);
        dest.writeDouble(stock);
        dest.writeString(goods_id);
        dest.writeString(brand);
        dest.writeString(goods_code);
        dest.writeString(picname);
        dest.writeString(goodstype);
        // The int and double written here must be read with readInt and readDouble at the same
        // slot; reading a string instead would shift every following value.
        dest.writeInt(selectFlag);
        dest.writeDouble(moveNum);
        dest.writeString(postionstock);
        dest.writeString(positionlist);
        dest.writeString(position_type);
        dest.writeString(picurl);
    }

    /**
     * Leaves every field at its default: strings null, stock 0, bblockup false, selectFlag and
     * moveNum 0.
     */
    public Goods() {
    }

    /**
     * Called by CREATOR. Each read consumes the next value written by writeToParcel, and the three
     * fields the writer skips keep their defaults.
     */
    protected Goods(Parcel in) {
        warehouse_name = in.readString();
        goods_name = in.readString();
        barcode = in.readString();
        spec_id = in.readString();
        curstatus = in.readInt();
        spec_name = in.readString();
        fzbarcode = in.readString();
        unit = in.readString();
        warehouseid = in.readString();
        stock = in.readDouble();
        goods_id = in.readString();
        brand = in.readString();
        goods_code = in.readString();
        picname = in.readString();
        goodstype = in.readString();
        // Read after goodstype, matching where writeToParcel put them, so the field initialisers
        // are overwritten by the sender's values.
        selectFlag = in.readInt();
        moveNum = in.readDouble();
        postionstock = in.readString();
        positionlist = in.readString();
        position_type = in.readString();
        picurl = in.readString();
    }


}

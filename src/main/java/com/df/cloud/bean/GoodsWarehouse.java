/*
 * Holds one goods-and-spec record with its warehouse, storage position, stock and order
 * quantities, picking numbers, stocktaking, serial-number, shelf-life and batch data, and moves it
 * in two ways. As a LitePal DataSupport model its fields can be saved and queried as a database
 * row. As a Parcelable it can be flattened into an Android Parcel and rebuilt. The Parcel
 * constructor and writeToParcel form one pair that must stay in lockstep, reading and writing the
 * same fields in the same order with the same primitive types. All other members are plain getters
 * and setters with no checks, so any value, including null, is stored as given.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Extending DataSupport gives instances LitePal's persistence methods, so renaming or retyping a
 * field also changes the stored column it maps to. A field added here also needs a matching read
 * and write in the two parcel methods below, or it will not survive parcelling.
 */
public class GoodsWarehouse extends DataSupport implements Parcelable {
    private String warehouse_name;
    private String warehouseid;
    private String goods_id;
    private String spec_id;
    private String goods_name;
    private String goods_name2;
    private String goods_code;
    /**
     * Starts as an empty string rather than null, so a newly built object shows no unit. A
     * parcelled copy takes whatever value was written, including null.
     */
    private String unit = "";
    private String spec_name;
    /**
     * This field and temp_position start as empty strings, so code reading them from a newly built
     * object gets "" rather than null.
     */
    private String position_name = "";
    private String temp_position = "";
    private String positionremark;
    /**
     * stock and the other count fields below are doubles, so fractional quantities such as 2.5 are
     * kept, while dbincount and dboutcount hold their counts as strings.
     */
    private double stock;
    private String picname;
    private int spec_code;
    private String barcode;
    private String goods_pic;
    private String fzbarcode;
    private double position_count;
    /**
     * recid is a long, written with writeLong and read with readLong. Using a different width on
     * one side would shift every field read after it.
     */
    private long recid;
    private String provider;
    private double ordercount;
    private double purchasecount;
    private double sndcount;
    private String dbincount;
    private String dboutcount;
    private int curstatus;
    private double goods_count;
    private double goods_downcount;
    private String picking_no;
    private String sorting_no;
    private String single_no;
    private String printpos;
    private String goodslayout;
    /**
     * Defaults to the text "1", so an object that never has setNum called reports one. The value
     * is text, so callers needing arithmetic have to convert it.
     */
    private String num = "1";
    private String goodsname;
    private String goodsno;
    private String positions_name;
    private String recommendpostion;
    private String positionlist;
    private String picurl;

    /**
     * The two sales figures are never written to or read from a Parcel, so a copy rebuilt through
     * CREATOR always has 0.0 for both, whatever the sender held.
     */
    private double sellcountweek;
    private double sellcountmonth;
    //货品说明
    private String remark;
    //成本价
    private String costPrice;

    //盘点
    private String ChkNum;
    /**
     * Explicitly starts at 0, the same as the default for a double field. Unlike ChkNum it is a
     * number, so it is parcelled with writeDouble.
     */
    private double ChkCount = 0;
    private String positionsid;
    /**
     * Declared after the stocktaking fields but parcelled directly after unit, so its position in
     * the Parcel follows the two parcel methods, not this declaration.
     */
    private String unitList;


    //下架数量
    private String downCount = "";


    //序列号
    private String bSN;
    private String snListStr;

    //效期
    private int bBatch;
    private int bShelfLife;
    private String ShelfLife;
    private String ShelfLifeType;

    //批号
    private String productiondate;
    private String expirationdate;

    //批号列表
    private List<BatchinfoBean> BatchList;
    /**
     * Neither batch list is written to a Parcel, so both are null in a copy rebuilt through
     * CREATOR. The setters store the caller's list reference as it is.
     */
    private List<BatchinfoBean> inBatchlist;

    /**
     * This is the last field written and read in the Parcel. A new parcelled field added at the
     * end of both methods leaves every existing position unchanged.
     */
    private String goods_flag;

    public String getGoodslayout() {
        return goodslayout;
    }

    public void setGoodslayout(String goodslayout) {
        this.goodslayout = goodslayout;
    }

    public String getPrintpos() {
        return printpos;
    }

    public void setPrintpos(String printpos) {
        this.printpos = printpos;
    }

    public double getGoods_downcount() {
        return goods_downcount;
    }

    public void setGoods_downcount(double goods_downcount) {
        this.goods_downcount = goods_downcount;
    }

    public int getCurstatus() {
        return curstatus;
    }

    public void setCurstatus(int curstatus) {
        this.curstatus = curstatus;
    }

    /**
     * Declaring the Parcel and five-argument constructors removes Java's implicit no-argument
     * constructor, so this empty one is what allows new GoodsWarehouse() and reflective creation
     * without arguments.
     */
    public GoodsWarehouse() {
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * Sets only the goods and spec ids, the names and the barcode. Every other field keeps its
     * initializer, so unit, position_name, temp_position and downCount are "", num is "1" and all
     * numeric fields are 0.
     */
    public GoodsWarehouse(String goods_id, String spec_id, String goods_name, String spec_name, String barcode) {
        this.goods_id = goods_id;
        this.spec_id = spec_id;
        this.goods_name = goods_name;
        this.spec_name = spec_name;
        this.barcode = barcode;

    }

    public String getPicking_no() {
        return picking_no;
    }

    public void setPicking_no(String picking_no) {
        this.picking_no = picking_no;
    }

    public String getSorting_no() {
        return sorting_no;
    }

    public void setSorting_no(String sorting_no) {
        this.sorting_no = sorting_no;
    }

    public String getSingle_no() {
        return single_no;
    }

    public void setSingle_no(String single_no) {
        this.single_no = single_no;
    }

    public double getGoods_count() {
        return goods_count;
    }

    public void setGoods_count(double goods_count) {
        this.goods_count = goods_count;
    }

    public double getOrdercount() {
        return ordercount;
    }

    public void setOrdercount(double ordercount) {
        this.ordercount = ordercount;
    }

    public double getPurchasecount() {
        return purchasecount;
    }

    public void setPurchasecount(double purchasecount) {
        this.purchasecount = purchasecount;
    }

    public String getDbincount() {
        return dbincount;
    }

    public void setDbincount(String dbincount) {
        this.dbincount = dbincount;
    }

    public String getDboutcount() {
        return dboutcount;
    }

    public void setDboutcount(String dboutcount) {
        this.dboutcount = dboutcount;
    }

    public double getSndcount() {
        return sndcount;
    }

    public void setSndcount(double sndcount) {
        this.sndcount = sndcount;
    }

    public String getWarehouse_name() {
        return warehouse_name;
    }

    public void setWarehouse_name(String warehouse_name) {
        this.warehouse_name = warehouse_name;
    }

    public String getWarehouseid() {
        return warehouseid;
    }

    public void setWarehouseid(String warehouseid) {
        this.warehouseid = warehouseid;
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

    public String getGoods_name() {
        return goods_name;
    }

    public void setGoods_name(String goods_name) {
        this.goods_name = goods_name;
    }

    public String getGoods_name2() {
        return goods_name2;
    }

    public void setGoods_name2(String goods_name2) {
        this.goods_name2 = goods_name2;
    }

    public String getGoods_code() {
        return goods_code;
    }

    public void setGoods_code(String goods_code) {
        this.goods_code = goods_code;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public String getPosition_name() {
        return position_name;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public String getTemp_position() {
        return temp_position;
    }

    public void setTemp_position(String temp_position) {
        this.temp_position = temp_position;
    }

    public String getPositionremark() {
        return positionremark;
    }

    public void setPositionremark(String positionremark) {
        this.positionremark = positionremark;
    }

    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    public String getPicname() {
        return picname;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public int getSpec_code() {
        return spec_code;
    }

    public void setSpec_code(int spec_code) {
        this.spec_code = spec_code;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getGoods_pic() {
        return goods_pic;
    }

    public void setGoods_pic(String goods_pic) {
        this.goods_pic = goods_pic;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public double getPosition_count() {
        return position_count;
    }

    public void setPosition_count(double position_count) {
        this.position_count = position_count;
    }

    public long getRecid() {
        return recid;
    }

    public void setRecid(long recid) {
        this.recid = recid;
    }

    public String getChkNum() {
        return ChkNum;
    }

    public void setChkNum(String chkNum) {
        ChkNum = chkNum;
    }

    public double getChkCount() {
        return ChkCount;
    }

    public void setChkCount(double chkCount) {
        ChkCount = chkCount;
    }

    public String getUnitList() {
        return unitList;
    }

    public void setUnitList(String unitList) {
        this.unitList = unitList;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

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

    public String getPositions_name() {
        return positions_name;
    }

    public void setPositions_name(String positions_name) {
        this.positions_name = positions_name;
    }

    public String getDownCount() {
        return downCount;
    }

    public void setDownCount(String downCount) {
        this.downCount = downCount;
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

    public String getSnListStr() {
        return snListStr;
    }

    public void setSnListStr(String snListStr) {
        this.snListStr = snListStr;
    }

    public String getPositionsid() {
        return positionsid;
    }

    public void setPositionsid(String positionsid) {
        this.positionsid = positionsid;
    }

    public int getbBatch() {
        return bBatch;
    }

    public void setbBatch(int bBatch) {
        this.bBatch = bBatch;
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

    public String getProductiondate() {
        return productiondate;
    }

    public void setProductiondate(String productiondate) {
        this.productiondate = productiondate;
    }

    public String getExpirationdate() {
        return expirationdate;
    }

    public void setExpirationdate(String expirationdate) {
        this.expirationdate = expirationdate;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to or removing from the result changes
     * this object's batch list. It is null until setBatchList is called, and a parcelled copy
     * carries none.
     */
    public List<BatchinfoBean> getBatchList() {
        return BatchList;
    }

    public void setBatchList(List<BatchinfoBean> batchList) {
        BatchList = batchList;
    }

    public List<BatchinfoBean> getInBatchlist() {
        return inBatchlist;
    }

    public void setInBatchlist(List<BatchinfoBean> inBatchlist) {
        this.inBatchlist = inBatchlist;
    }


    public String getGoods_flag() {
        return goods_flag;
    }

    public void setGoods_flag(String goods_flag) {
        this.goods_flag = goods_flag;
    }

    public double getSellcountweek() {
        return sellcountweek;
    }

    public void setSellcountweek(double sellcountweek) {
        this.sellcountweek = sellcountweek;
    }

    public double getSellcountmonth() {
        return sellcountmonth;
    }

    public void setSellcountmonth(double sellcountmonth) {
        this.sellcountmonth = sellcountmonth;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getCostPrice() {
        return costPrice;
    }

    public void setCostPrice(String costPrice) {
        this.costPrice = costPrice;
    }

    /**
     * Rebuilds an object from a Parcel by reading each field in exactly the order writeToParcel
     * wrote them. Parcel data has no field names, so a skipped, extra or swapped read shifts every
     * later value; if readDouble for stock were moved one line up, positionremark's string would
     * be read as a double. Values read here replace the field initializers, so a null unit written
     * by the sender arrives as null, not "".
     */
    protected GoodsWarehouse(Parcel in) {
        warehouse_name = in.readString();
        warehouseid = in.readString();
        goods_id = in.readString();
        spec_id = in.readString();
        goods_name = in.readString();
        goods_name2 = in.readString();
        goods_code = in.readString();
        unit = in.readString();
        unitList = in.readString();
        spec_name = in.readString();
        position_name = in.readString();
        temp_position = in.readString();
        positionremark = in.readString();
        stock = in.readDouble();
        picname = in.readString();
        spec_code = in.readInt();
        barcode = in.readString();
        goods_pic = in.readString();
        fzbarcode = in.readString();
        position_count = in.readDouble();
        recid = in.readLong();
        // positionsid comes right after recid here, matching the write side. Both methods list
        // fields in an order that differs from the declarations, so edits must be checked against
        // the other method, not against the field list.
        positionsid = in.readString();
        provider = in.readString();
        ordercount = in.readDouble();
        // sndcount is read before purchasecount, the reverse of their declaration order, because
        // that is the order in which they are written. Swapping one side would silently exchange
        // the two values.
        sndcount = in.readDouble();
        purchasecount = in.readDouble();
        dbincount = in.readString();
        dboutcount = in.readString();
        curstatus = in.readInt();
        goods_count = in.readDouble();
        goods_downcount = in.readDouble();
        downCount = in.readString();
        picking_no = in.readString();
        // Likewise single_no comes before sorting_no on both sides. Since both are strings, a
        // mismatch would not fail but would put each number in the other field.
        single_no = in.readString();
        sorting_no = in.readString();
        printpos = in.readString();
        goodslayout = in.readString();
        ChkNum = in.readString();
        ChkCount = in.readDouble();
        num = in.readString();
        goodsname = in.readString();
        goodsno = in.readString();
        positions_name = in.readString();
        recommendpostion = in.readString();
        positionlist = in.readString();
        picurl = in.readString();
        bSN = in.readString();
        snListStr = in.readString();
        bBatch = in.readInt();
        bShelfLife = in.readInt();
        ShelfLife = in.readString();
        ShelfLifeType = in.readString();
        productiondate = in.readString();
        expirationdate = in.readString();
        goods_flag = in.readString();
    }

    /**
     * Android looks up this static field by name to unmarshal GoodsWarehouse objects, for example
     * from an Intent extra or a typed list. createFromParcel delegates to the Parcel constructor.
     */
    public static final Creator<GoodsWarehouse> CREATOR = new Creator<GoodsWarehouse>() {
        @Override
        public GoodsWarehouse createFromParcel(Parcel in) {
            return new GoodsWarehouse(in);
        }

        @Override
        public GoodsWarehouse[] newArray(int size) {
            // Returns an array of the requested length whose slots are all null; the framework
            // fills them when reading an array.
            return new GoodsWarehouse[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns 0 because no field is a file descriptor, which is the only special content this
        // bitmask flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the fields in the fixed order the Parcel constructor reads them. sellcountweek,
        // sellcountmonth, remark, costPrice, BatchList and inBatchlist are not written. flags is
        // ignored because every field is a string or primitive written by value.
        dest.writeString(warehouse_name);
        dest.writeString(warehouseid);
        dest.writeString(goods_id);
        dest.writeString(spec_id);
        dest.writeString(goods_name);
        dest.writeString(goods_name2);
        dest.writeString(goods_code);
        dest.writeString(unit);
        dest.writeString(unitList);
        dest.writeString(spec_name);
        dest.writeString(position_name);
        dest.writeString(temp_position);
        dest.writeString(positionremark);
        dest.writeDouble(stock);
        dest.writeString(picname);
        dest.writeInt(spec_code);
        dest.writeString(barcode);
        dest.writeString(goods_pic);
        dest.writeString(fzbarcode);
        dest.writeDouble(position_count);
        dest.writeLong(recid);
        dest.writeString(positionsid);
        dest.writeString(provider);
        dest.writeDouble(ordercount);
        dest.writeDouble(sndcount);
        dest.writeDouble(purchasecount);
        dest.writeString(dbincount);
        dest.writeString(dboutcount);
        dest.writeInt(curstatus);
        dest.writeDouble(goods_count);
        dest.writeDouble(goods_downcount);
        dest.writeString(downCount);
        dest.writeString(picking_no);
        dest.writeString(single_no);
        dest.writeString(sorting_no);
        dest.writeString(printpos);
        dest.writeString(goodslayout);
        dest.writeString(ChkNum);
        dest.writeDouble(ChkCount);
        dest.writeString(num);
        dest.writeString(goodsname);
        dest.writeString(goodsno);
        dest.writeString(positions_name);
        dest.writeString(recommendpostion);
        dest.writeString(positionlist);
        dest.writeString(picurl);
        dest.writeString(bSN);
        dest.writeString(snListStr);
        dest.writeInt(bBatch);
        dest.writeInt(bShelfLife);
        dest.writeString(ShelfLife);
        dest.writeString(ShelfLifeType);
        dest.writeString(productiondate);
        dest.writeString(expirationdate);
        dest.writeString(goods_flag);
    }
}

/*
 * Holds one goods line of a trade for picking: ids, barcodes, the real and displayed location, the
 * quantity, picked count and box count, remarks, gift and batch flags, and in-memory state such as
 * whether a barcode was already scanned. As a LitePal DataSupport subclass, the object can also be
 * saved to and loaded from the local database through LitePal's inherited methods. It crosses
 * Android component boundaries as a Parcelable. writeToParcel and the Parcel constructor must
 * handle the same 41 values in the same order, and nine fields are left out of that stream. clone
 * gives a shallow copy that shares the two batch lists with the original.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Implementing Cloneable is what lets super.clone in clone() copy the object. Parcelable requires
 * both writeToParcel and the static CREATOR field below.
 */
public class TradeGoods extends DataSupport implements Parcelable, Cloneable {
    private String fzbarcode;
    private String bfit;
    private String goods_id;
    private String temp_position;//真实库位
    private String goods_name;
    private String barcode;
    private String spec_id;
    private String goods_code;
    private String position_remark;//界面显示库位
    private String picname;
    private String position_name;
    private String spec_name;
    /**
     * Kept as a double, like goods_downcount and goods_boxcount, so fractional quantities such as
     * 1.5 survive. These three are the only values parcelled with writeDouble.
     */
    private double goods_count;
    private double goods_downcount;//实拣数量
    private String unit;
    private String trade_no;
    private double goods_boxcount;//箱数
    private String barcode2;
    private String trade_id;
    private String isbaseunit;
    /**
     * tradeNo and trade_no are separate fields, both parcelled (as the 21st and 16th values), so
     * setting one never changes the other.
     */
    private String tradeNo;//扫描条码进行拣货时 保存扫描的条码
    /**
     * The empty-string initializer runs in both constructors, but the Parcel constructor then
     * replaces it with the parcelled value, so a null written there comes back as null; the same
     * holds for bsn.
     */
    private String serial_numbers = "";//  非套标 货品序列号  格式 拣货编码&  (拣货编码: 单号拣货编码)多个以逗号分隔
    private String bsn = "";//拣货区状态 0：否 1：是  是否拣货区
    private String picurl;
    /**
     * pic is not parcelled, unlike picurl, so a copy rebuilt from a Parcel has pic null.
     */
    private String pic;
    private String bstockout;
    private String goods_remark;// 商品备注
    /**
     * Not parcelled: this flag, isScaned and ismarked come back as false, false and 0 after a
     * Parcel round trip, whatever they held before, and goods_remark, tradeLayout and bgit come
     * back null.
     */
    private boolean hasUpdateWaveStatu;//该商品对应波次状态已经更新 如果=true，则该商品在移动到异常库位之前 波次属于拣货中 如果=false，则波次属于未拣货
    private boolean isScaned;       //是否已经扫描过一次条码
    private String tradeLayout;
    private String bgit;//是否集货区 0：否 1：是
    /*
    * 订单扫描条码
    * */
    private String trade_scan_barcode;//如果需要扫描订单，则需要扫描。如果不需要则不用扫描
    /**
     * 顾客备注
     */
    private String customer_remark;
    /**
     * 客服备注
     */
    private String customer_servicer_remark;
    /**
     * 加单备注
     */
    private String add_to_remark;
    /**
     * 加工时长
     */
    private String processing_time;
    /**
     * 赠品标识 N： 普通商品 Y：赠品
     */
    private String isChkGift;
    private int ismarked;//是否标记过 1：是 0 ：否
    private String batchinfo;//批次货品
    /**
     * batchList and batchinfoList are neither parcelled nor deep-copied by clone. Their getters
     * also differ on null: getBatchList returns null, while getBatchinfoList returns an empty
     * list.
     */
    private List<BatchinfoBean> batchList;
    private List<BatchinfoBean> batchinfoList;
    /**
     * 商品语音播报
     */
    private String goods_name2;
    /**
     * 商品状态 是否多规格
     */
    private String goods_flag;//  1:多规格 2:套装 3:普通
    /**
     * 预估重量
     */
    private String estimateweight;
    /**
     * 该商品上架区域库存数量
     */
    private String stock;
    /**
     * 商品别名
     */
    private String goodsAlias;
    private String assignedPicker;  //是否指派给人拣货
    /**
     * 该商品是否有批次属性
     */
    private String bBatch;
    /**
     * json 保存选择的批次信息 json 1,2,3,4
     */
    private String selectBatchListJsonStr;
    /**
     * 套装id
     */
    private String recID;

    /**
     * Leaves every field at its declared default: null strings and lists, zero counts, false
     * flags, and empty strings for serial_numbers and bsn.
     */
    public TradeGoods(){}
    /**
     * Reads the 41 values in exactly the order writeToParcel writes them, with readDouble as the
     * 13th, 14th and 17th reads. A mismatch is not detected. For example, an extra readString
     * placed after temp_position would take the value written for goods_name, goods_name would get
     * barcode's value, and every later field would shift by one.
     */
    protected TradeGoods(Parcel in) {
        fzbarcode = in.readString();
        bfit = in.readString();
        goods_id = in.readString();
        temp_position = in.readString();
        goods_name = in.readString();
        barcode = in.readString();
        spec_id = in.readString();
        goods_code = in.readString();
        position_remark = in.readString();
        picname = in.readString();
        position_name = in.readString();
        spec_name = in.readString();
        // These three doubles must keep readDouble in the same slots where writeToParcel uses
        // writeDouble.
        goods_count = in.readDouble();
        goods_downcount = in.readDouble();
        unit = in.readString();
        trade_no = in.readString();
        goods_boxcount = in.readDouble();
        barcode2 = in.readString();
        trade_id = in.readString();
        isbaseunit = in.readString();
        tradeNo = in.readString();
        serial_numbers = in.readString();
        bsn = in.readString();
        picurl = in.readString();
        bstockout = in.readString();
        trade_scan_barcode = in.readString();
        customer_remark = in.readString();
        customer_servicer_remark = in.readString();
        add_to_remark = in.readString();
        processing_time = in.readString();
        isChkGift = in.readString();
        batchinfo = in.readString();
        goods_name2=in.readString();
        goods_flag=in.readString();
        estimateweight = in.readString();
        stock = in.readString();
        goodsAlias = in.readString();
        assignedPicker = in.readString();
        bBatch = in.readString();
        selectBatchListJsonStr = in.readString();
        // recID is read last because it is written last. A new parcelled field has to be added at
        // the same position in both this constructor and writeToParcel.
        recID=in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild an instance from the stream that writeToParcel
     * wrote, and calls newArray when it needs a typed array.
     */
    public static final Creator<TradeGoods> CREATOR = new Creator<TradeGoods>() {
        @Override
        public TradeGoods createFromParcel(Parcel in) {
            return new TradeGoods(in);
        }

        @Override
        public TradeGoods[] newArray(int size) {
            // Returns an array with size slots, all null.
            return new TradeGoods[size];
        }
    };

    public String getBarcode2() {
        return barcode2;
    }

    public void setBarcode2(String barcode2) {
        this.barcode2 = barcode2;
    }

    public double getGoods_boxcount() {
        return goods_boxcount;
    }

    public void setGoods_boxcount(double goods_boxcount) {
        this.goods_boxcount = goods_boxcount;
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

    public String getTrade_no() {
        return trade_no;
    }

    public void setTrade_no(String trade_no) {
        this.trade_no = trade_no;
    }

    public void setFzbarcode(String fzbarcode) {
        this.fzbarcode = fzbarcode;
    }

    public void setBfit(String bfit) {
        this.bfit = bfit;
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

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public void setGoods_code(String goods_code) {
        this.goods_code = goods_code;
    }

    public void setPosition_remark(String position_remark) {
        this.position_remark = position_remark;
    }

    public void setPicname(String picname) {
        this.picname = picname;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public void setSpec_name(String spec_name) {
        this.spec_name = spec_name;
    }

    public void setGoods_count(double goods_count) {
        this.goods_count = goods_count;
    }

    public String getFzbarcode() {
        return fzbarcode;
    }

    public String getBfit() {
        return bfit;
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

    public String getSpec_id() {
        return spec_id;
    }

    public String getGoods_code() {
        return goods_code;
    }

    public String getPosition_remark() {
        return position_remark;
    }

    public String getPicname() {
        return picname;
    }

    public String getPosition_name() {
        return position_name;
    }

    public String getSpec_name() {
        return spec_name;
    }

    public double getGoods_count() {
        return goods_count;
    }

    public String getTrade_id() {
        return trade_id;
    }

    public void setTrade_id(String trade_id) {
        this.trade_id = trade_id;
    }

    public String getIsbaseunit() {
        return isbaseunit;
    }

    public void setIsbaseunit(String isbaseunit) {
        this.isbaseunit = isbaseunit;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public String getSerial_numbers() {
        return serial_numbers;
    }

    public void setSerial_numbers(String serial_numbers) {
        this.serial_numbers = serial_numbers;
    }

    public String getBsn() {
        return bsn;
    }

    public void setBsn(String bsn) {
        this.bsn = bsn;
    }

    public String getPicurl() {
        return picurl;
    }

    public void setPicurl(String picurl) {
        this.picurl = picurl;
    }

    public String getPic() {
        return pic;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getBstockout() {
        return bstockout;
    }

    public void setBstockout(String bstockout) {
        this.bstockout = bstockout;
    }

    public String getGoods_remark() {
        return goods_remark;
    }

    public void setGoods_remark(String goods_remark) {
        this.goods_remark = goods_remark;
    }

    public boolean isHasUpdateWaveStatu() {
        return hasUpdateWaveStatu;
    }

    public void setHasUpdateWaveStatu(boolean hasUpdateWaveStatu) {
        this.hasUpdateWaveStatu = hasUpdateWaveStatu;
    }

    public String getTradeLayout() {
        return tradeLayout;
    }

    public void setTradeLayout(String tradeLayout) {
        this.tradeLayout = tradeLayout;
    }

    public String getBgit() {
        return bgit;
    }

    public void setBgit(String bgit) {
        this.bgit = bgit;
    }

    public String getTrade_scan_barcode() {
        return trade_scan_barcode;
    }

    public void setTrade_scan_barcode(String trade_scan_barcode) {
        this.trade_scan_barcode = trade_scan_barcode;
    }

    public String getCustomer_remark() {
        return customer_remark;
    }

    public void setCustomer_remark(String customer_remark) {
        this.customer_remark = customer_remark;
    }

    public String getCustomer_servicer_remark() {
        return customer_servicer_remark;
    }

    public void setCustomer_servicer_remark(String customer_servicer_remark) {
        this.customer_servicer_remark = customer_servicer_remark;
    }

    public String getAdd_to_remark() {
        return add_to_remark;
    }

    public void setAdd_to_remark(String add_to_remark) {
        this.add_to_remark = add_to_remark;
    }

    public String getProcessing_time() {
        return processing_time;
    }

    public void setProcessing_time(String processing_time) {
        this.processing_time = processing_time;
    }

    public String getIsChkGift() {
        return isChkGift;
    }

    public void setIsChkGift(String isChkGift) {
        this.isChkGift = isChkGift;
    }

    public int getIsmarked() {
        return ismarked;
    }

    public void setIsmarked(int ismarked) {
        this.ismarked = ismarked;
    }

    public String getBatchinfo() {
        return batchinfo;
    }

    public void setBatchinfo(String batchinfo) {
        this.batchinfo = batchinfo;
    }

    public String getGoods_name2() {
        return goods_name2;
    }

    public void setGoods_name2(String goods_name2) {
        this.goods_name2 = goods_name2;
    }

    public String getGoods_flag() {
        return goods_flag;
    }

    public void setGoods_flag(String goods_flag) {
        this.goods_flag = goods_flag;
    }

    public String getEstimateweight() {
        return estimateweight;
    }

    public void setEstimateweight(String estimateweight) {
        this.estimateweight = estimateweight;
    }

    public boolean isScaned() {
        return isScaned;
    }

    public void setScaned(boolean scaned) {
        isScaned = scaned;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public String getGoodsAlias() {
        return goodsAlias;
    }

    public void setGoodsAlias(String goodsAlias) {
        this.goodsAlias = goodsAlias;
    }

    public String getAssignedPicker() {
        return assignedPicker;
    }

    public void setAssignedPicker(String assignedPicker) {
        this.assignedPicker = assignedPicker;
    }

    public String getbBatch() {
        return bBatch;
    }

    public void setbBatch(String bBatch) {
        this.bBatch = bBatch;
    }

    /**
     * May return null when no list was set, unlike getBatchinfoList.
     */
    public List<BatchinfoBean> getBatchList() {
        return batchList;
    }

    public void setBatchList(List<BatchinfoBean> batchList) {
        this.batchList = batchList;
    }

    public List<BatchinfoBean> getBatchinfoList() {
        // The empty ArrayList is created on each call and not stored, so items added to it are
        // lost; setBatchinfoList is needed to keep a list on the object.
        if(batchinfoList==null)
            return new ArrayList<>();

        // Returns the stored list itself, so changes made through it change this object's list.
        return batchinfoList;
    }
    public void setBatchinfoList(List<BatchinfoBean> batchinfoList) {
        this.batchinfoList = batchinfoList;
    }

    public String getSelectBatchListJsonStr() {
        return selectBatchListJsonStr;
    }

    public void setSelectBatchListJsonStr(String selectBatchListJsonStr) {
        this.selectBatchListJsonStr = selectBatchListJsonStr;
    }

    public String getRecID() {
        return recID;
    }

    public void setRecID(String recID) {
        this.recID = recID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel.writeString accepts null and readString returns null for it, so unset strings
        // survive the round trip as null.
        dest.writeString(fzbarcode);
        dest.writeString(bfit);
        dest.writeString(goods_id);
        dest.writeString(temp_position);
        dest.writeString(goods_name);
        dest.writeString(barcode);
        dest.writeString(spec_id);
        dest.writeString(goods_code);
        dest.writeString(position_remark);
        dest.writeString(picname);
        dest.writeString(position_name);
        dest.writeString(spec_name);
        dest.writeDouble(goods_count);
        dest.writeDouble(goods_downcount);
        dest.writeString(unit);
        dest.writeString(trade_no);
        dest.writeDouble(goods_boxcount);
        dest.writeString(barcode2);
        dest.writeString(trade_id);
        dest.writeString(isbaseunit);
        dest.writeString(tradeNo);
        dest.writeString(serial_numbers);
        dest.writeString(bsn);
        dest.writeString(picurl);
        dest.writeString(bstockout);
        dest.writeString(trade_scan_barcode);
        dest.writeString(customer_remark);
        dest.writeString(customer_servicer_remark);
        dest.writeString(add_to_remark);
        dest.writeString(processing_time);
        dest.writeString(isChkGift);
        dest.writeString(batchinfo);
        dest.writeString(goods_name2);
        dest.writeString(goods_flag);
        dest.writeString(estimateweight);
        dest.writeString(stock);
        dest.writeString(goodsAlias);
        dest.writeString(assignedPicker);
        dest.writeString(bBatch);
        dest.writeString(selectBatchListJsonStr);
        dest.writeString(recID);
    }

    @Override
    public TradeGoods clone() {
        TradeGoods lInstance = null;
        try{
            // Object.clone copies each field value. Strings are immutable, so sharing them changes
            // nothing. batchList and batchinfoList, however, refer to the same list objects in
            // both copies, so adding a batch to one shows in the other.
            lInstance =  (TradeGoods)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
        return lInstance;
    }
}

/*
 * Describes one batch: id, batch number, production and expiration dates as text, stock as text,
 * shelf life, a lock flag, a count and a gift marker. LitePal stores it through DataSupport,
 * Android passes it as a Parcelable, and AllotGoods keeps lists of it. The Parcel constructor and
 * writeToParcel share one field order, and CREATOR connects them.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import org.litepal.crud.DataSupport;

public class BatchinfoBean extends DataSupport implements Parcelable{


    /**
     * ShelfLife is stored as an int, but getShelfLife returns it widened to double while
     * setShelfLife still takes an int; for example, 30 is set and comes back as 30.0.
     */
    private int ShelfLife;
    private String ShelfLifeType;



    private String BatchID;
    private String BatchNo;
    private String ProductionDate;
    private String ExpirationDate;
    private String BatchStock;

    /**
     * The true default means both constructors produce a locked batch until setBatchLocking(false)
     * is called.
     */
    private boolean batchLocking = true; //批号锁定
    private double batchCount;

    /**
     * bGift is not part of the parcel sequence, so a copy rebuilt from a Parcel has it null.
     */
    private String bGift;


    public BatchinfoBean() {
    }

    /**
     * Sets only the id, number and two dates. ShelfLife stays 0, batchCount stays 0.0 and
     * BatchStock stays null until set.
     */
    public BatchinfoBean(String batchID, String batchNo, String productionDate, String expirationDate) {
        BatchID = batchID;
        BatchNo = batchNo;
        ProductionDate = productionDate;
        ExpirationDate = expirationDate;
    }

    public String getBatchID() {
        return BatchID;
    }

    public void setBatchID(String BatchID) {
        this.BatchID = BatchID;
    }

    public String getBatchNo() {
        return BatchNo;
    }

    public void setBatchNo(String BatchNo) {
        this.BatchNo = BatchNo;
    }

    public String getProductionDate() {
        return ProductionDate;
    }

    public void setProductionDate(String ProductionDate) {
        this.ProductionDate = ProductionDate;
    }

    public String getShelfLifeType() {
        return ShelfLifeType;
    }

    public void setShelfLifeType(String shelfLifeType) {
        ShelfLifeType = shelfLifeType;
    }

    public double getShelfLife() {
        return ShelfLife;
    }

    public void setShelfLife(int shelfLife) {
        ShelfLife = shelfLife;
    }

    public String getExpirationDate() {
        return ExpirationDate;
    }

    public void setExpirationDate(String ExpirationDate) {
        this.ExpirationDate = ExpirationDate;
    }

    /**
     * Replaces a null BatchStock with "" and keeps it in the field, so the first read changes
     * state. A later save or parcel then carries "" instead of null.
     */
    public String getBatchStock() {
        if (BatchStock==null){
            BatchStock = "";
        }
        return BatchStock;
    }

    public void setBatchStock(String BatchStock) {
        this.BatchStock = BatchStock;
    }


    public boolean isBatchLocking() {
        return batchLocking;
    }

    public void setBatchLocking(boolean batchLocking) {
        this.batchLocking = batchLocking;
    }

    public double getBatchCount() {
        return batchCount;
    }

    public void setBatchCount(double batchCount) {
        this.batchCount = batchCount;
    }

    public String getbGift() {
        return bGift;
    }

    public void setbGift(String bGift) {
        this.bGift = bGift;
    }

    /**
     * Follows writeToParcel's order, which puts ShelfLifeType before ShelfLife, unlike the field
     * declarations. batchLocking is rebuilt from a byte, where any nonzero value means true.
     */
    protected BatchinfoBean(Parcel in) {
        BatchID = in.readString();
        BatchNo = in.readString();
        ProductionDate = in.readString();
        ShelfLifeType = in.readString();
        ShelfLife = in.readInt();
        ExpirationDate = in.readString();
        BatchStock = in.readString();
        batchLocking = in.readByte() != 0;
        batchCount = in.readDouble();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(BatchID);
        out.writeString(BatchNo);
        out.writeString(ProductionDate);
        out.writeString(ShelfLifeType);
        out.writeInt(ShelfLife);
        out.writeString(ExpirationDate);
        out.writeString(BatchStock);
        out.writeByte((byte) (batchLocking ? 1 : 0));
        out.writeDouble(batchCount);
    }


    /**
     * This is the static CREATOR that Parcelable requires. It delegates to the protected Parcel
     * constructor, and newArray returns a null-filled array of the requested size.
     */
    public static final Creator<BatchinfoBean> CREATOR = new Creator<BatchinfoBean>() {
        @Override
        public BatchinfoBean createFromParcel(Parcel in) {
            return new BatchinfoBean(in);
        }

        @Override
        public BatchinfoBean[] newArray(int size) {
            return new BatchinfoBean[size];
        }
    };

}

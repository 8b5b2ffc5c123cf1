/*
 * Holds a position's name, status, id, stock text and area type, plus an isInventory flag. It can
 * be passed as a Parcel, but only the five strings cross. writeToParcel and the Parcel constructor
 * both use the order name, status, id, wareatype, stock, which differs from the field declaration
 * order.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class Position implements Parcelable {
    private String position_name;
    private String position_status;
    private String position_id;
    private String stock;
    private String wareatype;
    /**
     * Not written to the Parcel, so a Position rebuilt by CREATOR always has this false, whatever
     * the sender held.
     */
    private boolean isInventory; // 此货位是否有货品库存

    /**
     * wareatype is read before stock to mirror writeToParcel. Because both are strings, swapping
     * these two lines would silently exchange their values.
     */
    protected Position(Parcel in) {
        position_name = in.readString();
        position_status = in.readString();
        position_id = in.readString();
        wareatype = in.readString();
        stock = in.readString();
    }

    /**
     * Sets only name and id, so status, stock and wareatype stay null and isInventory stays false.
     */
    public Position(String position_name, String position_id) {
        this.position_name = position_name;
        this.position_id = position_id;
    }

    public String getPosition_name() {
        return position_name;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public String getPosition_status() {
        return position_status;
    }

    public void setPosition_status(String position_status) {
        this.position_status = position_status;
    }

    public String getPosition_id() {
        return position_id;
    }

    public void setPosition_id(String position_id) {
        this.position_id = position_id;
    }

    public String getStock() {
        return stock;
    }

    public void setStock(String stock) {
        this.stock = stock;
    }

    public Position(){}

    public static final Creator<Position> CREATOR = new Creator<Position>() {
        @Override
        public Position createFromParcel(Parcel in) {
            return new Position(in);
        }

        @Override
        public Position[] newArray(int size) {
            return new Position[size];
        }
    };

    public String getWareatype() {
        return wareatype;
    }

    public void setWareatype(String wareatype) {
        this.wareatype = wareatype;
    }

    public boolean isInventory() {
        return isInventory;
    }

    public void setInventory(boolean inventory) {
        isInventory = inventory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(position_name);
        dest.writeString(position_status);
        dest.writeString(position_id);
        dest.writeString(wareatype);
        dest.writeString(stock);
    }
}

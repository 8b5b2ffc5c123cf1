/*
 * Groups a list of PickingGoods under one position name and id, so the whole group can cross
 * Android components as a single Parcel. The list is written with writeTypedList, which calls each
 * PickingGoods.writeToParcel. It is read back with createTypedArrayList using
 * PickingGoods.CREATOR.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class PickingPositionGoods implements Parcelable {

    private String positionName;
    private String positionId;
    private List<PickingGoods> goodsList;

    public PickingPositionGoods() {
    }

    protected PickingPositionGoods(Parcel in) {
        positionName = in.readString();
        positionId = in.readString();
        // Must stay after the two strings to match writeToParcel. A null list is written as a -1
        // length and comes back as null, not as an empty list.
        goodsList = in.createTypedArrayList(PickingGoods.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(positionName);
        dest.writeString(positionId);
        dest.writeTypedList(goodsList);
    }


    public static final Creator<PickingPositionGoods> CREATOR = new Creator<PickingPositionGoods>() {
        @Override
        public PickingPositionGoods createFromParcel(Parcel in) {
            return new PickingPositionGoods(in);
        }

        @Override
        public PickingPositionGoods[] newArray(int size) {
            return new PickingPositionGoods[size];
        }
    };

    public String getPositionName() {
        return positionName;
    }

    public void setPositionName(String positionName) {
        this.positionName = positionName;
    }

    public String getPositionId() {
        return positionId;
    }

    public void setPositionId(String positionId) {
        this.positionId = positionId;
    }

    /**
     * Returns the held list itself, so changes made through it alter this group.
     */
    public List<PickingGoods> getGoodsList() {
        return goodsList;
    }

    public void setGoodsList(List<PickingGoods> goodsList) {
        this.goodsList = goodsList;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}

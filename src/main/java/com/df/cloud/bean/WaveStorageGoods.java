package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A shelf with the count of goods waiting to be allocated on it (goods_list of
 * wdgj.com.shelf.goodscount), chosen for an area allocation wave. selectFlag 1 marks a chosen shelf;
 * the shelves are handed back to the wave screen as Parcelables.
 */
public class WaveStorageGoods implements Parcelable {
    private String id;
    private String position_name;
    private String goods_count;
    private int selectFlag;

    public WaveStorageGoods() {
    }

    protected WaveStorageGoods(Parcel in) {
        id = in.readString();
        position_name = in.readString();
        goods_count = in.readString();
        selectFlag = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(position_name);
        dest.writeString(goods_count);
        dest.writeInt(selectFlag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WaveStorageGoods> CREATOR = new Creator<WaveStorageGoods>() {
        @Override
        public WaveStorageGoods createFromParcel(Parcel in) {
            return new WaveStorageGoods(in);
        }

        @Override
        public WaveStorageGoods[] newArray(int size) {
            return new WaveStorageGoods[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPosition_name() {
        return position_name;
    }

    public void setPosition_name(String position_name) {
        this.position_name = position_name;
    }

    public String getGoods_count() {
        return goods_count;
    }

    public void setGoods_count(String goods_count) {
        this.goods_count = goods_count;
    }

    public int getSelectFlag() {
        return selectFlag;
    }

    public void setSelectFlag(int selectFlag) {
        this.selectFlag = selectFlag;
    }
}

/*
 * Pairs one serial number with its remark and can travel in a Parcel. SerialNumberGoods rebuilds
 * its remark list through this class's CREATOR.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class SnAndRemarkBean implements Parcelable {
    /**
     * 序列号sn
     */
    private String sn;
    /**
     * 备注
     */
    private String remark;

    public SnAndRemarkBean(String sn, String remark) {
        this.sn = sn;
        this.remark = remark;
    }

    public SnAndRemarkBean() {
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes sn and then remark; the Parcel constructor reads them back in that order, and
        // either may be null.
        dest.writeString(this.sn);
        dest.writeString(this.remark);
    }

    protected SnAndRemarkBean(Parcel in) {
        this.sn = in.readString();
        this.remark = in.readString();
    }

    /**
     * SerialNumberGoods passes this CREATOR to createTypedArrayList to rebuild its list.
     */
    public static final Creator<SnAndRemarkBean> CREATOR = new Creator<SnAndRemarkBean>() {
        @Override
        public SnAndRemarkBean createFromParcel(Parcel source) {
            return new SnAndRemarkBean(source);
        }

        @Override
        public SnAndRemarkBean[] newArray(int size) {
            return new SnAndRemarkBean[size];
        }
    };
}

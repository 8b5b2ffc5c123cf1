/*
 * Holds the summary of one picking wave: ids, creation time, trade count, type, status, binding,
 * cart number, and logistics and shop names, plus six further fields. It is Parcelable so it can
 * be handed between Android components. writeToParcel and the Parcel constructor move only the
 * first 12 fields, in declaration order, so the six fields from waveLayout on arrive as null, 0 or
 * false in the rebuilt copy. toString prints only the first seven fields.
 */
package com.df.cloud.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Implements Parcelable so instances can travel in an Intent or Bundle; the static CREATOR is what
 * Android looks up to rebuild them.
 */
public class WaveContent implements Parcelable {
    private String wellenid;
    private String wellenno;
    private String createtime;
    private String tradenum;
    private String wellentype;
    private String wavestatus;
    private String bindstatus;
    private String pickcart;//推车编号
    private String logisticname;//物流名称
    private String prepackagingno;//快递
    private String shopname;
    private String flagname;//快递公司名称
    private String waveLayout;//交接区
    private String postatus;// 波次操作状态  0：正常   1：拣货中  3：拣货异常
    private String routenolist;//路线列表(默认数量)
    private String waveschemaname;
    private int GoodsKinds;//波次包含商品种类
    private boolean hasUpdateWaveStatu;//是否已经更新过该 波次状态

    /**
     * Reads the strings in the exact order writeToParcel writes them, wellenid first and flagname
     * twelfth. Changing the order on one side only puts values in the wrong fields without any
     * error; for example, swapping the first two reads would put the wave number into wellenid and
     * the id into wellenno.
     */
    protected WaveContent(Parcel in) {
        wellenid = in.readString();
        wellenno = in.readString();
        createtime = in.readString();
        tradenum = in.readString();
        wellentype = in.readString();
        wavestatus = in.readString();
        bindstatus = in.readString();
        pickcart = in.readString();
        logisticname = in.readString();
        prepackagingno = in.readString();
        shopname = in.readString();
        flagname = in.readString();
    }

    /**
     * createFromParcel delegates to the Parcel constructor, and newArray returns an array of size
     * slots, all null.
     */
    public static final Creator<WaveContent> CREATOR = new Creator<WaveContent>() {
        @Override
        public WaveContent createFromParcel(Parcel in) {
            return new WaveContent(in);
        }

        @Override
        public WaveContent[] newArray(int size) {
            return new WaveContent[size];
        }
    };

    public String getWellenid() {
        return wellenid;
    }

    public void setWellenid(String wellenid) {
        this.wellenid = wellenid;
    }

    public String getWellenno() {
        return wellenno;
    }

    public void setWellenno(String wellenno) {
        this.wellenno = wellenno;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getTradenum() {
        return tradenum;
    }

    public void setTradenum(String tradenum) {
        this.tradenum = tradenum;
    }

    public String getWellentype() {
        return wellentype;
    }

    public void setWellentype(String wellentype) {
        this.wellentype = wellentype;
    }

    public String getWavestatus() {
        return wavestatus;
    }

    public void setWavestatus(String wavestatus) {
        this.wavestatus = wavestatus;
    }

    public String getBindstatus() {
        return bindstatus;
    }

    public void setBindstatus(String bindstatus) {
        this.bindstatus = bindstatus;
    }

    public String getPickcart() {
        return pickcart;
    }

    public void setPickcart(String pickcart) {
        this.pickcart = pickcart;
    }

    public String getLogisticname() {
        return logisticname;
    }

    public void setLogisticname(String logisticname) {
        this.logisticname = logisticname;
    }

    public String getPrepackagingno() {
        return prepackagingno;
    }

    public void setPrepackagingno(String prepackagingno) {
        this.prepackagingno = prepackagingno;
    }

    public String getShopname() {
        return shopname;
    }

    public void setShopname(String shopname) {
        this.shopname = shopname;
    }

    public String getFlagname() {
        return flagname;
    }

    public void setFlagname(String flagname) {
        this.flagname = flagname;
    }

    public boolean isHasUpdateWaveStatu() {
        return hasUpdateWaveStatu;
    }

    public void setHasUpdateWaveStatu(boolean hasUpdateWaveStatu) {
        this.hasUpdateWaveStatu = hasUpdateWaveStatu;
    }

    public String getWaveLayout() {
        return waveLayout;
    }

    public void setWaveLayout(String waveLayout) {
        this.waveLayout = waveLayout;
    }

    public String getPostatus() {
        return postatus;
    }

    public void setPostatus(String postatus) {
        this.postatus = postatus;
    }

    public String getRoutenolist() {
        return routenolist;
    }

    public void setRoutenolist(String routenolist) {
        this.routenolist = routenolist;
    }

    public String getWaveschemaname() {
        return waveschemaname;
    }

    public void setWaveschemaname(String waveschemaname) {
        this.waveschemaname = waveschemaname;
    }

    public int getGoodsKinds() {
        return GoodsKinds;
    }

    public void setGoodsKinds(int GoodsKinds) {
        this.GoodsKinds = GoodsKinds;
    }

    /**
     * Covers wellenid through bindstatus only, so cart, logistics, shop, layout, status and kind
     * values never appear in logs built from it. A null field prints as the text null inside the
     * quotes, e.g. wellenid='null'.
     */
    @Override
    public String toString() {
        return "WaveContent{" +
                "wellenid='" + wellenid + '\'' +
                ", wellenno='" + wellenno + '\'' +
                ", createtime='" + createtime + '\'' +
                ", tradenum='" + tradenum + '\'' +
                ", wellentype='" + wellentype + '\'' +
                ", wavestatus='" + wavestatus + '\'' +
                ", bindstatus='" + bindstatus + '\'' +
                '}';
    }

    /**
     * Leaves every field at its Java default (null strings, 0 for GoodsKinds, false for the flag),
     * so every value has to come through setters.
     */
    public WaveContent() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(wellenid);
        dest.writeString(wellenno);
        dest.writeString(createtime);
        dest.writeString(tradenum);
        dest.writeString(wellentype);
        dest.writeString(wavestatus);
        dest.writeString(bindstatus);
        dest.writeString(pickcart);
        dest.writeString(logisticname);
        dest.writeString(prepackagingno);
        dest.writeString(shopname);
        dest.writeString(flagname);
    }
}

/*
 * Holds one goods line as a mutable bean: identifiers, names, barcode, quantities, positions,
 * order and wave data, and customer and warehouse names. Each accessor reads or writes exactly one
 * field. Several accessor names differ from their fields: goodsno, goodsname, spacename, goodid
 * and specid map onto goods_code, goods_name, spec_name, goods_id and spec_id. Quantities and
 * stock are doubles, ids such as goods_id and spec_id are ints defaulting to 0, and toString dumps
 * every field.
 */
package com.df.cloud.bean;

public class Goods  {

    public int getCurstatus() {
        return curstatus;
    }

    public void setCurstatus(int curstatus) {
        this.curstatus = curstatus;
    }

    /**
     * curstatus is an int that reads as 0 when never set; nothing here restricts its range.
     */
    private int curstatus;

    public String getGoodstype() {
        return goodstype;
    }

    public void setGoodstype(String goodstype) {
        this.goodstype = goodstype;
    }

    private String goodstype;


    public double getStock() {
        return stock;
    }

    public void setStock(double stock) {
        this.stock = stock;
    }

    private double stock;

    public String getInpostionid() {
        return inpostionid;
    }

    public void setInpostionid(String inpostionid) {
        this.inpostionid = inpostionid;
    }

    public String getOutpostionid() {
        return outpostionid;
    }

    public void setOutpostionid(String outpostionid) {
        this.outpostionid = outpostionid;
    }

    private String inpostionid;
    private String outpostionid;

    public String getPostionid() {
        return postionid;
    }

    public void setPostionid(String postionid) {
        this.postionid = postionid;
    }

    private String postionid;

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    private String tradeid;


    public int getWaveno() {
        return waveno;
    }

    public void setWaveno(int waveno) {
        this.waveno = waveno;
    }

    public String getPostno() {
        return postno;
    }

    public void setPostno(String postno) {
        this.postno = postno;
    }

    private String postno;
    private int waveno;

    public int getCustomer_id() {
        return customer_id;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getWarehouse_name() {
        return warehouse_name;
    }

    public void setWarehouse_name(String warehouse_name) {
        this.warehouse_name = warehouse_name;
    }

    private int customer_id;
    private String customer_name;
    private String warehouse_name;

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Reads goods_code, not a field named goodsno. Accessor-based bean tools expose this as the
     * goodsno property, while field-based ones see goods_code, so renaming either side changes the
     * name a serializer uses.
     */
    public String getGoodsno() {
        return goods_code;
    }

    public void setGoodsno(String goodsno) {
        this.goods_code = goodsno;
    }

    public String getGoodsname() {
        return goods_name;
    }

    public void setGoodsname(String goodsname) {
        this.goods_name = goodsname;
    }

    /**
     * Spelled spacename but backed by spec_name; callers must use this accessor name to reach the
     * spec name.
     */
    public String getSpacename() {
        return spec_name;
    }

    public void setSpacename(String spacename) {
        this.spec_name = spacename;
    }

    /**
     * goods_id and spec_id are ints, so ids are limited to the int range and an unset id reads as
     * 0 rather than null.
     */
    public int getGoodid() {
        return goods_id;
    }

    public void setGoodid(int goodid) {
        this.goods_id = goodid;
    }

    public int getSpecid() {
        return spec_id;
    }

    public void setSpecid(int specid) {
        this.spec_id = specid;
    }

    /**
     * Quantities are doubles, so fractional amounts are kept: setNum(2.5) followed by getNum()
     * returns 2.5. Sums of such values can drift by rounding, so comparing them for exact equality
     * may fail.
     */
    public double getNum() {
        return num;
    }

    public void setNum(double num) {
        this.num = num;
    }

    public double getPlannum() {
        return plannum;
    }

    public void setPlannum(double plannum) {
        this.plannum = plannum;
    }

    public double getDownnum() {
        return downnum;
    }

    public void setDownnum(double downnum) {
        this.downnum = downnum;
    }

    public double getNochknum() {
        return nochknum;
    }

    public void setNochknum(double nochknum) {
        this.nochknum = nochknum;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getPostion() {
        return postion;
    }

    public void setPostion(String postion) {
        this.postion = postion;
    }

    public String getInpostion() {
        return inpostion;
    }

    public void setInpostion(String inpostion) {
        this.inpostion = inpostion;
    }

    public String getOutpostion() {
        return outpostion;
    }

    public void setOutpostion(String outpostion) {
        this.outpostion = outpostion;
    }

    private String barcode;//条码
    private String goods_code;
    private String goods_name;//商品名称
    private String spec_name;//规格名称
    private String fzbarcode;//辅助条码
    private int goods_id;
    private int spec_id;
    private double num;
    private double plannum;//已上传数量
    private double downnum;//没有拣货的数量
    private double nochknum;//没有复核的数量
    private String unit;

    /**
     * postion, inpostion and outpostion are String fields separate from postionid, inpostionid and
     * outpostionid; setting one never updates the other.
     */
    private String postion;
    private String inpostion;
    private String outpostion;

    /**
     * Builds a one-line dump of every field. Strings are wrapped in single quotes and numbers are
     * bare, so an unset name prints as goods_name='null', an unset id as goods_id=0 and an unset
     * stock as stock=0.0. It reads fields directly, so values appear under field names such as
     * goods_code rather than accessor names.
     */
    @Override
    public String toString() {
        return "Goods{" +
                "customer_id=" + customer_id +
                ", customer_name='" + customer_name + '\'' +
                ", warehouse_name='" + warehouse_name + '\'' +
                ", goods_code='" + goods_code + '\'' +
                ", goods_name='" + goods_name + '\'' +
                ", spec_name='" + spec_name + '\'' +
                ", barcode='" + barcode + '\'' +
                ", fzbarcode='" + fzbarcode + '\'' +
                ", goods_id=" + goods_id +
                ", spec_id=" + spec_id +
                ", num=" + num +
                ", plannum=" + plannum +
                ", downnum=" + downnum +
                ", nochknum=" + nochknum +
                ", unit='" + unit + '\'' +
                ", postion='" + postion + '\'' +
                ", inpostion='" + inpostion + '\'' +
                ", outpostion='" + outpostion + '\'' +
                ", waveno=" + waveno +
                ", postno='" + postno + '\'' +
                ", tradeid='" + tradeid + '\'' +
                ", postionid='" + postionid + '\'' +
                ", inpostionid='" + inpostionid + '\'' +
                ", outpostionid='" + outpostionid + '\'' +
                ", curstatus=" + curstatus +
                ", goodstype='" + goodstype + '\'' +
                ", stock=" + stock +
                '}';
    }
}

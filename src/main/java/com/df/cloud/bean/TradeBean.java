/*
 * Carries one trade order record: order and wave identifiers, stock-out and freeze status,
 * logistics name, warehouse, expected and measured weights, print template choice, weight-check
 * settings and its goods lines. It is a plain object, not a LitePal model, and every method just
 * reads or writes one field. Weights and counts are kept as strings and the weight-check settings
 * as numbers, and nothing here compares or computes with them.
 */
package com.df.cloud.bean;

import java.util.List;

public class TradeBean {


    /**
     * tradeno : CK1811180451530556
     * tradeid : 643865429213728165
     * waveid : 493712433853137928
     * bstockout : 2
     * warehouseid : 581059316319823104
     * nickname : 测试账户推送
     * packageweight : 0.130
     * goodsweight : 0.000
     * estimateweight : 0.130
     * deviateweight : 0.000
     * warntype : 2
     * printpos : 7
     * waveorderpos : 激光机-1
     */

    private String tradeno;
    /**
     * Ids are Strings: the sample values have 18 digits, and a double cannot represent every
     * integer that large, so keeping text preserves each digit.
     */
    private String tradeid;
    private String waveid;

    /**
     * tradestatus : 2
     * freezereason : 系统冻结单据
     */

    private int tradestatus;
    private String freezereason;

    /**
     * An int, so an order whose status was never set reads 0 rather than null.
     */
    public int getTradestatus() {
        return tradestatus;
    }

    public void setTradestatus(int tradestatus) {
        this.tradestatus = tradestatus;
    }

    public String getFreezereason() {
        return freezereason;
    }

    public void setFreezereason(String freezereason) {
        this.freezereason = freezereason;
    }

    /**
     * logisticname : 圆通快递
     */

    private String logisticname;

    public String getLogisticname() {
        return logisticname;
    }

    public void setLogisticname(String logisticname) {
        this.logisticname = logisticname;
    }

    /**
     * alltotal : 7
     */

    private String alltotal;

    /**
     * sndtime, bstockout and the other fields here are Strings even where the sample values are
     * numbers, so they need parsing before any arithmetic.
     */
    private String sndtime;
    private String bstockout;
    private String warehouseid;
    private String nickname;
    private String warehousename;

    /**
     * 包装重量
     */
    private String packageweight;
    /**
     * 商品重量
     */
    private String goodsweight;
    /**
     * 预计总重量
     */
    private String estimateweight;
    /**
     * 总重量偏差
     */
    private String deviateweight;

    /**
     * 如果第一次提交超重，返回超重类型 0默认超重，1缺货单超重，2出货明细超重
     */
    private String warntype;
    /**
     * 打印模板编号；如7、8、9等...
     * 如果为空对应的值就为空，不能设为默认
     */
    private String printpos;
    /**
     * 打印模板字符串  "激光机-1"
     * 如果为空对应的值就为空，不能设为默认
     */
    private String waveorderpos;
    /**
     * 订单详情
     */
    private List<TradeGoods> goods_list;

    /**
     * Declared explicitly because the two-argument constructor below would otherwise leave the
     * class without a no-argument constructor; it leaves every field at null or 0.
     */
    public TradeBean() {

    }

    /**
     * Sets only the order number and the print template string; goods_list stays null and the
     * numeric settings stay 0 until their setters run.
     */
    public TradeBean(String tradeno, String waveorderpos) {
        this.tradeno = tradeno;
        this.waveorderpos = waveorderpos;
    }

    /**
     * 是否需要门店收货
     */
    private int ispostno;

    /**
     * An int that reads 0 until set; the setter does not restrict it to particular values.
     */
    public int getIspostno() {
        return ispostno;
    }

    public void setIspostno(int ispostno) {
        this.ispostno = ispostno;
    }

    /**
     * estimateweight2 : 17200.000
     */

    private String estimateweight2;
    /**
     * 波次单称重设置;0：不启用；1：启用；2：启用并强制复秤
     */
    private int bWeightChkNew;
    /**
     * 称重类型;0：默认为按预设重量误差；1：按百分比误差
     */
    private int weightChkType;
    /**
     * 误差范围起始
     */
    private double weightChkOffSetBeginNew;
    /**
     * 误差范围终止
     */
    private double weightChkOffSetEndNew;
    public String getAlltotal() {
        return alltotal;
    }

    public void setAlltotal(String alltotal) {
        this.alltotal = alltotal;
    }

    public String getSndtime() {
        return sndtime;
    }

    public void setSndtime(String sndtime) {
        this.sndtime = sndtime;
    }

    public String getTradeno() {
        return tradeno;
    }

    public void setTradeno(String tradeno) {
        this.tradeno = tradeno;
    }

    public String getTradeid() {
        return tradeid;
    }

    public void setTradeid(String tradeid) {
        this.tradeid = tradeid;
    }

    public String getWaveid() {
        return waveid;
    }

    public void setWaveid(String waveid) {
        this.waveid = waveid;
    }

    public String getBstockout() {
        return bstockout;
    }

    public void setBstockout(String bstockout) {
        this.bstockout = bstockout;
    }

    public String getWarehouseid() {
        return warehouseid;
    }

    public void setWarehouseid(String warehouseid) {
        this.warehouseid = warehouseid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getWarehousename() {
        return warehousename;
    }

    public void setWarehousename(String warehousename) {
        this.warehousename = warehousename;
    }

    public String getPackageweight() {
        return packageweight;
    }

    public void setPackageweight(String packageweight) {
        this.packageweight = packageweight;
    }

    public String getGoodsweight() {
        return goodsweight;
    }

    public void setGoodsweight(String goodsweight) {
        this.goodsweight = goodsweight;
    }

    public String getEstimateweight() {
        return estimateweight;
    }

    public void setEstimateweight(String estimateweight) {
        this.estimateweight = estimateweight;
    }

    public String getDeviateweight() {
        return deviateweight;
    }

    public void setDeviateweight(String deviateweight) {
        this.deviateweight = deviateweight;
    }

    /**
     * Returned as the raw String, so the documented type codes 0, 1 and 2 compare as text, not
     * numbers.
     */
    public String getWarntype() {
        return warntype;
    }

    public void setWarntype(String warntype) {
        this.warntype = warntype;
    }

    public String getPrintpos() {
        return printpos;
    }

    public void setPrintpos(String printpos) {
        this.printpos = printpos;
    }

    public String getWaveorderpos() {
        return waveorderpos;
    }

    public void setWaveorderpos(String waveorderpos) {
        this.waveorderpos = waveorderpos;
    }

    /**
     * Returns the field itself, which is null for any instance whose list was never set, including
     * objects from either constructor.
     */
    public List<TradeGoods> getGoods_list() {
        return goods_list;
    }

    public void setGoods_list(List<TradeGoods> goods_list) {
        this.goods_list = goods_list;
    }


    /**
     * A second estimated weight String; nothing here relates it to estimateweight.
     */
    public String getEstimateweight2() {
        return estimateweight2;
    }

    public void setEstimateweight2(String estimateweight2) {
        this.estimateweight2 = estimateweight2;
    }

    /**
     * The range 0 to 2 is only documented; the setter accepts any int.
     */
    public int getbWeightChkNew() {
        return bWeightChkNew;
    }

    public void setbWeightChkNew(int bWeightChkNew) {
        this.bWeightChkNew = bWeightChkNew;
    }

    public int getWeightChkType() {
        return weightChkType;
    }

    public void setWeightChkType(int weightChkType) {
        this.weightChkType = weightChkType;
    }

    /**
     * The begin and end bounds are stored as given; nothing here checks that begin is not above
     * end, or reads weightChkType to decide whether they are weights or percentages.
     */
    public double getWeightChkOffSetBeginNew() {
        return weightChkOffSetBeginNew;
    }

    public void setWeightChkOffSetBeginNew(double weightChkOffSetBeginNew) {
        this.weightChkOffSetBeginNew = weightChkOffSetBeginNew;
    }

    public double getWeightChkOffSetEndNew() {
        return weightChkOffSetEndNew;
    }

    public void setWeightChkOffSetEndNew(double weightChkOffSetEndNew) {
        this.weightChkOffSetEndNew = weightChkOffSetEndNew;
    }
}

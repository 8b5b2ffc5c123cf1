/*
 * Holds one return order of the server's list as text fields only, filled through the setters.
 * trade_status stays the code string, so turning it into a shown label is left to the caller.
 */
package com.df.cloud.bean;

/**
 * A sales return order (sellback_orders of wdgj.pda.sellback.list). trade_status "0" to "4" is
 * shown as 待收货, 待结算, 被取消, 已完成, 待审核.
 */
public class ReturnOrder {
    private String trade_id;
    private String trade_no;
    /**
     * Kept as the code string; a value outside "0" to "4" is stored as it is and has no label
     * here.
     */
    private String trade_status;
    private String trade_remark;
    /**
     * Text as sent; no date parsing or format check is done here.
     */
    private String reg_time;
    private String nickname;
    private String customername;

    public String getTrade_id() {
        return trade_id;
    }

    public void setTrade_id(String trade_id) {
        this.trade_id = trade_id;
    }

    public String getTrade_no() {
        return trade_no;
    }

    public void setTrade_no(String trade_no) {
        this.trade_no = trade_no;
    }

    public String getTrade_status() {
        return trade_status;
    }

    public void setTrade_status(String trade_status) {
        this.trade_status = trade_status;
    }

    public String getTrade_remark() {
        return trade_remark;
    }

    public void setTrade_remark(String trade_remark) {
        this.trade_remark = trade_remark;
    }

    public String getReg_time() {
        return reg_time;
    }

    public void setReg_time(String reg_time) {
        this.reg_time = reg_time;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getCustomername() {
        return customername;
    }

    public void setCustomername(String customername) {
        this.customername = customername;
    }
}

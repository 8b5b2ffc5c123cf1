package com.df.cloud.bean;

/**
 * A record flag of the server (wdgj.pda.recordflag.query): its id and name. Id "0" is the "无" entry
 * that clears the flag.
 */
public class FlagBean {
    private String flagid;
    private String flagname;

    public FlagBean() {
    }

    public FlagBean(String flagid, String flagname) {
        this.flagid = flagid;
        this.flagname = flagname;
    }

    public String getFlagid() {
        return flagid;
    }

    public void setFlagid(String flagid) {
        this.flagid = flagid;
    }

    public String getFlagname() {
        return flagname;
    }

    public void setFlagname(String flagname) {
        this.flagname = flagname;
    }
}

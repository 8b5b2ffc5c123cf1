package com.df.cloud.bean;

/**
 * The XML answer of wdgj.com.trade.collect (creating waves): genwavetotal is the number of waves
 * created, client the client named in the success dialog.
 */
public class WaveCreatRes extends BaseResponseBean.Response {
    private int genwavetotal;
    private String client;

    public int getGenwavetotal() {
        return genwavetotal;
    }

    public String getClient() {
        return client;
    }
}

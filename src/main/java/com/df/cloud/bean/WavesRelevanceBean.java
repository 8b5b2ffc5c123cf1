package com.df.cloud.bean;

/**
 * A wave of a client's collection (wellenlist of wdgj.com.clientwave.query), bound to a box barcode
 * one after another: the wave's fields, its number recno, and bindstatus "1" once bound.
 */
public class WavesRelevanceBean extends WaveContent {
    private String recno;

    public String getRecno() {
        return recno;
    }

    public void setRecno(String recno) {
        this.recno = recno;
    }
}

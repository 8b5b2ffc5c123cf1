/*
 * A LitePal-stored record of one goods line in a wave. It holds the wave number as an int, post
 * and order numbers, two quantities as doubles, and a barcode.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

public class OrderInfoGoods extends DataSupport {

    private int waveno;
    private String postno;
    private String orderno;
    /**
     * Both quantities are doubles starting at 0.0, so an unset line reads as zero rather than
     * null.
     */
    private double nochknum;
    private double plannum;
    private String barcode;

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

    public String getOrderno() {
        return orderno;
    }

    public void setOrderno(String orderno) {
        this.orderno = orderno;
    }

    public double getNochknum() {
        return nochknum;
    }

    public void setNochknum(double nochknum) {
        this.nochknum = nochknum;
    }

    public double getPlannum() {
        return plannum;
    }

    public void setPlannum(double plannum) {
        this.plannum = plannum;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    /**
     * Produces a single-line text form and quotes waveno even though it is an int. Wave 3 with
     * plannum 2 prints "waveno='3'" and "plannum=2.0".
     */
    @Override
    public String toString() {
        return "OrderInfoGoods{" +
                "waveno='" + waveno + '\'' +
                ", postno='" + postno + '\'' +
                ", orderno='" + orderno + '\'' +
                ", nochknum=" + nochknum +
                ", plannum=" + plannum +
                ", barcode='" + barcode + '\'' +
                '}';
    }
}

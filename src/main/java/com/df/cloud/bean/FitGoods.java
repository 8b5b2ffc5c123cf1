/*
 * Holds one fitgoods entry as a mutable bean of eight String fields, including three price values
 * and a barcode, with one getter and setter per field and no validation.
 */
package com.df.cloud.bean;

public class FitGoods {
    private String fitgoods_id;
    private String fitgoods_no;
    private String fitgoods_name;
    private String price_detail;
    private String price_wholesale;

    public String getFitgoods_id() {
        return fitgoods_id;
    }

    public void setFitgoods_id(String fitgoods_id) {
        this.fitgoods_id = fitgoods_id;
    }

    public String getFitgoods_no() {
        return fitgoods_no;
    }

    public void setFitgoods_no(String fitgoods_no) {
        this.fitgoods_no = fitgoods_no;
    }

    public String getFitgoods_name() {
        return fitgoods_name;
    }

    public void setFitgoods_name(String fitgoods_name) {
        this.fitgoods_name = fitgoods_name;
    }

    /**
     * Prices are stored as text, so "12.50", "" and null are all accepted as given; converting
     * them to numbers is left to the caller.
     */
    public String getPrice_detail() {
        return price_detail;
    }

    public void setPrice_detail(String price_detail) {
        this.price_detail = price_detail;
    }

    public String getPrice_wholesale() {
        return price_wholesale;
    }

    public void setPrice_wholesale(String price_wholesale) {
        this.price_wholesale = price_wholesale;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getPrice_member() {
        return price_member;
    }

    public void setPrice_member(String price_member) {
        this.price_member = price_member;
    }

    /**
     * goods_list is a single String rather than a collection; any splitting into items happens
     * outside this class.
     */
    public String getGoods_list() {
        return goods_list;
    }

    public void setGoods_list(String goods_list) {
        this.goods_list = goods_list;
    }

    private String barcode;
    private String price_member;

    private String goods_list ;
}

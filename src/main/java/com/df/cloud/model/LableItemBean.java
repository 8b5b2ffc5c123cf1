/*
 * Holds a label entry: an int resId, an int lableId and a text lablel, filled by the full
 * constructor or by setters.
 */
package com.df.cloud.model;

public class LableItemBean {

    private int resId; //标签


    private int lableId;


    private String lablel; //标签名称(备注)

    public LableItemBean() {}

    public LableItemBean(int resId, int lableId, String lablel) {
        this.resId = resId;
        this.lableId = lableId;
        this.lablel = lablel;

    }

    public int getLableId() {
        return lableId;
    }

    public void setLableId(int lableId) {
        this.lableId = lableId;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public String getLablel() {
        return lablel;
    }

    public void setLablel(String lablel) {
        this.lablel = lablel;
    }

    /**
     * Formats as {resId=1, lableId=2, lablel='x'}; a null lablel prints as 'null' inside the
     * quotes.
     */
    @Override
    public String toString() {
        return "{" +
                "resId=" + resId +
                ", lableId=" + lableId +
                ", lablel='" + lablel + '\'' +
                '}';
    }
}

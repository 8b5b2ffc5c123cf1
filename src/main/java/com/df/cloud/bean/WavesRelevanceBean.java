package com.df.cloud.bean;

/**
 * A wave to bind to a cart (wellenlist): the wave's fields and its cart number recno.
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

package com.df.cloud.bean;

/**
 * A key and value row of the server's datalist answers (wdgj.pda.keyvalue.list,
 * wdgj.com.getsysconfig, wdgj.pda.package.list). Package types carry their weight too.
 */
public class PreciseInfo {
    private String key;
    private String value;
    private String weight;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getWeight() {
        return weight;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }
}

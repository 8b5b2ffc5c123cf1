/*
 * Pairs a class name with a label list held as one String, with plain getters and setters and no
 * parsing or checks.
 */
package com.df.cloud.bean;

public class AllLableBean {
    private String className;
    private String lableList;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getLableList() {
        return lableList;
    }

    public void setLableList(String lableList) {
        this.lableList = lableList;
    }
}

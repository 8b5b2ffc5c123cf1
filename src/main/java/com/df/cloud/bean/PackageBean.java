/*
 * Holds four strings set through the constructor and setters, and its only logic keeps the remark
 * from ever reading as null.
 */
package com.df.cloud.bean;

import android.text.TextUtils;

public class PackageBean {

    private String logsticNo;
    private String logsticCompany;
    private String regsitTime;
    private String remark;
    /**
     * The constructor sets three of the four fields. remark stays null until setRemark is called.
     */
    public PackageBean(String logsticNo,String logsticCompany,String regsitTime){
        this.logsticNo = logsticNo;
        this.logsticCompany = logsticCompany;
        this.regsitTime = regsitTime;
    }

    public String getLogsticNo() {
        return logsticNo;
    }

    public void setLogsticNo(String logsticNo) {
        this.logsticNo = logsticNo;
    }

    public String getLogsticCompany() {
        return logsticCompany;
    }

    public void setLogsticCompany(String logsticCompany) {
        this.logsticCompany = logsticCompany;
    }

    public String getRegsitTime() {
        return regsitTime;
    }

    public void setRegsitTime(String regsitTime) {
        this.regsitTime = regsitTime;
    }

    public String getRemark(){
        // TextUtils.isEmpty is true for both null and "", so either comes back as "". Callers can
        // show or concatenate the remark without a null check.
        if (TextUtils.isEmpty(remark)){
            return "";
        }
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}

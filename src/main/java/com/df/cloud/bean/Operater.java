/*
 * A LitePal-stored operator record with a name, account name and three role flags kept as strings.
 * By the field comments, "1" marks the operator as packager, picker or stuffer.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

public class Operater extends DataSupport{

    private String name;
    private String ispackager; // 1是否为打包人
    private String ispicker;  // 1是否为拣货人

    /**
     * Must be written out because declaring the three-argument constructor removes Java's implicit
     * no-argument one.
     */
    public Operater(){}

    /**
     * Sets the name and two role flags only, leaving accountname and isstuffer null until their
     * setters are called.
     */
    public Operater(String name, String ispackager, String ispicker) {
        this.name = name;
        this.ispackager = ispackager;
        this.ispicker = ispicker;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIspackager() {
        return ispackager;
    }

    public void setIspackager(String ispackager) {
        this.ispackager = ispackager;
    }

    public String getIspicker() {
        return ispicker;
    }

    public void setIspicker(String ispicker) {
        this.ispicker = ispicker;
    }

    /**
     * Although declared after the accessors above, these fields belong to the same record and are
     * stored by LitePal like the others.
     */
    private String accountname;
    private String isstuffer;// 是否为包装人 1为是

    public String getAccountname() {
        return accountname;
    }

    public void setAccountname(String accountname) {
        this.accountname = accountname;
    }

    public String getIsstuffer() {
        return isstuffer;
    }

    public void setIsstuffer(String isstuffer) {
        this.isstuffer = isstuffer;
    }
}

/*
 * Stores a server name, address and port as three strings in a LitePal-backed table, since it
 * extends DataSupport. The port is text, so callers must parse it before using it as a number.
 */
package com.df.cloud.bean;

import org.litepal.crud.DataSupport;

public class PcInfo extends DataSupport {
    private String srvname;
    private String srvip;
    private String srvport;


    public String getSrvname() {
        return srvname;
    }

    public void setSrvname(String srvname) {
        this.srvname = srvname;
    }

    public String getSrvip() {
        return srvip;
    }

    public void setSrvip(String srvip) {
        this.srvip = srvip;
    }

    public String getSrvport() {
        return srvport;
    }

    public void setSrvport(String srvport) {
        this.srvport = srvport;
    }
}

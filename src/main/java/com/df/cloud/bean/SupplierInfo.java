/*
 * Holds one supplier of the server's list as three text fields set through the setters.
 */
package com.df.cloud.bean;

/**
 * A supplier (provider_info_list). bBlockUp "True" marks one that is blocked and not offered.
 */
public class SupplierInfo {
    private String provider_id;
    private String provider_name;
    /**
     * Kept as text; nothing here turns it into a boolean, so callers compare the string itself.
     */
    private String bBlockUp;

    public String getProvider_id() {
        return provider_id;
    }

    public void setProvider_id(String provider_id) {
        this.provider_id = provider_id;
    }

    public String getProvider_name() {
        return provider_name;
    }

    public void setProvider_name(String provider_name) {
        this.provider_name = provider_name;
    }

    public String getbBlockUp() {
        return bBlockUp;
    }

    public void setbBlockUp(String bBlockUp) {
        this.bBlockUp = bBlockUp;
    }
}

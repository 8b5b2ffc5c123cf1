/*
 * Holds one shop's identifier, name and type as strings, plus an isChecked flag that is false
 * until setChecked changes it.
 */
package com.df.cloud.bean;

public class ShopBean {
    private String ShopID;
    private String ShopName;
    private String ShopType;
    private boolean isChecked;

    public String getShopID() {
        return ShopID;
    }

    public void setShopID(String shopID) {
        ShopID = shopID;
    }

    public String getShopName() {
        return ShopName;
    }

    public void setShopName(String shopName) {
        ShopName = shopName;
    }

    public String getShopType() {
        return ShopType;
    }

    public void setShopType(String shopType) {
        ShopType = shopType;
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Follows the JavaBean boolean naming style, isChecked/setChecked, rather than getIsChecked.
     */
    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}

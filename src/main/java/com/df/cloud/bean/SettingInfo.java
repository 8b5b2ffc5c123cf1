package com.df.cloud.bean;

/**
 * A device setting sent to the server as a key and value (wdgj.pda.keyvalue.set).
 */
public class SettingInfo extends PreciseInfo {
    public SettingInfo(String key, String value) {
        setKey(key);
        setValue(value);
    }
}

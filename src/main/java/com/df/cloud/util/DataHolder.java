/*
 * Process-wide singleton map from string keys to any objects. Both methods are synchronized, so
 * threads see each other's writes. An unknown key gives null, and entries are only ever
 * overwritten, never removed.
 */
package com.df.cloud.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 在界面之间传递 Intent 放不下的大数据（按键保存，直到被新的数据替换）。
 */
public class DataHolder {
    private static final DataHolder instance = new DataHolder();
    private final Map<String, Object> data = new HashMap<>();

    public static DataHolder getInstance() {
        return instance;
    }

    public synchronized void setData(String key, Object value) {
        data.put(key, value);
    }

    public synchronized Object getData(String key) {
        return data.get(key);
    }
}

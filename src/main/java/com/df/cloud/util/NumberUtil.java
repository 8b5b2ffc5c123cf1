/*
 * Parses decimal text leniently: null, empty or unparseable input yields a default instead of an
 * exception.
 */
package com.df.cloud.util;

import android.text.TextUtils;

/**
 * 数字文本的解析
 */
public class NumberUtil {

    /**
     * 空文本或非数字文本按 0 处理
     */
    public static double parseDouble(String text) {
        return parseDouble(text, 0);
    }

    /**
     * 空文本或非数字文本得到 defaultValue
     */
    public static double parseDouble(String text, double defaultValue) {
        if (TextUtils.isEmpty(text)) {
            return defaultValue;
        }
        try {
            // Whitespace-only text passes the emptiness check, then fails parsing here and yields
            // defaultValue.
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}

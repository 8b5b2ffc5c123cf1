/*
 * Formats a millisecond timestamp as year-month-day and 24-hour time in the default time zone,
 * building a new formatter per call.
 */
package com.df.cloud.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 时间格式化
 */
public class TimeUtil {

    /**
     * 毫秒时间戳转 yyyy-MM-dd HH:mm:ss
     */
    public static String stampToDate(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(time));
    }
}

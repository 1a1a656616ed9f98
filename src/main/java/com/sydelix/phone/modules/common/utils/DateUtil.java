package com.sydelix.phone.modules.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Turns epoch milliseconds given as text into 刚刚, N分钟前, N小时前, N天前, or past 30 days the
     * date as yyyy-MM-dd. Empty or non-numeric text gives "".
     */
    public static String convertTimeToFormat(String updatetime) {
        long time;
        try {
            time = Long.parseLong(updatetime.trim());
        } catch (Exception e) {
            return "";
        }
        long seconds = (System.currentTimeMillis() - time) / 1000;
        if (seconds < 60) {
            return "刚刚";
        } else if (seconds < 60 * 60) {
            return seconds / 60 + "分钟前";
        } else if (seconds < 24 * 60 * 60) {
            return seconds / (60 * 60) + "小时前";
        } else if (seconds < 30 * 24 * 60 * 60) {
            return seconds / (24 * 60 * 60) + "天前";
        }
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(time));
    }
}

package org.tl.commons.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类。
 */
public class DateUtility {

    /**
     * 把日期转成 <code>yyyy-MM-dd HH:mm:ss</code> 格式的字符串。
     *
     * @param date 日期
     * @return 日期时间字符串
     */
    public static String datetime2String(Date date) {
        // SimpleDateFormat is not thread-safe, so each call makes a new one. It uses the default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}

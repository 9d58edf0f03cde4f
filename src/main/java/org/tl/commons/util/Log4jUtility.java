package org.tl.commons.util;

import org.apache.log4j.Logger;

/**
 * log4j 日志工具类。
 */
public class Log4jUtility {

    /**
     * 以 ERROR 级别记录信息与异常，logger 取所给对象的类。
     *
     * @param obj     记录日志的对象
     * @param message 信息
     * @param t       异常
     */
    public static void error(Object obj, String message, Throwable t) {
        // The logger is named after obj's runtime class, so a subclass logs under its own name. A
        // null obj throws NullPointerException.
        Logger.getLogger(obj.getClass()).error(message, t);
    }
}

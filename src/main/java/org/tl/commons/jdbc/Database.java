package org.tl.commons.jdbc;

/**
 * 当前使用的数据库，由调用者以名字设定：oracle、sqlserver、mysql 或 postgresql。<br>
 * 代用的数据库设为它所代替的数据库的名字。
 */
public class Database {
    /**
     * Static, so one name serves every DAO in the JVM. Until setName is called, all isXXX methods
     * return false.
     */
    private static String name; // 当前数据库的名字

    /**
     * 设定当前使用的数据库。
     *
     * @param name oracle、sqlserver、mysql 或 postgresql
     */
    public static void setName(String name) {
        Database.name = name;
    }

    public static boolean isORACLE() {
        // Case is ignored, so "Oracle" matches. A null name never matches.
        return "oracle".equalsIgnoreCase(name);
    }

    public static boolean isSQLSERVER() {
        return "sqlserver".equalsIgnoreCase(name);
    }

    public static boolean isMYSQL() {
        return "mysql".equalsIgnoreCase(name);
    }

    public static boolean isPOSTGRESQL() {
        return "postgresql".equalsIgnoreCase(name);
    }

    /**
     * 把 <code>yyyy-MM-dd HH:mm:ss</code> 格式的字符串转成当前数据库的日期时间SQL表达式。
     *
     * @param str 日期时间字符串
     * @return SQL表达式，如 Oracle 的 <code>to_date('2020-01-01 08:00:00', 'yyyy-mm-dd hh24:mi:ss')</code>
     */
    public static String dialectStr2Datetime(String str) {
        if (isORACLE()) {
            return new StringBuilder("to_date('").append(str).append("', 'yyyy-mm-dd hh24:mi:ss')").toString();
        } else if (isSQLSERVER()) {
            // Example: 2020-01-01 08:00:00 becomes '2020-01-01T08:00:00'.
            return new StringBuilder("'").append(str.replace(' ', 'T')).append("'").toString(); // ISO 8601，与语言设置无关
        }
        // MySQL, PostgreSQL and an unset name all get the plain quoted string.
        return new StringBuilder("'").append(str).append("'").toString();
    }
}

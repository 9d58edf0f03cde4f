/*
 * Provides a JDBC data-access base: subclasses supply the connection and transaction control, and
 * this class builds update, query, existence, count, paging, metadata and export helpers on top of
 * them. Most read helpers go through getResultSet, which prepares a scroll-insensitive, read-only
 * statement on getConnection(). They then turn the rows into maps keyed by lowercase column
 * labels, or into a single value, and finish by calling closePR on the result set and closeAll on
 * the subclass. Paged reads first pass a plain query through getPageSql, which rewrites it for
 * whichever database Database reports. SQL Server output still needs cursor positioning in
 * queryBySQLPagedInMemory. Write helpers call rollbackTransaction when a statement fails; the
 * executeUpdate variants then rethrow, while delete and execute swallow the exception and return 0
 * or false.
 */
package org.tl.commons.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.tl.commons.util.DateUtility;
import org.tl.commons.util.Log4jUtility;
import org.tl.commons.util.PageMan;

/**
 * 数据访问类基类，提供基本方法：如执行SQL、查询、分页方法。
 */
public abstract class AbstractJdbcDao {
    /**
     * Logger named after the runtime subclass, so messages such as those from countRows are
     * attributed to the concrete DAO rather than to this base class.
     */
    protected Log log =  LogFactory.getLog(this.getClass()); // 设置logger对象。

    /**
     * 抽象方法，与数据库建立连接
     */
    protected abstract Connection getConnection() throws SQLException;

    /**
     * 抽象方法，事务开始
     */
    public abstract void beginTransaction() throws SQLException;

    /**
     * 抽象方法，事务提交
     */
    public abstract void commitTransaction() throws SQLException;

    /**
     * 抽象方法，事务回滚。
     */
    public abstract void rollbackTransaction();

    /**
     * 抽象方法，关闭与数据库的连接。
     */
    public abstract void closeAll();

    /**
     * 由String sql 获得 PreparedStatement（返回型：<strong><em><code>TYPE_SCROLL_INSENSITIVE
     * 与 CONCUR_READ_ONLY</code></em></strong>）对象。<br>
     * Obtain a PreparedStatement from a String sql
     *
     * @param sql 一条SQL语句
     * @return java.sql.PreparedStatement对象。
     * @see java.sql.PreparedStatement
     * @see java.sql.ResultSet
     */
    protected PreparedStatement prepareStatementReadOnly(String sql) {
        // The scroll-insensitive type allows moving the cursor backwards or to an absolute row
        // number. Read-only concurrency means rows cannot be changed through the result set.
        try {
            return this.getConnection().
                    prepareStatement(sql,
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_READ_ONLY);
        } catch (SQLException e) {
            // A failure to prepare is printed, not rethrown, so the caller receives null and must
            // check for it before use.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 由String sql 获得 PreparedStatement（返回型：<strong><em>TYPE_SCROLL_INSENSITIVE 与
     * CONCUR_UPDATABLE</em></strong>）对象。<br>
     * Obtain a PreparedStatement from a String sql
     *
     * @param sql 一条SQL语句
     * @return java.sql.PreparedStatement对象。
     */
    protected PreparedStatement prepareStatementUpdatable(String sql) {
        // Same as the read-only variant except that CONCUR_UPDATABLE asks for result sets whose
        // rows can be changed through the cursor.
        try {
            return this.getConnection().
                    prepareStatement(sql,
                            ResultSet.TYPE_SCROLL_INSENSITIVE,
                            ResultSet.CONCUR_UPDATABLE);
        } catch (SQLException e) {
            // As above, a preparation failure is printed and turned into a null return.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 由 String sql 执行 "insert,update,delete" 语句。
     *
     * @param sql  一条'insert,update,delete'SQL语句
     * @return 返回成功修改的记录条数
     * @see #executeUpdate(String, Object[])
     */
    public int executeUpdate(String sql) throws SQLException {
        return this.executeUpdate(sql, null);
    }

    /**
     * 由 String sql "insert,update,delete" 语句。
     *
     * @param sql         一条SQL语句
     * @param parameters sql 中'?'的替值参数数组
     * @return 返回成功修改的记录条数
     */
    public int executeUpdate(String sql, Object[] parameters) throws SQLException {
        PreparedStatement pstmt = null;
        int rows = 0;
        try {
            // A plain prepared statement is enough here because no cursor movement is needed for
            // an update count.
            pstmt = getConnection().prepareStatement(sql);
            // Parameters bind in array order: element 0 fills the first '?', because JDBC indexes
            // start at 1. So {5, "a"} sets index 1 to 5 and index 2 to "a". A null or empty array
            // binds nothing, which is how the single-argument overloads run plain SQL.
            if (parameters != null && parameters.length > 0) {
                for (int i = 0; i < parameters.length; i++) {
                    pstmt.setObject(i + 1, parameters[i]);
                }
            }
            rows = pstmt.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
            // Rollback runs before the exception is rethrown, so work started with
            // beginTransaction on this DAO is undone while the caller still sees the original
            // SQLException.
            this.rollbackTransaction();
            throw ex;
        } finally {
            // Only the statement is closed here; the connection stays with the subclass, which
            // manages it through commitTransaction or closeAll.
            closePR(pstmt, null);
        }
        return rows;
    }

    /**
     * 批量处理(insert,update,delete)的方式执行sql语句。<br>
     * <b>此方法不能很好的处理异常，待改进</b>
     *
     * @param arr_sql sql语句数组
     * @return 返回影响的记录总数
     */
    public int executeUpdate(String[] arr_sql) throws SQLException {
        int rows = 0;
        // The statement is created before the try, so a failure in getConnection or
        // createStatement is thrown directly without a rollback.
        Connection conn = getConnection();
        Statement sm = conn.createStatement();

        try {
            for (int i = 0; i < arr_sql.length; i++) {
                sm.addBatch(arr_sql[i]);
            }
            // executeBatch returns one update count per statement, in submission order, and these
            // are summed. For example, three statements affecting 2, 0 and 5 rows return 7.
            for (int count : sm.executeBatch()) {
                rows += count;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
            this.rollbackTransaction();
            throw ex;
        } finally {
            // Only the batch statement is closed; the connection is left to the subclass.
            sm.close();
        }

        return rows;
    }

    /**
     * 关闭数据连接资源。
     *
     * @param pstmt java.sql.PreparedStatement对象。
     * @param rs    java.sql.ResultSet对象。
     * @see PreparedStatement
     * @see ResultSet
     */
    public void closePR(PreparedStatement pstmt, ResultSet rs) {
        // Each close has its own try, so a failure closing the result set still lets the statement
        // close. Errors are printed, not thrown. Null arguments are skipped, so callers pass null
        // for whichever resource they do not hold.
        try {
            if (rs != null) {
                rs.close();
                // Assigning null affects only this method's parameter copy; the caller's variable
                // still refers to the closed object.
                rs = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            if (pstmt != null) {
                pstmt.close();
                pstmt = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据sql<br>
     * <ol>
     * <li>查询，求总记录数</li>
     * <li>获取记录,执行分页请求</li>
     * </ol>
     *
     * @param sql             一条sql语句，不含有limit
     * @param firstRowNumberInAll 想得到这条记录，得到此页数据
     * @return sqlPage
     */
    protected String getPageSql(String sql, int firstRowNumberInAll, int displayRows) {
        // Row numbers are 1-based and inclusive: first row 11 with 10 rows per page gives last row
        // 20.
        int lastRowNumberInAll = firstRowNumberInAll + displayRows - 1;

        // Stays null when Database reports none of the four handled products, and that null is
        // returned to the caller.
        String sqlPage = null;
        if (Database.isORACLE()) { // 针对Oracle
            // Oracle: the inner query numbers rows with rownum up to the last row, and the outer
            // query keeps rn from the first row on. For rows 11 to 20 this gives select * from
            // (select tb.*,rownum rn from (<sql>)tb where rownum<=20) where rn>=11. The extra rn
            // column appears in every returned row.
            sqlPage = new StringBuilder("select * from (select tb.*,rownum rn from (").append(sql)
                    .append(")tb where rownum<=").append(lastRowNumberInAll).append(")").append(" where rn>=").append(firstRowNumberInAll).toString();
        } else if (Database.isSQLSERVER()) { // 针对SQLServer
            // SQL Server: drops the first six characters of the trimmed query, which relies on it
            // beginning with the keyword select, so that top can be inserted right after it.
            sql = sql.trim().substring(6);
            // If the remainder starts with distinct, distinct must stay ahead of top. substring(8)
            // removes exactly the eight letters of distinct and keeps the following space, so
            // select distinct a becomes select distinct top 20 a.
            if (sql.trim().toLowerCase().indexOf("distinct") == 0) { // distinct语句兼容处理
                // top only bounds the last row, so the rows before the first wanted row are still
                // returned and must be skipped in memory. A negative last row is clamped to 0.
                sqlPage = new StringBuilder("select distinct top ")
                        .append((lastRowNumberInAll < 0 ? 0 : lastRowNumberInAll))
                        .append(sql.trim().substring(8)).toString();
            } else {
                // Non-distinct form: for rows 11 to 20, select * from t becomes select top 20 *
                // from t. The leading space left by substring(6) separates the number from the
                // column list.
                sqlPage = new StringBuilder("select top ")
                        .append((lastRowNumberInAll < 0 ? 0 : lastRowNumberInAll))
                        .append(sql).toString(); // 只能从内存里分页
            }

        } else if (Database.isMYSQL()) {
            // MySQL limit takes a zero-based offset and then a count, so first row 11 with 10 rows
            // gives limit 10, 10. A first row below 1 is clamped to offset 0.
            sqlPage =
                    new StringBuilder(String.valueOf(sql)).append(" limit ")
                    .append((firstRowNumberInAll - 1) < 0 ? 0 : firstRowNumberInAll - 1) // 从第一条开始
                    .append(", ").append(displayRows).toString(); // 将数量默认为每页数据,方便跳转
        } else if (Database.isPOSTGRESQL()) {
            // PostgreSQL takes the count first and the offset second: rows 11 to 20 give limit 10
            // offset 10, with the same clamping of the offset.
            sqlPage =
                    new StringBuilder(String.valueOf(sql)).append(" limit ").append(displayRows).append(" offset ")
                    .append(firstRowNumberInAll - 1 < 0 ? 0 : firstRowNumberInAll - 1).toString();// 从第一条开始
        }
        return sqlPage;
    }

    /**
     * 由 String sql 执行 "insert" 语句。
     *
     * @param sql 一条SQL语句
     * @return 返回成功修改的记录条数
     */
    public int insert(String sql) throws SQLException {
        // Identical to executeUpdate(sql); nothing checks that the text is an insert statement.
        return executeUpdate(sql, null);
    }

    /**
     * 根据条件值删除表中记录<br>
     * 调用举例：<br>
     * <code>delete("user","userid","1");</code> 将会执行sql:
     * <code>delete from user where userid='1'</code>
     *
     * @param table 要删除记录的表名
     * @param field 表中一个字段
     * @param value 对应的值（等于）
     * @return 影响的记录数目
     */
    public int delete(String table, String field, String value) {
        PreparedStatement pstmt = null;
        int rows = 0;
        // Only the value becomes a bound parameter. JDBC cannot bind table or column names, so
        // they are placed into the SQL text exactly as given.
        String sql = new StringBuilder("delete from ").append(table).append(" where ").append(field).append("=?").toString();
        try {
            pstmt = getConnection().prepareStatement(sql);
            // Types.OTHER lets the PostgreSQL server convert the string to the column's own type,
            // so "1" can match an integer key. Other databases receive the value as VARCHAR.
            pstmt.setObject(1, value, Database.isPOSTGRESQL() ? Types.OTHER : Types.VARCHAR); // PostgreSQL中按 '值' 比较任意类型字段
            rows = pstmt.executeUpdate();
        } catch (SQLException ex) {
            ex.printStackTrace();
            // The exception is printed and rolled back but not rethrown, so a failure returns 0,
            // the same result as matching no rows.
            this.rollbackTransaction();
        } finally {
            closePR(pstmt, null);
        }
        return rows;
    }

    /**
     * 由 String sql 执行 "delete" 语句。
     *
     * @param sql 一条SQL语句
     * @return 返回成功修改的记录条数
     */
    public int delete(String sql) throws SQLException {
        // Same path as insert and update: the text is handed to executeUpdate unchanged.
        return executeUpdate(sql, null);
    }

    /**
     * 由 String sql 执行 "update" 语句。
     *
     * @param sql 一条SQL语句
     * @return 返回成功修改的记录条数
     */
    public int update(String sql) throws SQLException {
        return executeUpdate(sql, null);
    }

    /**
     * 由 String sql 执行 "execute" 语句。
     *
     * @param sql 一条SQL语句
     * @return <code>true</code> if the first result is a <code>ResultSet</code>object; <code>false</code>if
     *         the first result is an update count or there is no result
     * @see #execute(String, Object[])
     */
    public boolean execute(String sql) {
        return this.execute(sql, null);
    }

    /**
     * 由 String sql 执行 "execute" 语句。
     *
     * @param sql        一条SQL语句
     * @param parameters sql 中'?'的替值参数数组
     * @return <code>true</code> if the first result is a <code>ResultSet</code>object; <code>false</code>if
     *         the first result is an update count or there is no result
     */
    public boolean execute(String sql, Object[] parameters) {
        PreparedStatement pstmt = null;
        boolean isResultSet = false;
        try {
            // Binding follows the same rule as executeUpdate: array element i fills placeholder i
            // + 1.
            pstmt = getConnection().prepareStatement(sql);
            if (parameters != null && parameters.length > 0) {
                for (int i = 0; i < parameters.length; i++) {
                    pstmt.setObject(i + 1, parameters[i]);
                }
            }
            // execute returns true only when the first result is a result set. That result set is
            // closed unread in finally, so this method only reports what kind of result came
            // first.
            isResultSet = pstmt.execute();
        } catch (SQLException ex) {
            ex.printStackTrace();
            // Failures are rolled back and reported as false, which the caller cannot tell apart
            // from a successful update statement.
            this.rollbackTransaction();
        } finally {
            closePR(pstmt, null);
        }
        return isResultSet;
    }

    /**
     * 根据sql语句，返回ResultSet。
     *
     * @param sql 一条SQL语句
     * @return java.sql.ResultSet对象。
     * @see ResultSet
     */
    protected ResultSet getResultSet(String sql) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The statement is not closed here because the returned result set must stay readable,
            // and closing a statement closes its result sets. Callers release the result set with
            // closePR(null, rs) and then call closeAll.
            pstmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            rs = pstmt.executeQuery();
        } catch (SQLException ex) {
            Log4jUtility.error(this,"getResultSet()异常：" + sql, ex);
            ex.printStackTrace();
            // Unlike the parameterized overload, this one rethrows after logging, so
            // existRecord(String) and execCount(String) handle the failure in their own catch
            // blocks.
            throw ex;
        }
        return rs;
    }

    /**
     * 根据sql语句和参数，返回ResultSet。
     *
     * @param sql 一条SQL语句
     * @return java.sql.ResultSet对象。
     * @see ResultSet
     */
    protected ResultSet getResultSet(String sql, Object[] parameters) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // The scroll-insensitive type is what lets queryBySQLPagedInMemory call absolute and
            // beforeFirst on the rows returned here.
            pstmt = getConnection().prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
            if (parameters != null && parameters.length > 0) {
                for (int i = 0; i < parameters.length; i++) {
                    pstmt.setObject(i + 1, parameters[i]);
                }
            }
            rs = pstmt.executeQuery();
        } catch (SQLException ex) {
            // The failure is logged and swallowed, leaving rs null. queryBySQL,
            // queryBySQLPagedInMemory and execCount(String, Object[]) check for that null.
            Log4jUtility.error(this,"getResultSet()异常：" + sql + parameters, ex);
            ex.printStackTrace();
        }
        return rs;
    }

    /**
     * 根据sql语句和分页参数，返回分页ResultSet。
     *
     * @param sql             一条 sql语句
     * @param firstRowNumberInAll 起始序号
     * @param displayRows 每页显示记录数
     * @return java.sql.ResultSet对象。
     * @see ResultSet
     */
    protected ResultSet getResultSet(String sql, Object[] parameters, int firstRowNumberInAll, int displayRows) {
        // Paging text is added before parameters are bound. getPageSql adds only numeric literals,
        // so the '?' placeholders in sql keep their order and the same array still lines up.
        String sqlPage =
                getPageSql(sql, firstRowNumberInAll, displayRows);
        return getResultSet(sqlPage, parameters);
    }

    /**
     * 根据sql语句,一条记录，有分页返回单值。
     *
     * @param sql 一条SQL语句
     * @return Object对象
     */
    public Object getResultFirstWithPagination(String sql, Object[] parameters) {
        ResultSet rs = null;
        Object first = null;
        // A one-row page starting at row 1 makes the database return at most one row; on MySQL,
        // for instance, the query gains limit 0, 1.
        String sqlPage = getPageSql(sql, 1, 1);
        rs = getResultSet(sqlPage, parameters); // 有分页查询
        try {
            // If getResultSet failed, rs is null. The resulting exception is caught by the general
            // handler below, and null is returned.
            if (rs.next()) {
                first = rs.getObject(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.closePR(null, rs);
            // The result set is closed before closeAll, and closeAll is called after every read
            // helper in this class, so each read ends by handing cleanup to the subclass.
            this.closeAll();
        }
        return first;
    }

    /**
     * 根据sql语句,取出一条记录，无分页返回单值。
     *
     * @param sql 一条SQL语句
     * @return Object对象
     */
    public Object getResultFirstNoPagination(String sql, Object[] parameters) {
        Object first = null;
        // The full query runs without a row limit, and only the first column of the first row is
        // read; any other rows are dropped when the result set closes.
        ResultSet rs = getResultSet(sql, parameters);// 无分页查询
        try {
            if (rs.next()) {
                first = rs.getObject(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            this.closePR(null, rs);
            this.closeAll();
        }
        return first;
    }

    /**
     * 将sql语句对应的数据库表中记录存到List列表。
     *
     * @param sql 一条SQL语句
     * @return List列表，Map的key为列的字段
     */
    public List<Map<String, Object>> queryBySQL(String sql, Object[] parameters) {
        ResultSet rs = getResultSet(sql, parameters); // 无分页查询
        // A null result set means the query failed, so null is returned. An empty list instead
        // means the query succeeded with no rows.
        if (rs == null) {
            return null;
        }
        List<Map<String, Object>> table = new ArrayList<Map<String, Object>>();
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columns = rsmd.getColumnCount();
            Map<String, Object> row = null;
            while (rs.next()) {
                row = new HashMap<String, Object>();
                for (int i = 1; i <= columns; i++) {
                    // Keys are lowercase column labels, so an alias such as AS Dept_Name becomes
                    // dept_name. Two columns with the same label collapse into one entry holding
                    // the later column's value.
                    row.put(rsmd.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                table.add(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure while reading discards the rows collected so far and returns null.
            table = null;
        } finally {
            this.closePR(null, rs);
            this.closeAll();
        }
        return table;
    }

    /**
     * 将sql语句对应的数据库表中记录存到List列表。<br>
     * 取出完整sql，在数据库层面完成分页（mysql或oracle）
     * @param sql                 一条SQL语句
     * @param firstRowNumberInAll 起始序号
     * @param displayRows         每页显示行数
     * @see #queryBySQL(String, Object[], PageMan)
     * @return List列表，Map的key为列的字段
     */
    public List<Map<String, Object>> queryBySQLPagedInDB(String sql, Object[] parameters,
            int firstRowNumberInAll, int displayRows) {
        // On SQL Server the rewritten text only bounds the last row with top, so the earlier rows
        // are skipped by cursor positioning. On the other databases the rewritten query already
        // returns exactly the page.
        String sqlPage = getPageSql(sql, firstRowNumberInAll, displayRows);
        List<Map<String, Object>> table = null;
        if (Database.isSQLSERVER()) {
            // sqlserver只能从内存里分页，sql在sqlserver里已被改变
            table = queryBySQLPagedInMemory(sqlPage, parameters, firstRowNumberInAll, displayRows);
        } else {
            // MySQL中是SQL语句最后真正分页（取一页数据有一页数据的 limit）;
            table = queryBySQL(sqlPage, parameters);
        }
        return table;
    }

    /**
     * 将sql语句对应的数据库表中记录在内存里分页，存到List列表。<br>
     * 得到完整sql，从内存里完成分页，并存到List列表。
     *
     * @param sql                 一条SQL语句
     * @param firstRowNumberInAll 起始序号
     * @param displayRows         每页显示行数
     * @see #queryBySQL(String, Object[], PageMan)
     * @return List列表，Map的key为列的字段，rsmd.getColumnName(i)返回原名字（如:T.dno)
     *         rsmd.getColumnLabel(i)返回别名（如 as department_name)
     */
    protected List<Map<String, Object>> queryBySQLPagedInMemory(String sql, Object[] parameters,
            int firstRowNumberInAll, int displayRows) {
        // Runs the given text as is. For SQL Server callers this is the top-bounded query, and
        // every row up to the window's end comes back.
        ResultSet rs = getResultSet(sql, parameters); // 无分页查询
        if (rs == null) {
            return null;
        }
        List<Map<String, Object>> table = new ArrayList<Map<String, Object>>();
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            int columns = rsmd.getColumnCount();
            Map<String, Object> row = null;
            // 把游标移到起始序号的前一行
            if (firstRowNumberInAll <= 1) {
                // Both branches leave the cursor on the row just before the first wanted row, so
                // the loop's next() lands on it. With first row 11, absolute(10) is called and the
                // 11th row is the first one kept.
                rs.beforeFirst();
            } else {
                rs.absolute(firstRowNumberInAll - 1);
            }
            // Stops after displayRows rows or at the end of the data. An absolute position past
            // the last row leaves the cursor after the end, so next() is false and the list stays
            // empty.
            while (table.size() < displayRows && rs.next()) {
                row = new HashMap<String, Object>();
                for (int i = 1; i <= columns; i++) {
                    // rsmd.getColumnName(i)返回原名字（如:T.dno)
                    // rsmd.getColumnLabel(i)返回别名（如 as department_name)
                    row.put(rsmd.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                }
                table.add(row);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            table = null;
        } finally {
            this.closePR(null, rs);
            this.closeAll();
        }
        return table;
    }

    /**
     * 根据sql(取完整sql，内存里分页)将sql语句对应的数据库表中记录存到List列表。
     *
     * @param sql         一条SQL语句
     * @param pageMan 分页管理对象
     * @see #queryBySQLPagedInMemory(String, Object[], int, int)
     * @return List列表，Map的key为列的字段，rsmd.getColumnName(i)返回原名字（如:T.dno)
     *         rsmd.getColumnLabel(i)返回别名（如 as department_name)
     */
    public List<Map<String, Object>> queryBySQL(String sql, Object[] parameters, PageMan pageMan) {
        // With isUseTotalRows, the count query runs first so the page object knows the real total.
        // Otherwise the total is set to eachPageRows times currentPage, so 10 rows per page on
        // page 3 gives 30, just enough for the current page without counting.
        if (pageMan.isUseTotalRows()) {
            int totalRows = countRows(sql, parameters);
            pageMan.setTotalRows(totalRows); // 重要：设置总记录数
        } else {
            pageMan.setTotalRows(pageMan.getEachPageRows()*pageMan.getCurrentPage()); // 重要：设置当前页最后一条记录
        }

        // 重要：给应分页对象传入总记录数，其它分页信息也就能正确获取啦哈啦
        pageMan.setPropertyByCurrentPage();

        // 带(内存里)分页的sql;
        String sqlPage = getPageSql(sql, pageMan.getFirstRowInAll(), pageMan.getCurrentPageRows());

        // 执行取完整sql，内存里分页
        List<Map<String, Object>> table = null;
        // getFirstRowInAll and the row counts are read only after setTotalRows and
        // setPropertyByCurrentPage have run above, so that call order must be kept. The SQL Server
        // branch windows by getEachPageRows, while the top bound was built from
        // getCurrentPageRows.
        if (Database.isSQLSERVER()) {
            // sqlserver只能从内存里分页，sql在sqlserver里已被改变
            table = queryBySQLPagedInMemory(sqlPage, parameters, pageMan.getFirstRowInAll(), pageMan.getEachPageRows());
        } else {
            // MySQL中是SQL语句最后真正分页（取一页数据有一页数据的 limit）;
            table = queryBySQL(sqlPage, parameters);
        }
        return table;
    }

    /**
     * 给定字段及对应值，判断数据库表里是否存在此记录
     *
     * @param table 表名
     * @param field 字段
     * @param value 字段对应值
     * @see #existRecord(String)
     * @return true为存在该记录，反之false.
     */
    public boolean existRecord(String table, String field, String value) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        boolean exist = false;
        // select * is enough because only the presence of a first row is tested.
        String sql = new StringBuilder("select * from ").append(table).append(" where ").append(field).append("=?").toString();
        try {
            pstmt = getConnection().prepareStatement(sql);
            // Same type choice as in delete: PostgreSQL compares the string against any column
            // type, and other databases compare it as VARCHAR.
            pstmt.setObject(1, value, Database.isPOSTGRESQL() ? Types.OTHER : Types.VARCHAR); // PostgreSQL中按 '值' 比较任意类型字段
            rs = pstmt.executeQuery();
            if (rs.next()) {
                exist = true;
            } else {
                exist = false;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            // Unlike delete(table, field, value), this method also calls closeAll. A failed query
            // is printed and reported as false.
            this.closePR(pstmt, rs);
            this.closeAll();
        }
        return exist;
    }

    /**
     * 给定sql判断数据库表里是否存在此记录。
     *
     * @param sql 一条SQL语句
     * @see #existRecord(String, String, String)
     * @return true为存在该记录，反之false.
     */
    public boolean existRecord(String sql) {
        ResultSet rs = null;
        boolean exist = false;
        try {
            // getResultSet(String) rethrows, so a failing query is caught here and reported as
            // false, the same as no match.
            rs = getResultSet(sql);// 无分页查询
            if (rs.next()) {
                exist = true;
            } else {
                exist = false;
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            this.closePR(null, rs);
            this.closeAll();
        }
        return exist;
    }

    /**
     * 由带Count RecordSet求结果的sql语句得到数据库表中结果.<br>
     * 调用举例:<pre>
     * int rcds=execCount(&quot;select Count(*) from t_user where isAlive=1&quot;);
     * 返回int型(如:6)</pre>
     *
     * @param sql_has_select_count 一条带Count RecordSet求结果的sql语句
     * @return 一条记录，Count RecordSet统计的第一条结果。
     */
    public int execCount(String sql_has_select_count) {
        ResultSet rs = null;
        int rcds = 0;
        try {
            // Only the first column of the first row is read. A query with no rows returns 0, and
            // so does a failure.
            rs = getResultSet(sql_has_select_count);// 无分页查询
            if (rs.next()) {
                rcds = rs.getInt(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            closePR(null, rs);
            closeAll();
        }
        return rcds;
    }

    /**
     * 由带Count RecordSet求结果及'?'参数的sql语句得到数据库表中结果。
     *
     * @param sql_has_select_count 一条带Count RecordSet求结果的sql语句
     * @param parameters sql 中'?'的替值参数数组
     * @return 一条记录，Count RecordSet统计的第一条结果。
     */
    public int execCount(String sql_has_select_count, Object[] parameters) {
        ResultSet rs = null;
        int rcds = 0;
        try {
            rs = getResultSet(sql_has_select_count, parameters);// 无分页查询
            // rs is null when the parameterized getResultSet swallowed an error, so this check
            // returns 0 instead of throwing.
            if (rs != null && rs.next()) {
                rcds = rs.getInt(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            this.closePR(null, rs);
            this.closeAll();
        }
        return rcds;
    }

    /**
     * 由 不带Count RecordSet求结果的sql语句得到数据库表中结果.<br>
     * 调用举例:<pre>
     * int rcds=countRows(&quot;select * from t_user where isAlive=1&quot;);
     * 方法返回int型(如:6)</pre>
     *
     * @param sql_no_select_count 一条不带Count RecordSet求结果的sql语句
     * @return int 类型<code>Count(*)</code> RecordSet统计的结果。
     */
    public int countRows(String sql_no_select_count) {
        return countRows(sql_no_select_count, null);
    }

    /**
     * 由 不带Count RecordSet求结果的sql语句得到数据库表中结果.<br>*
     *
     * @param sql_no_select_count 一条不带Count RecordSet求结果的sql语句
     * @return int 类型<code>Count(*)</code> RecordSet统计的结果。
     */
    public int countRows(String sql_no_select_count, Object[] parameters) {

        // The last order by is removed because SQL Server rejects ordering inside a derived table
        // without top, and ordering does not change a count. lastIndexOf finds the outermost
        // clause even when an earlier subquery has its own. For example, select * from t order by
        // id becomes select * from t before it is wrapped.
        int i = sql_no_select_count.toLowerCase().lastIndexOf("order by");
        if (i > 0) {
            sql_no_select_count = sql_no_select_count.substring(0, i);
        }

        // The tb alias is needed because MySQL and PostgreSQL require a name for every derived
        // table. The example above becomes select count(*) from (select * from t )tb.
        String sqlCount =
                new StringBuilder("select count(*) from (").append(sql_no_select_count).append(")").append("tb").toString();
        // The parameters are passed unchanged, because wrapping the query keeps its '?'
        // placeholders in the same order.
        int rcds = this.execCount(sqlCount, parameters);

        log.debug("countRows()::sqlCount::" + sqlCount);
        log.debug("countRows()::parameters::" + parameters);
        log.debug("countRows()::execCount()::" + rcds);
        return rcds;
    }

    /**
     * 取出表的字段名与字段数据类型。
     *
     * @param tableName
     * @return Map
     */
    public Map<String, String> getColumnName_DataTypeMap(String tableName) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // where 1=2 matches no rows, so the query yields column metadata without reading any table
        // data.
        String sql = new StringBuilder("select * from ").append(tableName).append(" where 1=2").toString();
        Map<String, String> columnName_dataType = null;
        try {
            pstmt = this.getConnection().prepareStatement(sql);
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columncount = rsmd.getColumnCount();
            columnName_dataType = new HashMap<String, String>();
            for (int i = 1; i <= columncount; i++) {
                String columnName = rsmd.getColumnName(i);
                String columnTypeName = rsmd.getColumnTypeName(i);
                // Names and type names are lowercased. The type name is the database's own name
                // for the type, not a java.sql.Types constant. Map order is not the table's column
                // order.
                columnName_dataType.put(columnName.toLowerCase(), columnTypeName.toLowerCase());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            this.closePR(pstmt, rs);
            this.closeAll();
        }
        return columnName_dataType;
    }


    /**
     * 表的字段名与字段数据类型。
     *
     * @param tableName 表名
     * @return List
     */
    public List<String[]> getColumnName_DataTypeArray(String tableName) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String sql = new StringBuilder("select * from ").append(tableName).append(" where 1=2").toString();
        List<String[]> columns = null;
        try {
            pstmt = this.getConnection().prepareStatement(sql);
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            int columncount = rsmd.getColumnCount();

            columns = new ArrayList<String[]>();

            for (int i = 1; i <= columncount; i++) {
                String columnName = rsmd.getColumnName(i);
                String columnType = rsmd.getColumnTypeName(i);
                String[] name_type = new String[]{columnName.toLowerCase(), columnType.toLowerCase()};
                columns.add(name_type);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // Returning from the catch still runs finally, so the resources are closed before null
            // is returned.
            return null;
        } finally {
            this.closePR(pstmt, rs);
            this.closeAll();
        }
        // Sorted by column name with String.compareTo, so the order is lexicographic by character
        // code rather than the table's column order. Because names were lowercased, case does not
        // affect the order.
        Collections.sort(columns, new Comparator<String[]>() {

            public int compare(String[] o1, String[] o2) {
                String s1 = o1[0];
                String s2 = o2[0];
                return s1.compareTo(s2);
            }
        });
        return columns;
    }

    /**
     * 表的字段名与字段数据类型，有条件查询的符合条件的字段信息
     *
     * @param tableName 表名
     * @param character     字段包含的字符
     * @return
     */
    public List<String[]> findColumnName_DataTypeArray(String tableName, String character) {
        List<String[]> nt = new ArrayList<String[]>();
        // A null or empty table name gives an empty list, while a metadata failure gives null, so
        // callers can tell the two cases apart.
        if (tableName == null || tableName.equals("")) {
            return nt;
        }
        List<String[]> l_array = this.getColumnName_DataTypeArray(tableName);
        if (l_array == null) {
            return null;
        }

        for (String[] array : l_array) {
            String columnName = array[0];
            // Filtering is a case-insensitive substring match, and a null or empty filter keeps
            // every column. For the filter ID, both user_id and idx match.
            if (character != null && !character.equals("")) {
                if (columnName.toLowerCase().indexOf(character.toLowerCase()) >= 0) {
                    nt.add(array);
                }
            } else {
                nt.add(array);
            }
        }
        return nt;
    }

    /**
     * 表的列的字段类型。
     *
     * @param tableName 表名
     * @return
     */
    public String getColumnDataType(String tableName, String column) {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String columnTypeName = null;
        // Only the requested column is selected, so getColumnTypeName(1) describes it. With where
        // 1=2, no data rows are read.
        String sql = new StringBuilder("select ").append(column).append(" from ").append(tableName).append(" where 1=2").toString();
        try {
            pstmt = getConnection().prepareStatement(sql);
            rs = pstmt.executeQuery();
            ResultSetMetaData rsmd = rs.getMetaData();
            columnTypeName = rsmd.getColumnTypeName(1).toLowerCase();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            this.closePR(pstmt, rs);
            this.closeAll();
        }
        return columnTypeName;
    }

    /**
     * 根据<code>sql</code>得到导出数据的<code>insert</code> 语句。
     * <p>
     * 只导出值为空、字符串、数字或日期的字段。
     *
     * @param tableName          表名
     * @param sql                insert语句匹配中，如果给sql=null，将会导出所有数据
     * @see Database
     * @return insert语句
     */
    public String exportData2InsertSQL(String tableName, String sql) {
        StringBuffer insertStr = new StringBuffer();
        // A null sql exports every row of the table. Otherwise the given query supplies the rows,
        // and tableName only names the insert target.
        if (sql==null) {
            sql = new StringBuilder("select * from ").append(tableName).toString();
        }
        List<Map<String, Object>> listM = this.queryBySQL(sql, null);
        for (Map<String, Object> map : listM) {
            StringBuffer columnsStr = new StringBuffer();
            StringBuffer valuesStr = new StringBuffer();
            // Keys come from a HashMap, so the column order in each insert follows hash order and
            // may differ between the table and the output. Each statement lists its own columns,
            // so the values still line up with them.
            Set<String> keys = map.keySet();
            int i = 0;
            Iterator<String> it = keys.iterator();
            while(it.hasNext()) {
                String column = it.next();
                Object value = map.get(column);
                // Values of other types, such as byte arrays or booleans, are left out together
                // with their column names, so those columns take their defaults when the inserts
                // run.
                if (value==null || value instanceof String || value instanceof Number || value instanceof java.util.Date) {
                    // The counter counts only exported columns, so a comma goes before every
                    // exported column except the first.
                    if (i != 0) {
                        columnsStr.append(",");
                        valuesStr.append(",");
                    }
                    columnsStr.append(column);
                    if (value instanceof java.util.Date) {
                        if (value==null) {
                            valuesStr.append("null");
                        } else {
                            // Dates are turned into text by DateUtility and then wrapped in the
                            // string-to-datetime expression that Database provides for the current
                            // product.
                            valuesStr.append(Database.dialectStr2Datetime(
                                    DateUtility.datetime2String((java.util.Date) value)));
                        }
                    } else {
                        // Strings and numbers are both quoted, and single quotes are doubled. On
                        // MySQL, backslashes are doubled first so they stay literal characters.
                        // For example, O'Brien becomes 'O''Brien', and a null value is written as
                        // the bare word null.
                        valuesStr.append(value==null ? "null" : "'" + ((Database.isMYSQL() ? value.toString().replace("\\", "\\\\") : value.toString()).replaceAll("'", "''")) + "'");//处理sql语句中'号（MySQL中还有\号）带来的问题
                    }
                    i++;
                }
            }
            // Each statement is preceded by CRLF, so the output starts with an empty line before
            // the first insert.
            insertStr.append("\r\n");
            insertStr.append("insert into ").append(tableName).append("(").append(columnsStr).append(") values (").append(valuesStr).append(");");
        }
        return insertStr.toString();
    }

    /**
     * 把表中所有数据导出成<code>insert</code> 语句。
     *
     * @param tableName 表名
     * @see Database
     * @return insert语句
     */
    public String exportData2InsertSQL(String tableName) {
        // Gives the same result as passing null to the two-argument form, which builds this same
        // select itself.
        String sql = new StringBuilder("select * from ").append(tableName).toString();
        return this.exportData2InsertSQL(tableName, sql);
    }



}

/*
 * Supplies AbstractJdbcDao with one lazily opened connection from DriverManager, reused by every
 * call. Calls between beginTransaction and commitTransaction or rollbackTransaction run with
 * auto-commit off on that connection. While a transaction is open, closeAll leaves the connection
 * open. main is a small demo that sets the database name, builds a table, and prints a page, a
 * count and an export.
 */
package org.tl.example;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.tl.commons.jdbc.AbstractJdbcDao;
import org.tl.commons.jdbc.Database;
import org.tl.commons.util.PageMan;

/**
 * 调用者的数据访问类示例：经 DriverManager 在第一次使用时建立一个连接，事务都在这个连接上进行。
 */
public class ExampleDao extends AbstractJdbcDao {
    private final String url;
    private final String user;
    private final String password;
    /**
     * Stays null until the first getConnection call, and closeAll sets it back to null.
     */
    private Connection conn;
    private boolean inTransaction; // 是否有事务在进行

    public ExampleDao(String url, String user, String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * Opens the connection on the first call and returns the same object until closeAll clears it.
     */
    protected Connection getConnection() throws SQLException {
        if (conn == null) {
            conn = DriverManager.getConnection(url, user, password);
        }
        return conn;
    }

    public void beginTransaction() throws SQLException {
        // Auto-commit is turned off so the following statements only take effect at commit.
        getConnection().setAutoCommit(false);
        inTransaction = true;
    }

    public void commitTransaction() throws SQLException {
        // Uses conn directly, so beginTransaction must have opened it first.
        conn.commit();
        conn.setAutoCommit(true);
        inTransaction = false;
    }

    public void rollbackTransaction() {
        // Does nothing when no transaction is open, so it can be called unconditionally.
        if (!inTransaction) {
            return;
        }
        try {
            conn.rollback();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The flag is cleared even if rollback threw, so closeAll can still close the connection
        // afterwards.
        inTransaction = false;
    }

    /**
     * 关闭连接，有事务在进行时不关。
     */
    public void closeAll() {
        // During a transaction the connection is kept, so the transaction can still be committed
        // or rolled back.
        if (conn == null || inTransaction) {
            return;
        }
        try {
            conn.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Cleared so that the next getConnection opens a fresh connection.
        conn = null;
    }

    /**
     * 建一张小表，插入几条记录，打印第2页（每页2条）、记录数和导出的 insert 语句。
     *
     * @param args JDBC URL、用户、密码、数据库名（mysql 或 postgresql），缺省为本机 MariaDB 的测试库
     */
    public static void main(String[] args) throws SQLException {
        String url = args.length > 0 ? args[0] : "jdbc:mariadb://localhost:3306/backend_test";
        String user = args.length > 1 ? args[1] : "backend";
        String password = args.length > 2 ? args[2] : "backend";
        // The name must be set before any SQL runs, because the dialect-dependent SQL reads it.
        Database.setName(args.length > 3 ? args[3] : "mysql");

        ExampleDao dao = new ExampleDao(url, user, password);
        dao.execute("drop table if exists example_book");
        dao.execute("create table example_book (id int primary key, title varchar(40), published date)");
        for (int i = 1; i <= 5; i++) {
            dao.executeUpdate("insert into example_book values (?, ?, ?)",
                    new Object[]{i, "Book " + i, Date.valueOf("2020-0" + i + "-01")});
        }
        // Page 2 of 2 rows per page over 5 rows prints ids 3 and 4, 3 pages and a row count of 5.
        PageMan pageMan = new PageMan(2, 2);
        String sql = "select id, title, published from example_book order by id";
        List<Map<String, Object>> page = dao.queryBySQL(sql, null, pageMan);
        System.out.println("page " + pageMan.getCurrentPage() + ": " + page);
        System.out.println("pages: " + pageMan.getPageCount() + ", rows: " + dao.countRows(sql));
        System.out.println("export:" + dao.exportData2InsertSQL("example_book"));
    }
}

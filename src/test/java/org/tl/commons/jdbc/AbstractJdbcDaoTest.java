/*
 * Tests every AbstractJdbcDao operation through ExampleDao against MySQL on MariaDB. Before each
 * test, setUp reconnects and rebuilds t_book with ids 1 to 5, so no test sees rows changed by
 * another. The static helpers connect, createBooks and ids are also used by DialectTest. connect
 * sets the process-wide Database name, and the dialect follows the most recent call.
 */
package org.tl.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.tl.commons.util.PageMan;
import org.tl.example.ExampleDao;

/**
 * 在 MariaDB（代替 MySQL）上经示例 ExampleDao 测试 AbstractJdbcDao 的各项功能。
 */
public class AbstractJdbcDaoTest {
    private ExampleDao dao;

    /**
     * 设定当前数据库，并连接它的测试库：系统属性 名字.url、名字.user、名字.password，缺省为本机的测试库。
     *
     * @param name mysql、postgresql、oracle 或 sqlserver
     */
    static ExampleDao connect(String name) {
        Database.setName(name);
        // mysql and postgresql go to local servers. Any other name gets a named H2 in-memory
        // database in Oracle or MSSQLServer mode, and DB_CLOSE_DELAY=-1 keeps that database alive
        // after its connections close.
        String url = "mysql".equals(name) ? "jdbc:mariadb://localhost:3306/backend_test"
                : "postgresql".equals(name) ? "jdbc:postgresql://localhost:5432/backend_test"
                : "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=" + ("oracle".equals(name) ? "Oracle" : "MSSQLServer");
        // System properties such as mysql.url override the defaults, so the tests can point at
        // another server without code changes.
        return new ExampleDao(System.getProperty(name + ".url", url),
                System.getProperty(name + ".user", "backend"), System.getProperty(name + ".password", "backend"));
    }

    /**
     * 建表 table，id 为 1 到 5，title 为 "Tom's book id"，published 为 2020 年 id 月 1 日 08:30:15。
     */
    static void createBooks(ExampleDao dao, String table, String datetimeType) throws SQLException {
        // The table is dropped first so that a rerun starts again from the same five rows.
        dao.execute("drop table if exists " + table);
        dao.execute("create table " + table + " (id int primary key, title varchar(40), published " + datetimeType + ")");
        for (int i = 1; i <= 5; i++) {
            // The month is built as "2020-0" + i, which only gives a valid Timestamp for the
            // single-digit months 1 to 5 used here.
            dao.executeUpdate("insert into " + table + " values (?, ?, ?)",
                    new Object[]{i, "Tom's book " + i, Timestamp.valueOf("2020-0" + i + "-01 08:30:15")});
        }
    }

    /** 各行 id 列的值，以空格分开，用于比较 */
    static String ids(List<Map<String, Object>> rows) {
        StringBuilder ids = new StringBuilder();
        for (Map<String, Object> row : rows) {
            ids.append(row.get("id")).append(' ');
        }
        // trim removes the trailing space, so an empty list gives "" and a single row gives just
        // its id, for example "5".
        return ids.toString().trim();
    }

    @Before
    public void setUp() throws SQLException {
        dao = connect("mysql");
        createBooks(dao, "t_book", "datetime");
    }

    @Test
    public void runsStatements() throws SQLException {
        // The steps build on each other: add row 6, rename rows 1 and 2 to 'x', remove 6, remove 5
        // by its title, then delete rows 1 and 2 in a batch whose counts add up to 2. execute
        // returns false for an update and true for a select. Row 3's title becomes 'y', so the
        // rows whose title is not 'x' are 3 and 4.
        assertEquals(1, dao.insert("insert into t_book (id, title) values (6, 'six')"));
        assertEquals(2, dao.update("update t_book set title = 'x' where id <= 2"));
        assertEquals(1, dao.delete("delete from t_book where id = 6"));
        assertEquals(1, dao.delete("t_book", "title", "Tom's book 5"));
        assertEquals(2, dao.executeUpdate(new String[]{"delete from t_book where id = 1", "delete from t_book where id = 2"}));
        assertFalse(dao.execute("update t_book set title = ? where id = ?", new Object[]{"y", 3}));
        assertTrue(dao.execute("select * from t_book"));
        assertEquals("3 4", ids(dao.queryBySQL("select id from t_book where title <> ? order by id", new Object[]{"x"})));
    }

    @Test
    public void queriesRowsByLowerCaseLabel() {
        // The alias Name is read back under "name", so the test expects row keys to use the
        // lower-cased column label.
        List<Map<String, Object>> rows = dao.queryBySQL("select id, title as Name from t_book where id > ? order by id", new Object[]{3});
        assertEquals(2, rows.size());
        assertEquals("Tom's book 4", rows.get(0).get("name"));
        // A datetime column is expected to come back as a Timestamp equal to the one inserted.
        assertEquals(Timestamp.valueOf("2020-05-01 08:30:15"),
                dao.queryBySQL("select published from t_book where id = 5", null).get(0).get("published"));
    }

    @Test
    public void pagesWithPageMan() {
        String sql = "select * from t_book order by id";
        PageMan pageMan = new PageMan(2, 2);
        // Page 2 with 2 rows per page covers rows 3 and 4. The same call also fills in the total
        // of 5 rows and the 3 pages.
        assertEquals("3 4", ids(dao.queryBySQL(sql, null, pageMan)));
        assertEquals(5, pageMan.getTotalRows());
        assertEquals(3, pageMan.getPageCount());

        pageMan = new PageMan(9, 2); // 超出总页数：取最后一页，不满一页
        assertEquals("5", ids(dao.queryBySQL(sql, null, pageMan)));
        // The requested page 9 was clamped to the last page.
        assertEquals(3, pageMan.getCurrentPage());

        pageMan = new PageMan(2, 2);
        pageMan.setUseTotalRows(false);
        assertEquals("3 4", ids(dao.queryBySQL("select * from t_book where id > ? order by id", new Object[]{0}, pageMan)));
        // With no total count, the total stops at the end of page 2: 2 pages times 2 rows gives 4,
        // even though 5 rows match.
        assertEquals(4, pageMan.getTotalRows());

        pageMan = new PageMan(1, 2);
        // An empty result gives an empty page and 0 pages.
        assertEquals("", ids(dao.queryBySQL("select * from t_book where id > 9", null, pageMan)));
        assertEquals(0, pageMan.getPageCount());
    }

    @Test
    public void givesFirstValue() {
        // The first column of the first row is expected: ids above 3 in order start with book 4.
        assertEquals("Tom's book 4", dao.getResultFirstWithPagination("select title from t_book where id > ? order by id", new Object[]{3}));
        assertEquals("Tom's book 5", dao.getResultFirstNoPagination("select title from t_book order by id desc", null));
    }

    @Test
    public void checksExistence() {
        // The table, column and value form and the whole-query form are both checked for a hit and
        // for a miss.
        assertTrue(dao.existRecord("t_book", "title", "Tom's book 1"));
        assertFalse(dao.existRecord("t_book", "title", "Tom's book 9"));
        assertTrue(dao.existRecord("select * from t_book where id = 5"));
        assertFalse(dao.existRecord("select * from t_book where id = 9"));
    }

    @Test
    public void counts() {
        assertEquals(5, dao.execCount("select count(*) from t_book"));
        // execCount takes a ready count query, while countRows takes a plain select and counts its
        // rows.
        assertEquals(3, dao.execCount("select count(*) from t_book where id > ?", new Object[]{2}));
        assertEquals(5, dao.countRows("select * from t_book order by id"));
        assertEquals(2, dao.countRows("select * from t_book where id > ? order by id", new Object[]{3}));
        assertEquals(0, dao.countRows("select * from t_none")); // 查询出错
    }

    @Test
    public void readsTableMetadata() {
        Map<String, String> types = dao.getColumnName_DataTypeMap("t_book");
        // The keys go through a TreeSet so the check does not depend on the map's order.
        assertEquals("[id, published, title]", new java.util.TreeSet<String>(types.keySet()).toString());
        assertEquals("datetime", types.get("published"));
        List<String[]> columns = dao.getColumnName_DataTypeArray("t_book");
        // The expected order is alphabetical, not the declared order id, title, published.
        assertEquals("id published title", columns.get(0)[0] + " " + columns.get(1)[0] + " " + columns.get(2)[0]);
        // The pattern "TI" finds "title", so the search is expected to ignore case and match
        // substrings. The empty pattern at the next line matches all three columns.
        List<String[]> found = dao.findColumnName_DataTypeArray("t_book", "TI");
        assertEquals(1, found.size());
        assertEquals("title", found.get(0)[0]);
        assertEquals(3, dao.findColumnName_DataTypeArray("t_book", "").size());
        assertEquals("varchar", dao.getColumnDataType("t_book", "title"));
        // Expects null rather than an empty list for a table that does not exist.
        assertNull(dao.getColumnName_DataTypeArray("t_none")); // 表不存在
        assertNull(dao.findColumnName_DataTypeArray("t_none", "id"));
    }

    @Test
    public void rollsBackWhenAnUpdateFails() throws SQLException {
        // Row 6 is inserted inside the transaction. The later duplicate key on id 1 must throw,
        // and the check that row 6 is gone expects the failure to have rolled back the whole
        // transaction.
        dao.beginTransaction();
        dao.executeUpdate("insert into t_book (id, title) values (6, 'six')");
        try {
            dao.executeUpdate("insert into t_book (id, title) values (1, 'again')");
            fail("duplicate key must throw");
        } catch (SQLException expected) {
        }
        assertFalse(dao.existRecord("t_book", "id", "6"));
    }
}

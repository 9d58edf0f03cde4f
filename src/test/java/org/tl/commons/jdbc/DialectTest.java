/*
 * Runs the dialect-specific SQL once for each database: paging, lookup and delete by a value
 * string, and export to insert statements. Each run's connect sets the shared Database name before
 * its table is rebuilt. The generated SQL therefore follows that run's database.
 */
package org.tl.commons.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.tl.commons.jdbc.AbstractJdbcDaoTest.ids;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.tl.commons.util.PageMan;
import org.tl.example.ExampleDao;

/**
 * 在每种数据库上测试分页、按值查找与删除、导出：MySQL 的 SQL 在 MariaDB 上，PostgreSQL 的在 PostgreSQL 上，
 * Oracle 与 SQL Server 的在 H2 的 MODE=Oracle 与 MODE=MSSQLServer 上。
 */
@RunWith(Parameterized.class)
public class DialectTest {
    private final String name;
    private final String datetimeType;
    private ExampleDao dao;

    /**
     * The name "{0}" labels each run with its database name.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> databases() {
        // Each database gets its own datetime column type, because the column type used for one
        // database is not necessarily valid on another.
        return Arrays.asList(new Object[][]{{"mysql", "datetime"}, {"postgresql", "timestamp"},
                {"oracle", "date"}, {"sqlserver", "datetime"}});
    }

    public DialectTest(String name, String datetimeType) {
        this.name = name;
        this.datetimeType = datetimeType;
    }

    @Before
    public void setUp() throws SQLException {
        dao = AbstractJdbcDaoTest.connect(name);
        AbstractJdbcDaoTest.createBooks(dao, "t_page", datetimeType);
    }

    @Test
    public void pagesByRowNumbers() {
        String sql = "select id, title from t_page order by id";
        // The arguments read as first row 3 and 2 rows, giving ids 3 and 4; starting at row 5
        // leaves only row 5.
        assertEquals("3 4", ids(dao.queryBySQLPagedInDB(sql, null, 3, 2)));
        assertEquals("5", ids(dao.queryBySQLPagedInDB(sql, null, 5, 2)));
        assertEquals("3 4", ids(dao.queryBySQL(sql, null, new PageMan(2, 2))));
        assertEquals("5", ids(dao.queryBySQL(sql, null, new PageMan(3, 2))));
        assertEquals("3 4", ids(dao.queryBySQLPagedInMemory(sql, null, 3, 2))); // 完整sql，只取一页
    }

    @Test
    public void pageSqlOfSqlServerDistinct() {
        // Skips this test on every database except SQL Server.
        Assume.assumeTrue(Database.isSQLSERVER());
        // top must cover rows 1 to 4, that is first row 3 plus 2 rows minus 1, and it goes after
        // distinct.
        assertEquals("select distinct top 4 title from t_page order by title",
                dao.getPageSql("select distinct title from t_page order by title", 3, 2));
    }

    @Test
    public void matchesNumberColumnByStringValue() {
        // The int column id is matched through the string "1" on every database.
        assertTrue(dao.existRecord("t_page", "id", "1"));
        assertEquals(1, dao.delete("t_page", "id", "1"));
    }

    @Test
    public void exportRunsBack() throws SQLException {
        dao.execute("drop table if exists t_copy");
        dao.execute("create table t_copy (id int primary key, title varchar(40), published " + datetimeType + ")");
        // The title holds backslashes and published is left null, so the round trip has to keep
        // both exactly.
        dao.executeUpdate("insert into t_page (id, title) values (?, ?)", new Object[]{6, "C:\\temp\\"});
        String inserts = dao.exportData2InsertSQL("t_copy", "select * from t_page");
        // trim drops the surrounding whitespace, then the export is cut into single statements at
        // each semicolon followed by CRLF.
        dao.executeUpdate(inserts.trim().split(";\r\n"));
        // Comparing the two lists of row maps checks every column value, including the null date.
        assertEquals(dao.queryBySQL("select * from t_page order by id", null),
                dao.queryBySQL("select * from t_copy order by id", null));
    }
}

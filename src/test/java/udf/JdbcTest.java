/*
 * Creates a SUPPLY table in a named H2 in-memory database and asks Jdbc.getIndexInfo for its
 * index, passing a driver class, URL and credentials. It then counts the rows of
 * INFORMATION_SCHEMA.SESSIONS; a count of one means only the test's own connection is still open.
 */
package udf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * The JDBC meta data table functions, called as the engine calls a Java table function, against
 * an embedded H2 database.
 */
class JdbcTest {

    @Test
    void indexInfoLeavesNoConnectionOpen() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive until the JVM ends, instead of
        // until its last connection closes.
        String url = "jdbc:h2:mem:udfjdbc;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", ""); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE SUPPLY(SNO VARCHAR(5) PRIMARY KEY, QTY INT)");
            ResultSet index = Jdbc.getIndexInfo("org.h2.Driver", url, "sa", "", null, "PUBLIC", "SUPPLY");
            assertTrue(index.next());
            assertEquals("SNO", index.getString("COLUMN_NAME"));
            ResultSet sessions = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
            sessions.next();
            assertEquals(1, sessions.getInt(1));
        }
    }
}

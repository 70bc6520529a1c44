/*
 * A trace file in log format is written and replayed through MockDriver, which is loaded by
 * reflection and connected with a jdbc:mock: URL built from the file's URI. The test's JDBC calls
 * follow the recorded calls in the same order, ending with a failing executeQuery.
 */
package com.ibm.norbevia.jdbc.mock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Replays a recorded JDBC trace through the driver, loaded by class name as jdbcinfo loads a driver. */
class MockDriverTest {

    /**
     * Each recorded call opens with a timestamped header naming the method, followed by an ENTRY
     * line.
     */
    private static String entry(String method) {
        return "Dec 12, 2026 10:00:00 AM com.example.Jdbc " + method + "\nFINER: ENTRY " + method + "\n";
    }

    /**
     * A completed call adds a second header and a result line, such as FINER: RETURN true.
     */
    private static String call(String method, String result) {
        return entry(method) + "Dec 12, 2026 10:00:00 AM com.example.Jdbc " + method + "\n" + result + "\n";
    }

    @Test
    void replaysTrace(@TempDir Path dir) throws Exception {
        Path trace = dir.resolve("session.trc");
        // The trace opens with a start line and a driver version line before the first call.
        Files.writeString(trace, "trace startTrace\nINFO: getDriverMajorVersion=4\n"
                + call("createStatement", "FINER: RETURN Statement@1")
                + call("executeQuery", "FINER: RETURN ResultSet@2")
                + call("next", "FINER: RETURN true")
                + call("getInt", "FINER: RETURN 1,234")
                + call("getString", "FINER: RETURN hello")
                + call("next", "FINER: RETURN false")
                + entry("executeQuery") + "FINER: THROW SQLstate:42S02, ErrorCode:-204)\n"
                + "Throwable occurred: table T2 not found\n");

        Driver driver = (Driver) Class.forName("com.ibm.norbevia.jdbc.mock.MockDriver").getDeclaredConstructor().newInstance();
        Connection connection = driver.connect("jdbc:mock:" + trace.toUri(), new Properties());
        Statement statement = connection.createStatement();
        ResultSet rows = statement.executeQuery("select A, B from T");
        assertTrue(rows.next());
        // The recorded 1,234 carries a grouping comma and must come back as the int 1234.
        assertEquals(1234, rows.getInt(1));
        assertEquals("hello", rows.getString(2));
        assertFalse(rows.next());

        // The last recorded executeQuery has a THROW line instead of RETURN; its state, its code
        // and the text after Throwable occurred: become this exception.
        SQLException e = assertThrows(SQLException.class, () -> statement.executeQuery("select * from T2"));
        assertEquals("42S02", e.getSQLState());
        assertEquals(-204, e.getErrorCode());
        assertEquals("table T2 not found", e.getMessage());
    }

    @Test
    void rejectsOtherUrls() {
        // A URL without the jdbc:mock: prefix is refused with an exception, even when the
        // properties are null.
        assertThrows(SQLException.class, () -> new MockDriver().connect("jdbc:other:x", null));
    }
}

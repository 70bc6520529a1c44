/*
 * fetchTwoRows creates a two-row H2 in-memory table with a column of the given type, holding 0 in
 * the first row and NULL in the second. It reads the rows through
 * JDBCConnectionWrapper.executeCursorQuery into a single reused one-element array and snapshots
 * that array after each getNextRow. The two tests check the snapshots for an integer column and a
 * double column.
 */
package com.zalnenex.mdx.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * A numeric column that holds zero in one row and SQL NULL in the next reads as null in the next
 * row, when getNextRow reuses the row array.
 */
public class JDBCResultSetTest {

    private Object[][] fetchTwoRows(String type) throws Exception {
        // The database name includes the type with spaces made underscores (double precision gives
        // rsnulls_double_precision), so each test gets its own in-memory database.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:rsnulls_" + type.replace(' ', '_'))) {
            try (Statement s = c.createStatement()) {
                s.execute("create table t (k int, v " + type + ")");
                s.execute("insert into t values (1, 0), (2, null)");
            }
            JDBCResultSet rs = new JDBCConnectionWrapper(c).executeCursorQuery("select v from t order by k");
            Object[] row = new Object[1];
            Object[][] seen = new Object[2][];
            for (int i = 0; i < 2; i++) {
                assertTrue(rs.hasMoreRows());
                rs.getNextRow(row);
                // Cloning records what this call left in the shared array. Without it, both
                // entries would be the same array and would show only the second row.
                seen[i] = row.clone();
            }
            return seen;
        }
    }

    @Test
    public void integerNullAfterZero() throws Exception {
        Object[][] rows = fetchTwoRows("integer");
        assertEquals(Integer.valueOf(0), rows[0][0]);
        assertNull(rows[1][0]);
    }

    @Test
    public void doubleNullAfterZero() throws Exception {
        Object[][] rows = fetchTwoRows("double precision");
        assertEquals(Double.valueOf(0.0), rows[0][0]);
        assertNull(rows[1][0]);
    }
}

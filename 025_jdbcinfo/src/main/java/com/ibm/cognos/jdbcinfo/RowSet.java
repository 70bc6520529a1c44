package com.ibm.cognos.jdbcinfo;

import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A simple class that wraps a resultset and formats the values from it. It is useful to abstract
 * away a resultset because we are interested in its value, not in its type.
 * 
 */
public class RowSet {

    ResultSet resultSet;

    public RowSet(ResultSet rs) throws SQLException {
        this.resultSet = rs;
    }

    /**
     * Consumes the result set: a second toString prints nothing, since the cursor is already past
     * the end.
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        try {
            int rowCount = 0;
            while (resultSet.next()) {
                // Metadata is only read once a row exists, so an empty result set prints "0 rows
                // returned." and an empty string.
                final ResultSetMetaData metadata = resultSet.getMetaData();
                rowCount++;
                for (int i = 1; i <= metadata.getColumnCount(); i++) {
                    String contents;
                    if (metadata.getColumnType(i) == Types.REF) {
                        // A null REF value would throw a NullPointerException here, which the
                        // SQLException handler does not catch.
                        final Ref ref = resultSet.getRef(i);
                        contents = "reference to: '" + ref.getBaseTypeName() + "'";
                    } else {
                        contents = resultSet.getString(i);
                    }
                    buffer.append(String.format("%8d   %s (%s): %s%n", rowCount, metadata.getColumnName(i), metadata
                                                                                                                .getColumnTypeName(i), contents));
                }
                buffer.append('\n');
            }
            // The row count goes to stdout while the rows are returned, so the count prints before
            // the caller prints the rows.
            System.out.printf("%d rows returned.%n", rowCount);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }
}

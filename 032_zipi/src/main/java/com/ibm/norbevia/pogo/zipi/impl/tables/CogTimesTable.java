/*
 * Fills a time-of-day table with one row per second for the first hours hours. Each row is keyed
 * by an HHMMSS string and also stores hour, minute and second as numbers. Rows go out in
 * per-minute batches and are committed at the end.
 */
package com.ibm.norbevia.pogo.zipi.impl.tables;

import com.ibm.norbevia.pogo.zipi.impl.ZipiDatabase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class CogTimesTable extends ZipiTable {

    public static String      TABLE_NAME  = AllTableNames.COGTIMES;
    public static final String COL_TIMES_ID = "ID";
    public static final String COL_HOUR   = "HOUR";
    public static final String COL_MINUTE = "MINUTE";
    public static final String COL_SECOND = "SECOND";

    public CogTimesTable() {
        super(TABLE_NAME);
    }

    @Override
    public String[] getCreateTableSql() {
        dbServer.startCreateTableCommand(TABLE_NAME);
        dbServer.addPrimaryKey(COL_TIMES_ID);

        dbServer.addIntColumn(COL_HOUR, " NOT NULL");
        dbServer.addIntColumn(COL_MINUTE, " NOT NULL");
        dbServer.addIntColumn(COL_SECOND, " NOT NULL");
        return dbServer.getSqlForCreatingTable();
    }

    @Override
    public void populate(ZipiDatabase zipiDatabase, int hours) throws SQLException {
        String insertClause = getInsertPreamble();
        final String id = "%02d%02d%02d"; // keep the number size the same: 6 digits
        PreparedStatement pStatement = zipiDatabase.prepareStatement(insertClause + "(?,?,?,?)");
        // With hours = 24 this writes 86,400 rows, and hour 13, minute 5, second 9 gets id 130509.
        for (int hour = 0; hour < hours; hour++) {
            for (int min = 0; min < 60; min++) {
                for (int sec = 0; sec < 60; sec++) {
                    pStatement.setString(1, String.format(id, hour, min, sec));
                    pStatement.setInt(2, hour);
                    pStatement.setInt(3, min);
                    pStatement.setInt(4, sec);
                    pStatement.addBatch();
                }
                // Runs each minute's 60 rows as one batch; commitTransactions after the loops is
                // the only commit call in this method.
                zipiDatabase.executeBatchSQL_NoCommit(pStatement);
            }
        }
        zipiDatabase.commitTransactions();
    }
}

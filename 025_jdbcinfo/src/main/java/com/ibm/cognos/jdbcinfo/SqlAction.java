/*
 * Runs one SQL text through up to four JDBC execution paths chosen by a bitmask, and prints any
 * result set each path leaves.
 */
package com.ibm.cognos.jdbcinfo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class SqlAction extends Action {

    /**
     * Each mode has its own bit, with values 1, 2, 4 and 8, so the mask is their sum. For example,
     * 5 selects prepare/execute and create/execute.
     */
    private static final int PREPARE_EXECUTE_MODE = 1;
    private static final int PREPARE_EXECUTEQUERY_MODE = 1 << 1;
    private static final int CREATE_EXECUTE_MODE = 1 << 2;
    private static final int CREATE_EXECUTEQUERY_MODE = 1 << 3;

    public SqlAction() {
        numParameters = 2;
        usage = "<mode bitmask> <SQL query>, for bitmask, bit 0=prepare(sql)/execute, bit 1=prepare(sql)/executeQuery, bit 2=create/execute(sql), bit 3=create/executeQuery(sql).";
    }

    @Override
    public void go(App app) throws Exception {
        // A non-numeric mask makes parseInt throw NumberFormatException, which propagates out of
        // go.
        int mask = Integer.parseInt(parameters[0]);
        // Each pass runs the lowest known bit still set and subtracts it, so modes run in the
        // order 1, 2, 4, 8. Mask 5 runs mode 1, leaving 4, then runs mode 4, leaving 0. Mask 17
        // runs mode 1, leaving only 16, which is unknown and breaks the loop. Mask -1 runs all
        // four modes, then breaks.
        while (mask != 0) {
            ResultSet rs = null;
            if ((mask & PREPARE_EXECUTE_MODE) != 0) {
                mask -= PREPARE_EXECUTE_MODE;
                System.out.printf("Mode 0x1: Connection.PrepareStatement( '%s' )%n", parameters[1]);
                PreparedStatement statement = app.getConnection().prepareStatement(parameters[1]);
                System.out.printf("PreparedStatement.execute()%n");
                statement.execute();
                rs = statement.getResultSet();
            } else if ((mask & PREPARE_EXECUTEQUERY_MODE) != 0) {
                mask -= PREPARE_EXECUTEQUERY_MODE;
                System.out.printf("Mode 0x2: Connection.PrepareStatement( '%s' )%n", parameters[1]);
                PreparedStatement statement = app.getConnection().prepareStatement(parameters[1]);
                System.out.printf("PreparedStatement.executeQuery()%n");
                // The result of executeQuery is not kept. The set is read back through
                // getResultSet, as in the execute modes.
                statement.executeQuery();
                rs = statement.getResultSet();
            } else if ((mask & CREATE_EXECUTE_MODE) != 0) {
                mask -= CREATE_EXECUTE_MODE;
                System.out.printf("Mode 0x04: Connection.CreateStatement()%n");
                Statement statement = app.getConnection().createStatement();
                System.out.printf("Statement.execute( '%s' )%n", parameters[1]);
                statement.execute(parameters[1]);
                rs = statement.getResultSet();
            } else if ((mask & CREATE_EXECUTEQUERY_MODE) != 0) {
                mask -= CREATE_EXECUTEQUERY_MODE;
                System.out.printf("Mode 0x08: Connection.CreateStatement()%n");
                Statement statement = app.getConnection().createStatement();
                System.out.printf("Statement.executeQuery( '%s' )%n", parameters[1]);
                statement.executeQuery(parameters[1]);
                rs = statement.getResultSet();
            } else {
                // only unknown bits are left
                break;
            }
            // rs is null when the statement gave an update count or no result, and then nothing is
            // fetched.
            if (rs != null) {
                System.out.printf("fetching it...%n");
                System.out.println(new RowSet(rs));
                rs.close();
            }
        }

    }
}

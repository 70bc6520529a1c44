package udf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * This class get connected to an Oracle database
 */
public class Nielson {

        /**
         * No serialization
         */
        private static final long serialVersionUID = 1L;

        /**
         * Getter method to grab the result type
         */
        public Class<?>[] getResultType() {
                // Column types follow the SELECT order: SNO, PNO and JNO as String, QTY as int.
                return new Class[] { String.class,String.class,String.class, int.class };
        }

        /**
         * Get result set that is returned from the query result
         *
         * @param url - URL for the database
         * @param userId - User ID for the database
         * @param password - Password to connect to the database connection
         * @param qty - Minimum quantity of the returned rows
         * @return result set object of data
         */
        public static ResultSet getResult(String url, String userId, String password, Short qty ) throws Exception {
                ResultSet resultSet = null;
                // The quantity goes in as a bind parameter, so rows with QTY of at least qty are
                // returned.
                String sqlText = "SELECT SNO, PNO, JNO, QTY FROM SUPPLY WHERE QTY >= ?";
                // Driver to use on the database
                Class.forName("oracle.jdbc.driver.OracleDriver");
                // Connection and statement are closed on return, also when a step fails
                try (Connection connection = DriverManager.getConnection(url, userId,password);
                                PreparedStatement statement = connection.prepareStatement(sqlText)) {
                        // Creating a parameter for the statement
                        statement.setShort(1, qty);
                        // execute() returns true for a query, so resultSet is set; otherwise null
                        // is returned.
                        if (statement.execute()) {
                                // The rows are copied into a cached row set, so the connection can be closed.
                                CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
                                cached.populate(statement.getResultSet());
                                resultSet = cached;
                        }
                }
                return resultSet;
        }
}

package udf;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * This class get connected to an Oracle database
 */
public class Nielson {

        /**
         * No serialization
         */
        private static final long serialVersionUID = 1L;

        /**
         * The connection to our database as a static variable.
         */
        private static Connection connection;

        /**
         * Statement to execute our SQL on the database
         */
        private static PreparedStatement statement;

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
                try{
                        // Driver to use on the database
                        Class.forName("oracle.jdbc.driver.OracleDriver");
                        // Connection to the database
                        connection = DriverManager.getConnection(url, userId,password);
                        // Assigning our statement to a new statement with SQL Text
                        statement = connection.prepareStatement(sqlText);
                        // Creating a parameter for the statement
                        statement.setShort(1, qty);
                        // execute() returns true for a query, so resultSet is set; otherwise null
                        // is returned.
                        if (statement.execute()) {
                                resultSet = statement.getResultSet();
                        }
                } catch (Exception e) {
                        throw e;
                }
                // Statement and connection stay open, since the returned result set reads from
                // them.
                return resultSet;
        }

        /**
         * Finalization method to close the connection and statement if
         * they exist.
         */
        @Override
        public void finalize() {
                // Statement and connection are static, so this closes the ones from the latest
                // getResult call for every caller.
                try {
                        if (statement != null) {
                                statement.close();
                        }
                        if (connection != null) {
                                connection.close();
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }
}

package udf;

import com.norbevia.xqe.function.udf.sdk.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * This class implements UDF functions returning JDBC driver and database meta data
 */
public class Jdbc {
	/**
	 * No serialization
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * This table function returns a single row of driver and database
	 * information read from the database meta data.
	 * 
	 * Input: String, String, String, String
	 * Return: Result set 
	 * 
	 * @param driverName - Driver to use, resolved from classpath
	 * @param url - Connection string url to get ahold of the database.
	 * @param userId - User id to access the database.
	 * @param password - Password to access the database.
	 */
	public static ResultSet getDriverInfo(
			String driverName, String url, String userId, String password) throws Exception {
		return new DriverInfoTable(driverName, url, userId, password);
	}

	/**
	 * Utility class to define a Driver Information table
	 */
	private static class DriverInfoTable extends Table  {

		/**
		 * Counter of the number of rows returned
		 */
		private int rowNo;
		
		/**
		 * Array to hold the results and dynamically get the current row 
		 */
		private Object[] result;
		
		/**
		 * Reads the driver and database meta data into the single result row
		 * 
		 * @param driverName - Driver to use, resolved from classpath
		 * @param url - Connection string url to get ahold of the database.
		 * @param userId - User id to access the database.
		 * @param password - Password to access the database.
		 * @throws Exception
		 */
		public DriverInfoTable(
				String driverName, String url, String userId, String password) throws Exception {
			try{
			Class.forName(driverName);
			Connection connection = DriverManager.getConnection(url, userId,password);
			DatabaseMetaData metadata = connection.getMetaData();
			// Column order here fixes the 1-based indexes callers read: 1 driver name, 2 driver
			// version, 3-4 driver major/minor, 5-6 JDBC major/minor, 7 product name, 8 product
			// version, 9-10 database major/minor.
			result = new Object[] { metadata.getDriverName(), metadata.getDriverVersion() ,  metadata.getDriverMajorVersion(), metadata.getDriverMinorVersion(),
					metadata.getJDBCMajorVersion(),metadata.getJDBCMinorVersion(),metadata.getDatabaseProductName(),metadata.getDatabaseProductVersion(),
					metadata.getDatabaseMajorVersion(),metadata.getDatabaseMinorVersion()};
			// Every value is copied into result before this, so the single row stays readable
			// after the connection is closed.
			connection.close();
		} catch (Exception e) {
			throw e;
		  }
		}
		
		/**
		 * Get the next row in the table
		 * 
		 * @return - Boolean based on if there are more rows in the table
		 */
		public boolean next() {
			// rowNo starts at 0, so the first call returns true and every later call returns
			// false, giving exactly one row.
			if (rowNo++ > 0 ) {
				return false;
			} 
			return true;
		}

		/**
		 * Get the String at the column value
		 * 
		 * @param column - The column index to return
		 * @return - The string value at that column index
		 */
		public String getString(int column) {
			// Columns are 1-based; only columns 1, 2, 7 and 8 hold Strings, and others throw
			// ClassCastException.
			return (String)result[column - 1];
		}
		
		/**
		 * Get the int at the specified column index.
		 * 
		 * @param column - The column index to return
		 * @return - The int value at that column index
		 */
		public int getInt(int column) {
			// Only columns 3-6, 9 and 10 hold autoboxed Integers, so other columns throw
			// ClassCastException.
			return (Integer)result[column - 1];
		}	
		
		/**
		 * Get the Object at the specified column index
		 * 
		 * @param column - The column index to return
		 * @return - The object value at that column index
		 */
		public Object getObject(int column) {
			return result[column - 1];
		}	

		/**
		 * Whether the last value read was SQL NULL
		 * @return - Always false
		 */
		@Override
		public boolean wasNull() throws SQLException {
			// Every value comes from the meta data getters and none is treated as SQL NULL here.
			return false;
		}	
	}

	/**
	 * Returns the procedure column meta data
	 * 
	 * Input: String, String, String, String, catalog, schema, proc
	 * Return: Result set 
	 * 
	 * @param driverName - Driver to use, resolved from classpath
	 * @param url - Connection string url to get ahold of the database.
	 * @param userId - User id to access the database.
	 * @param password - Password to access the database.
	 */
	public static ResultSet getProcedureInfo(
			String driverName,
			String url,
			String userId,
			String password,
			String catalog,
			String schema,
			String proc
			) throws Exception {
		Class.forName(driverName);
		Connection connection = DriverManager.getConnection(url, userId,password);
		DatabaseMetaData metadata = connection.getMetaData();
		// A null column name pattern means every column of the matched procedures is returned.
		ResultSet result = metadata.getProcedureColumns(
				catalog, schema, proc, null
				);
		// The rows are copied into a cached row set, so the connection can be closed.
		CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
		cached.populate(result);
		connection.close();
		return cached;
	}

	/**
	 * Returns the index meta data of a table
	 * 
	 * Input: String, String, String, String, String, String, String
	 * Return: Result set 
	 * 
	 * @param driverName - Driver to use, resolved from classpath
	 * @param url - Connection string url to get ahold of the database.
	 * @param userId - User id to access the database.
	 * @param password - Password to access the database.
	 */
	
	public static ResultSet getIndexInfo(
			String driverName,
			String url,
			String userId,
			String password,
			String catalog,
			String schema,
			String table
			) throws Exception {
		Class.forName(driverName);
		Connection connection = DriverManager.getConnection(url, userId,password);
		DatabaseMetaData metadata = connection.getMetaData();
		// The two false flags ask for all indexes, not only unique ones, and allow approximate
		// statistics.
		ResultSet result = metadata.getIndexInfo(
				catalog, schema, table, false, false
				);
		// The rows are copied into a cached row set, so the connection can be closed.
		CachedRowSet cached = RowSetProvider.newFactory().createCachedRowSet();
		cached.populate(result);
		connection.close();
		return cached;
	}
}

package com.norbevia.cubics.providers.cubingservices.util;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.sql.JDBCConnectionWrapper;
import com.zalnenex.mdx.sql.JDBCResultSet;
import com.norbevia.cubics.providers.cubingservices.CSQueryResultIterator;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.logger.LogCommon;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Pool of JDBC connections for one back end; a max count of zero or less, or csdb2maxconpool=no,
 * turns pooling off so each request opens and closes its own connection.
 */
public class CSConnectionPool 
{
	private static final Common common = Common.getInstance();
	
	int maxConnectionCount; // maximum number of connections
	/**
	 * Counts connections handed out plus idle ones; it goes up before a new connection is opened
	 * and back down if opening fails.
	 */
	int currentConnectionCount; // number of connections currently created

	String driverString;
	String connectionString;
	String userId;
	String password;

	private ArrayList<JDBCConnectionWrapper> backEndConnections = null;
	private boolean useMQT = true;
	/**
	 * Sent to each new connection unless set_refresh_age is "no", so queries may be answered from
	 * MQTs that are not fully refreshed.
	 */
	private String refreshMQT = "SET CURRENT REFRESH AGE ANY";
	
	private boolean poolEnabled = true;
	
	public CSConnectionPool(int maxConnections)
	{
		super();
		backEndConnections = new ArrayList<JDBCConnectionWrapper>();
		this.maxConnectionCount = maxConnections;
		currentConnectionCount = 0;

		// This setting is set to true by default. If the refresh age MQT setting is missing or not 'no', 
		// the user is assumed to be using MQTs which will need this setting.
		String setbl = System.getProperty("set_refresh_age");
		if (setbl != null)
			useMQT = !setbl.equalsIgnoreCase("no");
		else useMQT = true;

		// default for csdb2maxconpool is 'yes'
		setbl = System.getProperty("csdb2maxconpool");
		if (setbl != null)
			poolEnabled = !setbl.equalsIgnoreCase("no");
		else poolEnabled = true;
		// -1 makes isPooled false, whatever size is passed later through setPoolSize.
		if (!poolEnabled)
			maxConnectionCount = -1;
	}

	// Resets the pool size (maxConnectionCount); pooling stays off when it is disabled.
	public void setPoolSize(int poolSZ)
	{
		maxConnectionCount = poolSZ;
		if (!poolEnabled)
			maxConnectionCount = -1;
	}
	// This is the case we do not use the pool at all
	private boolean isPooled() {
		return (maxConnectionCount > 0);
	}
	
	public void releaseConnections()
	{
		// When pooling is off no connection is ever kept, so there is nothing to close.
		if (isPooled()) {
			if (backEndConnections != null)
			{
				// Walks backwards so removing by index does not shift the entries still to visit.
				for (int i = backEndConnections.size()-1; i >= 0; --i)
				{
					JDBCConnectionWrapper c = backEndConnections.get(i);
					backEndConnections.remove(i);
					--currentConnectionCount;
					if (traceEnabled()) {
						CSConnectionPool.common.getLog().printASCII(90252, c.getCubeName(), currentConnectionCount);
					}
					c.forceClose();
				}
				backEndConnections.clear();
			}
			currentConnectionCount = 0;
		}
	}

	public void finalize() throws Throwable {
		releaseConnections();
		backEndConnections = null;
		super.finalize();
	}

	

	public String getDriverString()
	{
		return driverString;
	}
	public void setDriverString(String driverString)
	{
		this.driverString = driverString;
	}
	public String getConnectionString()
	{
		return connectionString;
	}
	public void setConnectionString(String connectionString)
	{
		this.connectionString = connectionString;
	}
	public String getUserId()
	{
		return userId;
	}
	public void setUserId(String userId)
	{
		this.userId = userId;
	}
	public String getPassword()
	{
		return password;
	}
	public void setPassword(String password)
	{
		this.password = password;
	}
	
	// Checked before tracing so the logging calls are skipped when tracing is off.
	public boolean traceEnabled()
	{
		return common.getLoader().traceEnabled();
	}

	private JDBCConnectionWrapper createNewConnection() throws SQLException
	{
		JDBCConnectionWrapper result = null;
		// use the configured database user/password
		Connection conn = DriverManager.getConnection(connectionString,userId,password);
		result = new JDBCConnectionWrapper(conn);

		if (useMQT) {
			executeSQLStatement(refreshMQT, result);
		}

		return result;
	}
	/**
	 * Reuses the most recently released idle connection, discarding any that fail isValid, and
	 * opens a new one only when the idle list is empty.
	 */
	public JDBCConnectionWrapper aquireConnection(String cubeName) throws SQLException
	{
		JDBCConnectionWrapper connection = null;
		
		if(!isPooled()){
			connection = createNewConnection();
			connection.setCubeName(cubeName);
			return connection;
		}

		// if we found an already created connection to use - then return it
		while (connection == null)
		{
			// wrap the connection collection operations so that it is always stable
			synchronized (backEndConnections) {
				// if we have an empty list create a new one
				if (backEndConnections.size() == 0)
				{
					//Increment the current connection Count
					currentConnectionCount++;
					// The count is raised inside the lock before the slow connect so concurrent
					// callers see the slot as taken.
					if (traceEnabled())
						CSConnectionPool.common.getLog().printASCII(90250, cubeName, currentConnectionCount);
				}
				else
				{
					// if there is a connection available from the connection pool use it
					int numEntries = backEndConnections.size();
					if (traceEnabled())
						CSConnectionPool.common.getLog().printASCII(90251, cubeName, currentConnectionCount);
				
					// Taking from the end keeps removal cheap and reuses the connection used most
					// recently.
					connection = backEndConnections.get(numEntries - 1);
					backEndConnections.remove(numEntries - 1);
					
					if (connection.isValid() == true)
					{
						connection.setCubeName(cubeName);
						return connection;
					}
					else
					{
						// close the connection to the bad connection
						connection.forceClose();
					}
				}
			}
			// none of the other connections were valid so try to create one
			try {
				// We get here if there is no available connection.
				// Get a valid new connection from database.
				connection = createNewConnection();
				connection.setCubeName(cubeName);
			}
			catch (SQLException e) {
				synchronized (backEndConnections) {
					// Undoes the increment made before the failed connect so the count does not
					// drift upward.
					currentConnectionCount--;
				}
				throw e;
			}
		}
		return connection;
	}

	/**
	 * Only runs the query when the wrapper is also a Connection; otherwise it reports success
	 * without testing.
	 */
	private boolean testConnection(JDBCConnectionWrapper result) {
		boolean testOkay = true;


		if (result instanceof Connection)
		{

			String testSQL = "select count(*) from SYS.TABLES";
			try {
				JDBCResultSet st = result.executeCursorQuery(testSQL);
				try {
					st.finalize();
				}
				catch (Throwable t){}

			}
			catch (Exception ex)
			{
				testOkay = false;
			}
		}

		return testOkay;
	}
	/**
	 * Returns a connection to the idle list for reuse; without pooling it is disconnected instead
	 * and the count is left alone.
	 */
	public void releaseConnection(JDBCConnectionWrapper conn)
	{
		if(!isPooled()){
			conn.disconnect();
			return;
		}
		
		synchronized (backEndConnections)
		{
			conn.resetCubeName();
			backEndConnections.add(conn);
		}
	}
	/**
	 * Closes the connection for good, unlike releaseConnection, and frees its slot in the count.
	 */
	public void freeConnection(JDBCConnectionWrapper conn) throws SQLException
	{
		conn.disconnect();
		
		if(!isPooled())
			return;
	
		synchronized (backEndConnections)
		{
			currentConnectionCount--;
			
			if (traceEnabled())
				CSConnectionPool.common.getLog().printASCII(90252, conn.getCubeName(), currentConnectionCount);
		}
	}
	public CSQueryResultIterator executeSQL(String sql, QueryContext infoData) throws CubeException
	{
		CSQueryResultIterator result = null;
		JDBCConnectionWrapper wrapper = null;
		// Falls back to the session's cube name, or "" if neither context nor session gives one,
		// so the name is never null.
		String cubeName = "";
		if (infoData != null)
			cubeName = infoData.getCubeName();
		else
		{
			Session s = common.getLocal();
			if (s != null)
			{
				cubeName = s.getCubeName();
				if (cubeName == null)
					cubeName = "";
			}
		}
		
		try
		{
			wrapper = aquireConnection(cubeName);
		}
		catch (SQLException e)
		{
			throw new CubeException.SQLException(e);
		}

		long before = System.currentTimeMillis();
		JDBCResultSet resultSet;
		try
		{
			resultSet = wrapper.executeCursorQuery(sql);
		}
		catch (CubeException e)
		{
			releaseConnection(wrapper);
			throw e;
		}
		long after = System.currentTimeMillis();

		if (common.getCubics().traceEnabled())
		{
			common.getLog().print(99003,"Elapsed time "+(after-before)+" ms");
		}
		if (infoData != null)
			infoData.setSqlDuration(infoData.getSqlDuration() + (after - before));
		// The iterator keeps the pool and connection so the connection can be handed back when the
		// results are done.
		result = new CSQueryResultIterator(this, wrapper,resultSet);
		return result;
	}
	/**
	 * Errors are swallowed so a back end that rejects the statement still yields a usable
	 * connection.
	 */
	private void executeSQLStatement(String sql, JDBCConnectionWrapper wrapper) {
		try
		{
			Statement stmt;
			stmt = wrapper.getStatement();
			stmt.execute(sql);
			stmt.close();

		}
		catch (SQLException e)
		{
			// failures are ignored
		}
		catch (CubeException ce) {
			// failures are ignored
		}
	}
}

package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool;

import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfw4j.utilities.MFWXMLDump;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities.StringUtils;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.ProviderCategoryEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.relational.IRelationalConnection;
import com.norbevia.xqe.data.providers.relational.IRelationalDataProvider;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;

import java.sql.Connection;
import java.util.LinkedHashMap;

/**
 * Relies on the XQE connection pool for connections.
 */
public class DbConnectionPool implements IDbConnectionPool {
	private final String msConnectionName;
	private ExecutionEnvironment mXqeExecEnv; 
	
	/**
	 * XQE provider.  Only 'relational' types are supported.
	 */
	private IRelationalDataProvider mProvider;
	
	/**
	 * Virtual connection to the SQL database, regulated by the connection pool.
	 */
	private IPooledConnection mPooledConnection;
	
	/**
	 * Maps XQE database types to DBMS vendor codes.
	 */
	private static LinkedHashMap<String,String> mVendorCodes = null;
	
	/**
	 * Debug - detecting connection count leaks.
	 */
	int nConnections = 0;
	
	private final String msConnectionURL;
	private final String msConnectionString;
	private final String msUserID;
	private final String msDatabaseType;
	private final String msDriverClassName;
	
	/**
	 * Constructor
	 * @param sConnectionName
	 * @param execEnv
	 */
	public DbConnectionPool (String sConnectionName, ExecutionEnvironment execEnv) {
		
		msConnectionName = sConnectionName;
		
		mXqeExecEnv = execEnv;
		MFWException.ASSERT(mXqeExecEnv != null, "Unexpected MFW physical source adapter error due to XQE Execution Environment failure");		

		// XQE datasource definition based on physical metadata name (msConnectionName)
        IDataSource dataSource = execEnv.getDataSource(sConnectionName);
        
		// Look up the provider for the data source type
        ProviderManager.ProviderInfo info = ProviderManager.getInstance().getProviderInfo(dataSource.getType());
        MFWException.ASSERT(info != null,
        			"Unexpected MFW physical source adapter error due to XQE connection pool failure");

		// Test that this is a relational connection
        MFWException.ASSERT(info.getProviderCategory() == ProviderCategoryEnum.RELATIONAL,
        			"Unexpected MFW physical source adapter error due to XQE connection pool failure");
    
		// Get the relational provider
        mProvider = ProviderManager.getInstance().getRelationalProvider(dataSource.getType());
        MFWException.ASSERT(mProvider != null,
        			"Unexpected MFW physical source adapter error due to XQE connection pool failure");
	
   	    // borrow a connection and records its features
		mPooledConnection = borrowConnection(execEnv, msConnectionName);
		// The connection is borrowed only long enough to copy its descriptive fields, then
		// returned, so no pooled connection is held between borrows.
		MFWException.ASSERT(mPooledConnection.getConnection() instanceof IRelationalConnection,
			"Unexpected MFW physical source adapter error; connection does not implement IRelationalConnection");
		IRelationalConnection relationalConnectionInfo = (IRelationalConnection)mPooledConnection.getConnection();
		msConnectionURL = relationalConnectionInfo.getUrl();
		msConnectionString = relationalConnectionInfo.getConnectionString();
		msUserID = relationalConnectionInfo.getUserId();
		msDatabaseType = relationalConnectionInfo.getDatabaseType();
		msDriverClassName = relationalConnectionInfo.getDriverClassName();
		// Clearing the field after returning keeps doConnectionBorrow's "already borrowed" check
		// and finalize's return in step with the pool.
		mPooledConnection.returnConnection();
		mPooledConnection = null;
	}

	/**
	 * @param execEnv
	 * @param dsName
	 * @return the pooled connection borrowed for the data source
	 */
	private IPooledConnection borrowConnection(ExecutionEnvironment execEnv, String dsName) {
		// Each borrow re-reads the data source from the environment, so the connection parameters
		// follow its current definition.
		IDataSource dataSource = execEnv.getDataSource(dsName);
		ConnectionParameters parameters = new ConnectionParameters();
		parameters.put(new DataSourceParameter(dataSource));
        return mProvider.borrowConnection(parameters, mXqeExecEnv);
	}
	
	/**
	 * Implementation of IDbConnectionPool
	 */
	@Override
	public String connectionString() {
		return msConnectionString;
	}
	@Override
	public String userID() {
		return msUserID;
	}
	@Override
	public String password() {
		// Always protected; the XQE connection does not expose the password.
		return null;
	}
	@Override
	public String vendorType() {
		// initDBVendorCodes must have run before any vendor lookup; the table is shared by all
		// instances.
		MFWException.ASSERT(mVendorCodes != null, "DB Vendor codes have not been initialized");
		// msDatabaseType is fixed at construction, so an unmapped type fails on every call rather
		// than once.
		MFWException.ASSERT(mVendorCodes.containsKey(msDatabaseType),
				"Unknown JDBC vendor type '" + msDatabaseType + "' specified in XQE connection pool");
		return mVendorCodes.get(msDatabaseType);
	}

	@Override
	public String driverClass() {
		return msDriverClassName;
	}
	@Override
	public Connection doConnectionBorrow() {
		// nConnections counts borrows minus returns and is incremented before the assert, so a
		// rejected double borrow still moves it.
		nConnections++;
		// Only one connection may be out at a time; doConnectionReturn must be called before
		// borrowing again.
		MFWException.ASSERT(mPooledConnection == null,
		"A JDBC connection was already borrowed from the connection pool");
		// The instanceof check was made only at construction; this cast assumes the data source
		// still yields a relational connection.
		mPooledConnection = borrowConnection(mXqeExecEnv, msConnectionName);
		IRelationalConnection relationalConnectionInfo = (IRelationalConnection)mPooledConnection.getConnection();
		return relationalConnectionInfo.getConnection(); 
	}
	@Override
	public void doConnectionReturn() {
				// Decremented before the assert, so a return with nothing borrowed still lowers
				// the count.
				nConnections--;
		MFWException.ASSERT(mPooledConnection != null,
				"No JDBC connection was borrowed from the connection pool");
		mPooledConnection.returnConnection();
		mPooledConnection = null;
	}
	
	/**
	 * Marks the borrowed connection so that the pool does not reuse it.
	 */
	@Override
	public void setNotReusable() {
		MFWException.ASSERT(mPooledConnection != null,
				"No JDBC connection was borrowed from the connection pool");
        // Must be called while a connection is borrowed, before doConnectionReturn clears it.
        mPooledConnection.setNotReusable(); 
	}

	@Override
	public String toXml()
	{
		MFWXMLDump dump = new MFWXMLDump();

		// Summary output
		dump.addElement("jdbcConnection",0);
		dump.addAttribute("jdbcConnectionName",msConnectionName);		
		dump.addAttribute("cmDataSource",msConnectionName);		
		dump.addAttribute("jdbcConnectionString",msConnectionURL);
		dump.addAttribute("userID",msUserID);
		// The real password is never exposed by XQE, so a fixed placeholder is written.
		dump.addAttribute("password","<NULL>");
		dump.addAttribute("driverClass",msDriverClassName);
		// vendorType() asserts, so dumping fails when the vendor table is missing or lacks this
		// type.
		dump.addAttribute("vendorType",vendorType());
		dump.endElement(false);

		// Extended connection info
		dump.addCData("extendedInfo", msConnectionString);

		// close element
		dump.addElement("jdbcConnection",2);

		return(dump.getXML());
	}

	/**
	 * Loads the vendor code table once from the given settings string.
	 */
	public static void initDBVendorCodes(String sDBVendorSettingsString) {
		// Later calls are ignored even with a different settings string; the first call wins.
		if (mVendorCodes == null)
		{
            // LinkedHashMap preserves the original code/vendor map order.
			mVendorCodes = new LinkedHashMap<>();
			StringUtils.convertStringToTable(mVendorCodes, sDBVendorSettingsString);
		}
	}

	/**
	 * Returns a still-borrowed connection to the pool.
	 */
	@Override
	protected void finalize() throws Throwable
	{		
		// super.finalize() runs only when a connection was still held.
		if (mPooledConnection != null)
		{
			try {
				doConnectionReturn();
			} finally {
				super.finalize();
			}
		}
	}
}

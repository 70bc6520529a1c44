/*
 * Wraps RELMD column metadata import for one data source at a time. The constructor makes sure the
 * static vendor rules map is loaded. openConnection borrows a JDBC connection from the XQE pool or
 * from an imposter pool, then starts a RELMD session using the vendor's query rules. queryTarget
 * then runs a column import for one catalog/schema/table path and returns the handler that
 * received the results, and closeConnection returns the connection. Calls must therefore run open,
 * then query (repeatable), then close, because queryTarget and cancelQuery read fields set
 * earlier. RELMD execution events go to the debug trace, and timings go to the usage indicator
 * when one is available.
 */
package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.mfw4j.framework.MFWRequestContextUser;
import com.norbevia.mfw4j.utilities.IMFWUsageIndicator;
import com.norbevia.mfw4j.utilities.MFWException;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool.DbConnectionPool;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool.DbConnectionPoolImposter;
import com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataDBConnectionPool.IDbConnectionPool;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.ibm.cognos.relmd.Relmd;
import com.ibm.cognos.relmd.RelmdGateway;
import com.ibm.cognos.relmd.metadata.MetadataToolkit;
import com.ibm.norbevia.relmd.metadata._schema.Database;
import com.ibm.norbevia.relmd.metadata._tools.sqlColumnConversions.MetadataSqlColumnConversionToolkit;
import com.ibm.cognos.relmd.metadata.import_.MetadataImportToolkit;
import com.ibm.norbevia.relmd.metadata.import_.functions.SqlObjectColumnsImport;
import com.ibm.norbevia.relmd.metadata.import_.rules.SqlObjectColumnsImportRules;
import com.ibm.cognos.relmd.metadata.objectPaths.MetadataObjectPathsToolkit;
import com.ibm.cognos.relmd.metadata.objectPaths.SqlObjectQueryPath;
import com.ibm.cognos.relmd.session.SessionToolkit;
import com.ibm.cognos.relmd.session.access.SessionAccess;
import com.ibm.cognos.relmd.session.access.SessionAccessToolkit;
import com.ibm.cognos.relmd.session.query.SessionQueryRules;
import com.ibm.norbevia.relmd.vendor.VendorRules;
import com.ibm.norbevia.relmd.vendor.VendorToolkit;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessHandler;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessResults;
import com.ibm.norbevia.relmd.vendor.access.VendorAccessToolkit;
import com.ibm.cognos.relmd.vendor.access._schema.BeginJava;
import com.ibm.cognos.relmd.vendor.access._schema.BeginSql;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionError;
import com.ibm.cognos.relmd.vendor.access._schema.ExecutionInformation;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingError;
import com.ibm.cognos.relmd.vendor.access._schema.ResultSetProcessingInformation;
import com.ibm.cognos.relmd.vendor.connection.ConnectionParameters;
import com.ibm.cognos.relmd.vendor.connection.ExtendedParameterLookup;
import com.ibm.cognos.relmd.vendor.connection.VendorConnectionToolkit;
import com.ibm.cognos.relmd.xmlapi.Handler;

import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;

//-----------------------------------------------------------------------------
/*
 * Implementation of the Query Gateway for RELMD.
 * 
 */
//-----------------------------------------------------------------------------
public final class QueryRelmdGateway {

	// Logging STATIC STRINGS
	private static final String TAG_lookupConnection = "MFWA4J/QueryRelmdGateway/lookupConnection";
	/**
	 * These tags are the category names passed to logUsageIndicator, one per timed operation.
	 */
	private static final String TAG_openConnection = "MFWA4J/QueryRelmdGateway/openConnection";
	private static final String TAG_closeConnection = "MFWA4J/QueryRelmdGateway/closeConnection";
	private static final String TAG_runQuery = "MFWA4J/QueryRelmdGateway/runQuery";
	/**
	 * Shared with the anonymous event handlers below, which write every RELMD event to this same
	 * trace.
	 */
	private MFWPhysMDLog mDbgTrace = MFWPhysMDLog.getInstance();

	
	// RELMD initialization boolean, for forceful init
	private static boolean mbInitRelmd = false;

	// Force step for RELMD initialization
	static {
		// Runs when the class loads, so the rules map is normally filled before any instance is
		// built; the constructor's call then finds the flag set and does nothing.
		initRelmd();
	}

	// Initialize the RELMD configured properties (using forceful steps)
	private static void initRelmd() {
		if (mbInitRelmd == false) { // Should really be done only once, but ok anyway.
			ICCLConfiguration icclConfig = CCLConfigurationFactory.getInstance();
			try {
				// Loads the vendor rules map, keyed by vendor type, from the CCL configuration; a
				// missing configuration file surfaces as a FileNotFoundException and is reported
				// through the assertion below.
				mConfiguredRulesMap = RelmdGateway.relmd().vendorToolkit().configuredRules(icclConfig);
			} catch (FileNotFoundException e) {
				MFWException.ASSERT(false, e.toString());
			}
			MFWException.ASSERT(mConfiguredRulesMap != null, "RELMD is not initialized");
			mbInitRelmd = true;
		}
	}

	// Relmd variables
	private Relmd mRelmdGateway = RelmdGateway.relmd();
	private SessionToolkit mSessionToolkit = mRelmdGateway.sessionToolkit();
	private SessionAccessToolkit mSessionAccessToolkit = mSessionToolkit.sessionAccessToolkit();
	private MetadataToolkit mMetadataToolkit = mRelmdGateway.metadataToolkit();
	private MetadataImportToolkit mRelmdImportToolkit = mMetadataToolkit.metadataImportToolkit();
	private MetadataSqlColumnConversionToolkit mDataTypeMappingToolkit = mMetadataToolkit.metadataSqlColumnConversionToolkit();
	private VendorToolkit mVendorToolkit = mRelmdGateway.vendorToolkit();
	private VendorAccessToolkit mVendorAccessToolkit = mVendorToolkit.vendorAccessToolkit();
	private VendorConnectionToolkit mVendorConnectionToolkit = mVendorToolkit.vendorConnectionToolkit();
	private MetadataObjectPathsToolkit mObjectPathsToolkit = mMetadataToolkit.metadataObjectPathsToolkit();
	/**
	 * Static, so one map serves every instance; vendorRules() reads it using the mapped vendor
	 * type as the key.
	 */
	private static Map<Database.EVendorType, VendorRules> mConfiguredRulesMap;

	// JDBC connection parameters

	private MFWRequestContextUser mUserContext = null;
	/**
	 * Set by openConnection and cleared by closeConnection; while it is non-null a connection is
	 * considered borrowed.
	 */
	private IDbConnectionPool mConnectionPoolItem = null;
	/**
	 * Kept only so the failure report in queryTarget can name the data source.
	 */
	private String msCmDatasourceName;
	private boolean mbUseXQEConnectionPool;

	// Relmd connection Parms, current db
	private Connection mRelmdConnection = null;
	/**
	 * Holds the import job of the most recent queryTarget so that cancelQuery can stop it;
	 * closeConnection clears it.
	 */
	private SqlObjectColumnsImport mRunQuery_TargetColumnsImport;

	/**
	 * Created by openConnection and used by every queryTarget call; closeConnection does not clear
	 * it.
	 */
	private SessionAccess mSessionAccess;

	// Constructor/Destructor

	public QueryRelmdGateway (MFWRequestContextUser aUserContext, boolean bUseXQEConnectionPool) {
		// Force init of the RELMD classes and data:
		initRelmd();
		MFWException.ASSERT(mbInitRelmd, "RELMD is not initialized");
		mUserContext = aUserContext;
		mbUseXQEConnectionPool = bUseXQEConnectionPool;
	}

	/**
	 * Only drops references and does not return a borrowed connection, so closeConnection has to
	 * be called first if one is open.
	 */
	public void destroy () {
		mConnectionPoolItem = null;
		mRelmdGateway = null;
		mRelmdImportToolkit = null;
		mDataTypeMappingToolkit = null;
		mRelmdEventCollector = null;
		mMetadataToolkit = null;
		mVendorToolkit = null;
		mObjectPathsToolkit = null;
		mUserContext = null;
	}

	// Relmd event collector class
	
	VendorAccessHandler mRelmdEventCollector = new VendorAccessHandler() {
		
		// Logs each Java API call RELMD makes; a null parameter array is printed as "<empty>".
		private Handler<BeginJava> m_beginJavaHandler = new Handler<BeginJava>() {
			@Override
			public void handle (BeginJava event) {
				mDbgTrace.logStart();				
				String jdbcMethodName = event.methodName();
				String params[] = event.parameters();

				mDbgTrace.log("RELMD JAVA API call:  %s, params: %s", jdbcMethodName, null != params ? Arrays.toString(params) : "<empty>");
				mDbgTrace.logEnd();				
			}
		};

		private Handler<BeginSql> m_beginSqlHandler = new Handler<BeginSql>() {
			@Override
			public void handle (BeginSql event) {
				mDbgTrace.logStart();
				String sqlText = event.sqlText();

				mDbgTrace.log("RELMD Generated SQL:  %s", sqlText);
				mDbgTrace.logEnd();				
			}
		};

		private Handler<ExecutionError> m_executionErrorHandler = new Handler<ExecutionError>() {
			@Override
			public void handle (ExecutionError event) {
				mDbgTrace.logStart();				
				String message = event.message();

				mDbgTrace.log("RELMD JSQL Error:  %s", message);
				mDbgTrace.logEnd();				
			}
		};

		private Handler<ExecutionInformation> m_executioInfoHandler = new Handler<ExecutionInformation>() {
			@Override
			public void handle (ExecutionInformation event) {
				mDbgTrace.logStart();				
				String message = event.message();

				mDbgTrace.log("RELMD JSQL Info:  %s", message);
				mDbgTrace.logEnd();
			}
		};

		private Handler<ResultSetProcessingError> m_resultSetProcessingErrorHandler = new Handler<ResultSetProcessingError>() {
			@Override
			public void handle (ResultSetProcessingError event) {
				mDbgTrace.logStart();				
				// The row number of the result set row being processed is logged as the iteration.
				int iteration = event.rowNumber();
				String message = event.message();

				mDbgTrace.log("RELMD JDBC ResultSet Processing Error, iteration: %s, message: %s", iteration, message);
				mDbgTrace.logEnd();
			}
		};

		private Handler<ResultSetProcessingInformation> m_resultSetProcessingInformationHandler = new Handler<ResultSetProcessingInformation>() {
			@Override
			public void handle (ResultSetProcessingInformation event) {
				mDbgTrace.logStart();				
				int iteration = event.rowNumber();
				String message = event.message();

				mDbgTrace.log("RELMD JDBC ResultSet Processing Info, iteration: %s, message: %s", iteration, message);
				mDbgTrace.logEnd();
			}
		};

		// vendor access handler interface methods

		@Override
		public Handler<BeginJava> beginJavaHandler () {
			// Each accessor returns the same handler instance every time, so all events of a kind
			// go through one object.
			return m_beginJavaHandler;
		}

		@Override
		public Handler<BeginSql> beginSqlHandler () {
			return m_beginSqlHandler;
		}

		@Override
		public Handler<ExecutionError> executionErrorHandler () {
			return m_executionErrorHandler;
		}

		@Override
		public Handler<ExecutionInformation> executionInformationHandler () {
			return m_executioInfoHandler;
		}

		@Override
		public Handler<ResultSetProcessingError> resultSetProcessingErrorHandler () {
			return m_resultSetProcessingErrorHandler;
		}

		@Override
		public Handler<ResultSetProcessingInformation> resultSetProcessingInformationHandler () {
			return m_resultSetProcessingInformationHandler;
		}

	};

	// end of collector class

	// Connection methods

	IDbConnectionPool lookupConnection (String sCmDatasourceName){
		long b4Time = System.currentTimeMillis();
		IDbConnectionPool connectionInfo = null;
		if (mbUseXQEConnectionPool) {
			// The XQE pool needs the execution environment taken from the user context, which is
			// cast to ExecutionEnvironment here.
			connectionInfo =  new DbConnectionPool(sCmDatasourceName, (ExecutionEnvironment) mUserContext.getXQEExecutionEnvironment());;
		} else {
			// Without the XQE pool, an imposter pool item is built from the data source name
			// alone.
			connectionInfo = new DbConnectionPoolImposter(sCmDatasourceName);
		}
		logUsageIndicator(TAG_lookupConnection, b4Time);
		return connectionInfo;
	}
	/**
	 * Steps must run in this order: look up the pool item, borrow the connection, derive the
	 * vendor type (which reads metadata from the borrowed connection), build parameters and rules,
	 * then start the session.
	 */
	public void openConnection (String sCmDatasourceName) {
		msCmDatasourceName = sCmDatasourceName;
		
		mDbgTrace.logStart();
		
		mDbgTrace.log("Open a JDBC connection for the following:");
		mDbgTrace.log("  cmDatasource=%s", sCmDatasourceName);
		if (mbUseXQEConnectionPool) {
			mDbgTrace.log("Using XQE connection pool...");
		} else {
			mDbgTrace.log("Using connection pool imposter...");
		}

		// Get connection from the connection pool (XQE or imposter)
		mConnectionPoolItem = lookupConnection(sCmDatasourceName);
		mDbgTrace.log(mConnectionPoolItem);
		mDbgTrace.log("Borrowing the JDBC connection...");
		// No extended parameter lookup is supplied; null is passed through as it stands.
		ExtendedParameterLookup extendedParameterLookup = null;

		// keep timing of connection initialization
		long b4Time = System.currentTimeMillis();

		// Allocate connection
		mRelmdConnection = mConnectionPoolItem.doConnectionBorrow();

		// Get the configured rules
		Database.EVendorType vendorType = vendorType();
		// Both vendor values come from vendorType(), which may query the connection borrowed just
		// above; calling it before the borrow would use a null connection.
		Database.EVendorType rawVendorType = vendorType();
		// Connection details come from the pool item, and "en" is passed as the final argument.
		ConnectionParameters connectionParameters = mVendorConnectionToolkit.connectionParameters(vendorType, rawVendorType, mConnectionPoolItem.connectionString(),
				mConnectionPoolItem.driverClass(), mConnectionPoolItem.userID(), mConnectionPoolItem.password(), extendedParameterLookup, "en");
		// Routes the session's execution events to mRelmdEventCollector, which writes them to the
		// debug trace.
		VendorAccessResults vendorAccess = mVendorAccessToolkit.vendorAccessResults(mRelmdEventCollector);
		// vendorRules() asserts when the map has no entry for this vendor type.
		SessionQueryRules sessionQueryRules = vendorRules().sessionQueryRules();

		// Start the session
		mSessionAccess = mSessionAccessToolkit.sessionAccess(mRelmdConnection, connectionParameters, sessionQueryRules, vendorAccess);
		// The start time is taken after lookupConnection, so this measurement covers only the
		// borrow and session setup; the lookup is timed separately under its own tag.
		logUsageIndicator(TAG_openConnection, b4Time);

		mDbgTrace.log("JDBC connection borrowed.");				
		mDbgTrace.logEnd();
	}

	public void closeConnection () {
		mDbgTrace.logStart();
		
		mDbgTrace.log("Returning the JDBC connection...");
		
		long b4Time = System.currentTimeMillis();
		
		// May be method re-entrancy, checking:
		if (mConnectionPoolItem != null) {
			// The null check lets closeConnection be called twice or without an open; the second
			// call returns nothing.
			mConnectionPoolItem.doConnectionReturn();
			mConnectionPoolItem = null;
		}
		logUsageIndicator(TAG_closeConnection, b4Time);
		
		msCmDatasourceName = null;
		mRelmdConnection = null;
		mRunQuery_TargetColumnsImport = null;
		
		mDbgTrace.log("JDBC connection returned");
		mDbgTrace.logEnd();
	}

	/**
	 * Does nothing when no connection is borrowed; otherwise it flags the pool item so the
	 * connection is not reused.
	 */
	public void setNotReusable() {
		if (mConnectionPoolItem != null) {
			mConnectionPoolItem.setNotReusable();
		}
	}
	
	/**
	 * Maps the pool's vendor name onto RELMD's enum. For example, "db2" whose product version
	 * contains "DSN" or "QSQ" becomes generic, "netezza" becomes generic, and other names stay as
	 * they are. valueOf throws IllegalArgumentException for a name that is not in the enum, and a
	 * metadata SQLException is rethrown wrapped in a RuntimeException.
	 */
	private Database.EVendorType vendorType () {
		Database.EVendorType vendorType =  Database.EVendorType.valueOf(mConnectionPoolItem.vendorType());
		if (vendorType.equals(Database.EVendorType.db2)) {
			try {
				DatabaseMetaData md = mRelmdConnection.getMetaData();
				String productVersion = md.getDatabaseProductVersion();
				if ((productVersion.indexOf("DSN") >= 0) || (productVersion.indexOf("QSQ") >= 0)) {
					vendorType = Database.EVendorType.generic;
				}
			} catch (SQLException se) {
				throw new RuntimeException(se);
			}
		} else if  (vendorType.equals(Database.EVendorType.netezza)) {
			vendorType = Database.EVendorType.generic;
		}
		return vendorType;
	}
	/**
	 * Looks up rules for the mapped vendor type, so a db2 connection whose version contains "DSN"
	 * uses the generic entry, not the db2 one.
	 */
	private VendorRules vendorRules () {
		Database.EVendorType keyVendorType = vendorType();
		VendorRules vendorRules = null;

		if (mConfiguredRulesMap.containsKey(keyVendorType)) {
			vendorRules = mConfiguredRulesMap.get(keyVendorType);
		} else {
			MFWException.ASSERT(false, "Vendor rules missing for '" + keyVendorType.toString() + "'");
		}
		MFWException.ASSERT(vendorRules != null, "Failed to lookup vendor rules");

		return vendorRules;
	}

	// Methods

	void cancelQuery () {
		// Valid only after queryTarget has set the import job and before closeConnection clears
		// it.
		mRunQuery_TargetColumnsImport.stop();
	}

	public MetadataSqlColumnConversionToolkit getDataTypeMappingToolkit () {
		return mDataTypeMappingToolkit;
	}

	/**
	 * Requires an open connection. It builds a query path from the object ID, runs the column
	 * import on the borrowed connection and returns the handler that collected the columns. On
	 * failure it logs a detailed report and rethrows the failure as unchecked.
	 */
	public QueryRelMDResultHandler queryTarget (MFWPhysID objPhysID) {
		long b4Time = System.currentTimeMillis(); 
		// Must have an object
		MFWException.ASSERT(CheckString.exists(objPhysID.getTable()), "Search missing target object name");

		// Not allowed to have search objects null (but allow for none)
		MFWException.ASSERT(objPhysID.getCatalog() != null, "Null catalog name");
		// Null catalog or schema fails here, while an empty one is accepted and passed to the path
		// as null below.
		MFWException.ASSERT(objPhysID.getSchema() != null, "Null schema name");

		// Get the configured rules
		VendorRules vendorRules = vendorRules();
		SessionQueryRules sessionQueryRules = vendorRules.sessionQueryRules();
		// The vendor's catalog support setting decides how the query path treats the catalog part.
		Database.ECatalogSupport catalogSupport = sessionQueryRules.catalogSupport();

		// Set lookup name - if it doesn't exist it remains 'null' 
		SqlObjectQueryPath sqlObjectQueryPath = mObjectPathsToolkit.sqlObjectQueryPath(catalogSupport, CheckString.exists(objPhysID.getCatalog()) ? objPhysID.getCatalog() : null, 
				CheckString.exists(objPhysID.getSchema()) ? objPhysID.getSchema() : null, objPhysID.getTable());

		// Set the event handler
		QueryRelMDResultHandler resultsHandler = new QueryRelMDResultHandler(this, objPhysID, vendorRules.sqlColumnConversionRules());

		// Run the import

		SqlObjectColumnsImportRules columnRules = vendorRules.metadataImportRules().sqlObjectColumnsImportRules();
		// Stored in the field so that cancelQuery can stop this import from another call while run
		// is in progress.
		mRunQuery_TargetColumnsImport = mRelmdImportToolkit.sqlObjectColumnsImport(mSessionAccess, sqlObjectQueryPath, columnRules, resultsHandler);
		try {
			// Runs synchronously; the results handler receives the column data during this call.
			mRunQuery_TargetColumnsImport.run(mRelmdConnection);
			logUsageIndicator(TAG_runQuery, b4Time);
			return resultsHandler;
		} catch (Throwable th) {
			// Only a RuntimeException whose message is exactly "jdbcSQLException" (case ignored)
			// marks the connection as not reusable; other failures leave the pool item untouched.
			if (th instanceof RuntimeException && "jdbcSQLException".equalsIgnoreCase(th.getMessage())) {
				// probably connection is not available
				setNotReusable();
			}
			try {
				// Uses null2NA so that missing values show as "N/A" rather than making the report
				// throw.
				String sErrMsg = "\n\nMFW Physical Metadata database lookup failed.\n" +
								"\n"+
								"  MFW Query:\n" +
								"                            Database: '" + StringUtils.null2NA(msCmDatasourceName) + "'\n" + 
								"                             Catalog: '" + StringUtils.null2NA(objPhysID.getCatalog()) + "'\n" + 
								"                              Schema: '" + StringUtils.null2NA(objPhysID.getSchema()) + "'\n" +
								"                              Object: '" + StringUtils.null2NA(objPhysID.getTable()) + "'\n" +
								"\n"+
								"  JDBC connection:\n" + 
								"                     Connection name: '" + StringUtils.null2NA(msCmDatasourceName) + "'\n" +
								"                   Connection String: '" + StringUtils.null2NA(mConnectionPoolItem.connectionString()) + "'\n" +
								"                              UserID: '" + StringUtils.null2NA(mConnectionPoolItem.userID()) + "'\n" +
								"                        Driver Class: '" + StringUtils.null2NA(mConnectionPoolItem.driverClass()) + "'\n" +
								"                         Vendor Type: '" + StringUtils.null2NA(mConnectionPoolItem.vendorType()) + "'\n" +
								"\n" +
								"  RELMD object selections:\n" +
								"    [" + StringUtils.null2NA(sqlObjectQueryPath.toString()).trim() + "]\n" +
								"\n" +
								"  Error message:\n" +
								"    [" + StringUtils.null2NA(th.getMessage()).trim() + "]\n" +
								"\n" +
								"  Stack trace:\n" +
								"    [" + StringUtils.null2NA(StringUtils.getStackTrace(th)).trim() + "]\n" +
								"\n";
				mDbgTrace.log(sErrMsg);
				} catch (Throwable th_ignoreChannelDumpProblems) {
					// If building or logging the report fails, the original error is rethrown
					// instead, so a reporting problem never replaces it.
					if (th instanceof RuntimeException) {
						throw (RuntimeException) th;
					} else {
						throw new RuntimeException(th);
					}
				}
			// Unchecked exceptions are rethrown unchanged, and checked ones and Errors are
			// wrapped, so callers only ever see RuntimeException.
			if (th instanceof RuntimeException) {
				throw (RuntimeException) th;
			} else {
				throw new RuntimeException(th);
			}
		}
	}
	/**
	 * Reports milliseconds elapsed since b4Time under the given category, and does nothing when
	 * the context offers no usage indicator service.
	 */
	private void logUsageIndicator(String category, long b4Time) {
		long executionTime = System.currentTimeMillis() - b4Time;
		IMFWUsageIndicator usageIndicator = mUserContext.getXQEUsageIndicatorService(); 
		if ( usageIndicator != null) {
			usageIndicator.logMeasurements(category, executionTime);
		}
	}
}
//-----------------------------------------------------------------------------

package com.norbevia.xqe.data.providers.olap.mdds;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.OperationCanceledException;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryTimeoutDecorator;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.olap.DefaultConnection;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase;
import com.norbevia.xqe.data.providers.olap.TracingOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.mdds.connection.ConnectionParameterHelper;
import com.norbevia.xqe.data.providers.olap.mdds.connection.MDDSConnectionExpirationPolicy;
import com.norbevia.xqe.data.providers.olap.mdds.connection.PCConnectionSelector;
import com.norbevia.xqe.data.providers.olap.mdds.resultset.MDDSDimensionalResult;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSException;
import com.norbevia.xqe.data.providers.olap.mdds.util.MDDSLogger;
import com.norbevia.xqe.data.providers.qfwbridge.QFWBridge;
import com.norbevia.xqe.data.providers.qfwbridge.QFWConnection;
import com.norbevia.xqe.data.providers.qfwbridge.QFWException;
import com.norbevia.xqe.data.providers.qfwbridge.QFWQuery;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metrics.MetricsService;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.UniqueNameGenerator;
import com.norbevia.xqe.util.xml.XMLEscCharacter;

import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;

@SuppressWarnings("serial")
public class MDDSDataProvider extends OLAPDataProviderBase {

	private final MDDSConnectionFactory mMDDSConnectionFactory;
	private final IConnectionFactory mConnectionFactory;
	private final IConnectionSelector mPCConnectionSelector;

	private static final String INITIAL_CONNECTION_EXPIRATION_THRESHOLD = "initialConnectionExpirationThreshold";
	private static final long DEFAULT_INITIAL_CONNECTION_EXPIRATION_THRESHOLD = 10000;
	public static final int DEFAULT_MDDS_CONNECTION_EXPIRATION_CHECK_PERIOD = 10000;

	private static final Properties DEFAULT_MDDS_PROPERTIES = makeDefaultMDDSProperties();

	private static final String INCLUDE_CALCULATED_MEMBERS = "<includeCalculatedMembers value=\"true\"/>";
	// NodeName for alias table XML
	private static final String ALIAS_TABLE_MAP = "aliasTableMap";
	private static final String ALIAS_TABLE = "aliasTable";
	// Attributes for elements in alias table xml;
	private static final String LANG = " lang=";
	private static final String NAME = " name=";
	private static final String VALUE = " value=";

	private static final String GT_OPERATOR = ">";
	private static final String LT_OPERATOR = "<";
	private static final String QUOTE = "\"";
	private static final String SLASH = "/";
	private static final String BRACKET_DOT = "].";
	private static final String BRACKET_COMMA = "], ";
	private static final String REQUEST_ID_STR = "RequestID[";
	private static final String QFW_EXECUTE_BEGIN = "<execute>";
	private static final String QFW_EXECUTE_END = "</execute>";
	private static final String DEFAULT_HIERARCHY_BRACKETS = "[]";
	private static final String MEMBER = "[@MEMBER]";
	private static final String USE_PXJ_THRESHOLD = "UseProviderCrossJoinThreshold";
	private static final String USE_PXJ_THRESHOLD_VALUE = "10000";
	private static final String USE_PXJ_THRESHOLD_KEY = "queryExecution.useProviderCrossJoinThreshold[@value]";
	/**
	 * The value is read once at class load and reused by isWindows.
	 */
	private static final boolean IS_OS_WINDOWS = SystemUtils.IS_OS_WINDOWS;

	/**
	 * Constructor for MDDSDataProvider takes instance name and properties as
	 * parameters
	 * 
	 * @param theProviderInstanceName
	 *            instance name
	 * @param theProperties
	 *            properties
	 */
	public MDDSDataProvider(String theProviderInstanceName,
			Properties theProperties) {
		super(theProviderInstanceName, theProperties, null);
		try {
			// The bridge must be initialized before any connection factory is built. Any failure,
			// including errors, is wrapped so construction fails.
			QFWBridge.initialize();
		} catch (Throwable t) {
			throw new MDDSException(MDDSMessageKeys.INI_BRIDGE_INIT_ERROR, t);
		}
		mMDDSConnectionFactory = new MDDSConnectionFactory();

		// The statistics decorator wraps the raw factory, and the timeout decorator is added
		// around it only when the provider properties call for it. Pooled borrows use this outer
		// factory.
		mConnectionFactory = ConnectionFactoryTimeoutDecorator
				.decorateIfNecessary(new ConnectionFactoryStatisticsDecorator(
						mMDDSConnectionFactory, theProviderInstanceName),
						getProperties());
		mPCConnectionSelector = new PCConnectionSelector();
	}

	/**
	 * Lets the data provider update the properties with it's own defaults if
	 * necessary.
	 * 
	 * @param properties
	 *            the default properties to update
	 * 
	 * @return Properties the properties passed in
	 */
	@Override
	protected Properties getDefaultProperties(Properties properties) {
		Properties defaultProperties = super.getDefaultProperties(properties);
		// MDDS defaults are put after the base defaults, so they win on any shared key.
		defaultProperties.putAll(DEFAULT_MDDS_PROPERTIES);
		return properties;
	}

	protected static Properties makeDefaultMDDSProperties() {
		Properties properties = new Properties();

		properties.setProperty(
				"connectionExpirationCheckPeriod", Integer
						.toString(DEFAULT_MDDS_CONNECTION_EXPIRATION_CHECK_PERIOD));
		properties.setProperty(INITIAL_CONNECTION_EXPIRATION_THRESHOLD, Long
				.toString(DEFAULT_INITIAL_CONNECTION_EXPIRATION_THRESHOLD));

		return properties;
	}

	/**
	 * Gets the connection selection timeout from the provider properties.
	 * 
	 * @return the connection selection timeout
	 */
	public long getConnectionSelectionTimeout() {
		// The property must be present and numeric. A missing value or a non-numeric value makes
		// the parse throw.
		long connectionSelectionTimeout = Long
				.valueOf(getProperty("connectionSelectionTimeout"));

		return connectionSelectionTimeout;
	}

	/**
	 * Execute a MDX query against OLAP cube and return a cube result
	 * set
	 * 
	 * @param theDataContext
	 *            data context
	 * @param theQueryArgument
	 *            query arguments(query type, mdx, properties
	 *            and data source name)
	 * @return cube result set
	 */
	public ICubeResultSet query(XDataContext theDataContext,
			MDXQueryArguments theQueryArgument) {

		ExecutionEnvironment env = (ExecutionEnvironment) theDataContext
				.getEnvironment();

		ConnectionParameters params = createConnectionParameters(env,
				theQueryArgument);
		MDXQuery mdxQuery = theQueryArgument.getMDXQuery();
		String mdQuerySpec = getMDXQueryString(env, params, mdxQuery, false);

		// The spec is built a second time with the password obscured, and only when trace logging
		// is on. The unobscured spec built above is the only one sent for execution.
		if (MDDSLogger.DATA_MDX.isOn(LogLevel.TRACE)) {
			// Obscures the password and writes the query to the log.
			MDDSLogger.DATA_MDX.log(LogLevel.TRACE, getMDXQueryString(env,
					params, mdxQuery, true));
		}  

		// Borrowing also stores the pooled wrapper on the connection, so returnToPool and
		// invalidate can reach the pool.
		MDDSConnection connection = (MDDSConnection) borrowConnection(params,
				env).getConnection();
		// The parameters are set on every borrow, because a pooled connection may have been
		// created for an earlier request.
		connection.setConnectionParameter(params);

		MetricsService.startCollectingMetric(env
				.getRequestEnvironment(), "executeMDXPopulateHResult");

		MDDSDimensionalResult result;

		try {
			QFWConnection qfwconn = connection.getConnection();
			QFWQuery query = qfwconn
					.createQuery(env
							.getRequestEnvironment().getProductLocale());

			try {
				MDDSCancelListener cancelListener = new MDDSCancelListener(
						qfwconn, env, theQueryArgument, params);
				env.getCancelManager().addCancelHandler(cancelListener);
				try {
					// The cancel handler is removed in a finally block so that a finished or
					// failed query never leaves a stale listener registered on the cancel manager.
					// If the bridge reports the connection as not reusable, it is invalidated
					// here, before any exception continues outward.
					query.execute(mdQuerySpec);
				} finally {
					env.getCancelManager().removeCancelHandler(cancelListener);
					if (!qfwconn.isReusable()) {
						connection.invalidate();
					}
				}

				int numDatasets = query.getDatasetCount();

				// With no datasets, the query is released at once and the result is built with a
				// null query. The connection still goes to the result, so the caller owns it on
				// this path as well.
				if (numDatasets < 1) {
					query.release();
					return new MDDSDimensionalResult(this, connection, null,
							theDataContext, theQueryArgument);
				}

				result = new MDDSDimensionalResult(this, connection, query,
						theDataContext, theQueryArgument);

			} catch (OperationCanceledException ex) {
				query.release();
				throw ex;
			} catch (QFWException ex) {
				query.release();
				// If its cancelled, then rethrow that, else throw error
				if (ex.getDetailMessage().contains("RSA-ERR-0007")) {
					throw new OperationCanceledException();
				}
				throw new MDDSException(MDDSMessageKeys.ERR_EXECUTE_ERROR, ex
						.getLocalizedMessage());
			} catch (Throwable t) {
				query.release();
				throw new MDDSException(MDDSMessageKeys.ERR_EXECUTE_ERROR, t, t
						.getLocalizedMessage());
			}

		} catch (RuntimeException t) {
			connection.returnToPool();
			throw t;
		} finally {
			// This runs on success and on failure alike, so the connection is marked as having its
			// cube loaded even when execution threw.
			connection.setCubeLoaded(true);

			MetricsService.endCollectingMetric(env
					.getRequestEnvironment(), "executeMDXPopulateHResult");
		}
    
		return result;
	}

	/***
	 * Tests the connection by creating a connection and destroying it again.
	 * 
	 * @return always null; failures surface as exceptions
	 */
	public List<XQEMessage> testConnection(
			ConnectionTestQueryArguments theQueryArguments) {
		// This bypasses the pool and both decorators. The raw factory connects and disconnects
		// directly, and any failure surfaces as an exception from connect.
		MDDSConnection connection = (MDDSConnection)mMDDSConnectionFactory
				.createConnection(createConnectionParams(theQueryArguments));
		mMDDSConnectionFactory.destroyConnection(connection);
		return null;
	}

	/**
	 * Constructs a query string for submission to MDDS, including connection
	 * parameters, the query submitted by the user, and some optional XML
	 * elements taken from the query hints.
	 * 
	 * @param env
	 *            The execution environment, used to access context/request
	 *            information.
	 * @param params
	 *            The connection parameters used to connect to the server
	 * @param mdxQuery
	 *            The query from the MDX syntax tree.
	 * @param forLogging
	 *            If true, then a friendly string for logging is returned. If
	 *            false, then a friendly string for execution is returned.
	 * @return the XML query specification
	 */
	protected static String getMDXQueryString(final ExecutionEnvironment env,
			ConnectionParameters params, MDXQuery mdxQuery, boolean forLogging) {

		StringBuilder buffer = new StringBuilder();
		buffer.append(QFW_EXECUTE_BEGIN);

		String executeQuery = mdxQuery.getMDQuery();
		buffer.append(executeQuery);
		
		if (mdxQuery.getIncludeCalculatedMembers()) {
			buffer.append(INCLUDE_CALCULATED_MEMBERS);
		}
		
      // append alias table if defined
	   List<IAliasEntry> aliasTable = mdxQuery.getAliasTable();
		// A null alias table emits nothing, while an empty list still emits an empty aliasTableMap
		// element.
		if (aliasTable != null) {
			buffer.append(LT_OPERATOR).append(ALIAS_TABLE_MAP).append(GT_OPERATOR);

			// Each entry becomes <aliasTable lang="key" name="value"/>. Only the value is
			// XML-escaped, so the key is written as it stands.
			for (IAliasEntry entry : aliasTable) {
				buffer.append(LT_OPERATOR).append(ALIAS_TABLE).append(LANG);
				buffer.append(QUOTE).append(
						entry.getKey()).append(QUOTE);
				buffer.append(NAME).append(
						QUOTE).append(XMLEscCharacter.escapeString(entry.getValue()))
						.append(QUOTE);
				buffer.append(SLASH).append(GT_OPERATOR);
			}

			buffer.append(LT_OPERATOR).append(SLASH).append(ALIAS_TABLE_MAP).append(GT_OPERATOR);
		}
      // append nullExpressionBehavior only if defined in query hint
      
      if (mdxQuery.getNullExpressionBehavior() != null) {
         buffer.append(LT_OPERATOR).append(
            "nullExpressionBehavior").append(
            VALUE).append(QUOTE).append(
            mdxQuery.getNullExpressionBehavior().toString()).append(QUOTE).append(
            SLASH).append(GT_OPERATOR);
      }
      
      if (mdxQuery.getNullSuppressionQueryHint() != null) {
         buffer.append(LT_OPERATOR).append(
            "nullSuppressionAcrossEdges").append(
            VALUE).append(QUOTE).append(
            mdxQuery.getNullSuppressionQueryHint().toString()).append(QUOTE).append(
            SLASH).append(GT_OPERATOR);
      }
      
      // The property must be exactly Boolean.TRUE, so a null or false value adds nothing. The
      // threshold comes from the XQE configuration and falls back to "10000" when the key is
      // unset.
      if (Boolean.TRUE.equals(mdxQuery.getBooleanPropertyValue("PXJEnabled"))) {
         buffer.append(LT_OPERATOR).append(USE_PXJ_THRESHOLD).append(VALUE).append(QUOTE);
         
         XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
         
         String threshold = config.getStringProperty(USE_PXJ_THRESHOLD_KEY, USE_PXJ_THRESHOLD_VALUE);
         
         buffer.append(threshold).append(QUOTE).append(SLASH).append(GT_OPERATOR);
      }
		buffer.append(QFW_EXECUTE_END);

		// The request ID is required. Without it the spec is never produced, even though the body
		// has already been built.
		if (null != env.getRequestID()) {
			return generateMDQuerySpec(env, params, env.getRequestID(), buffer,
					forLogging);
		} else {
			throw new XQERuntimeException(XQEMessageKeys.GEN_RequestIdMissing);
		}
	}

	/**
	 * Obtains connection parameters for a test connection.
	 * 
	 * @param args
	 *            Arguments for the test connection.
	 * @return The connection parameters used to connect to the server
	 */
	protected static ConnectionParameters createConnectionParams(
			ConnectionTestQueryArguments args) {
		IExecutionEnvironment env = args.getExecutionEnvironment();
		Element connectionElement = env.getConnectionElement();
		return ConnectionParameterHelper
				.constructConnectionParameters(env,
						connectionElement, args.getDataSource(), args
								.getRunLocale(), true);
	}

	/**
	 * Obtains connection parameters during query execution.
	 * 
	 * @param env
	 *            The execution environment, used to access context/request
	 *            information.
	 * @param args
	 *            Arguments for the query including the query specification
	 * @return The connection parameters used to connect to the server
	 */
	protected static ConnectionParameters createConnectionParams(
			IExecutionEnvironment env, MDXQueryArguments args) {

		Element connectionElement = env.getConnectionElement();

		ConnectionParameters params = ConnectionParameterHelper
				.constructConnectionParameters(env,
						connectionElement, args.getDataSource(), args
								.getRunLocale(), true);

		// CUBE needed for execution but not for metadata queries
		String cubeName = args.getCube().getName();
		// Only execution parameters carry the cube. The metadata and test-connection parameters
		// leave it out.
		params.put((IConnectionParameter) new CubeParameter(cubeName, true));

		return params;
	}

	/**
	 * Obtains connection parameters during metadata query
	 * 
	 * @param args
	 *            Arguments for the query including the query specification
	 * @return The connection parameters used to connect to the server
	 */
	protected static ConnectionParameters createConnectionParams(
			MetadataQueryArguments args) {
		IExecutionEnvironment env = args.getExecutionEnvironment();

		Element connectionElement = env.getConnectionElement();

		// Metadata queries use the design locale, whereas execution uses the run locale.
		ConnectionParameters params = ConnectionParameterHelper
				.constructConnectionParameters(env,
						connectionElement, args.getDataSource(), args
								.getDesignLocale(), true);

		return params;
	}

	/**
	 * Given a query specification, this method generates an XML based query
	 * specification that is sent to MDDS for processing.
	 * 
	 * @param env
	 *            The execution environment, used to access context/request
	 *            information.
	 * @param params
	 *            The connection parameters used to connect to the server
	 * @param requestID
	 *            The request ID
	 * @param content
	 *            The content is XML based query specification without the
	 *            command element.
	 * @param obscurePassword
	 *            An indication as to whether or not to obscure the password in
	 *            the result.
	 * @return the complete XML query specification
	 */
	public static String generateMDQuerySpec(ExecutionEnvironment env,
			ConnectionParameters params, String requestID, String content,
			boolean obscurePassword) {
		StringBuilder buffer = new StringBuilder(content);
		return generateMDQuerySpec(env, params, requestID, buffer,
				obscurePassword);
	}

	/**
	 * Given a query specification, this method generates an XML based query
	 * specification that is sent to MDDS for processing.
	 * 
	 * @param env
	 *            The execution environment, used to access context/request
	 *            information.
	 * @param params
	 *            The connection parameters used to connect to the server
	 * @param requestID
	 *            The request ID
	 * @param content
	 *            The content is XML based query specification without the
	 *            command element.
	 * @param obscurePassword
	 *            An indication as to whether or not to obscure the password in
	 *            the result.
	 * @return the complete XML query specification
	 */
	public static String generateMDQuerySpec(ExecutionEnvironment env,
			ConnectionParameters params, String requestID,
			StringBuilder content, boolean obscurePassword) {

		MetricsService.startCollectingMetric(env
				.getRequestEnvironment(), "generateXMLMDQuerySpec");

		// The order is fixed: connection parameters, then the caller's content, then the request
		// ID, and finally the closing command tag.
		StringBuilder strBuf = new StringBuilder(
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
						+ "<qs:command xmlns:qs=\"http://developer.norbevia.com/schemas/qsapi/2/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");

		try {
			// Any failure while serializing the parameters is wrapped, and the
			// generateXMLMDQuerySpec metric is then never ended.
			ConnectionParameterHelper.writeXML(params, strBuf, obscurePassword);
		} catch (Exception ex) {
			throw new MDDSException(MDDSMessageKeys.MET_UNEXPECTED_ERROR, ex);
		}

		strBuf.append(content);
		QFWQuery.appendRequestID(strBuf, requestID);
		strBuf.append("</qs:command>");

		MetricsService.endCollectingMetric(env
				.getRequestEnvironment(), "generateXMLMDQuerySpec");
		return strBuf.toString();
	}

	/**
	 * Converts a Norbevia UN (relative UN of a level) into a native level UN for
	 * query generation. This method takes a hierarchy and relative UN to find
	 * the full UN of the level.
	 * 
	 * @param dsType
	 *            Data Source type.
	 * @param hierarchy
	 *            Hierarchy that the norbeviaUN belongs to.
	 * @param norbeviaUN
	 *            Relative UN. Should be a level UN.
	 */
	public String norbeviaUNToNativeUN(String dsType, IHierarchy hierarchy,
			String norbeviaUN) {
		StringBuilder buffer = new StringBuilder();

		String hun = hierarchy.getUniqueName();
		// The hierarchy unique name must be at least two characters long, or substring throws on a
		// negative index. For example, "[Sales].[Time].[]" with "[Year]" becomes
		// "[Sales].[Time]..[Year]".
		int bracketPos = hun.length() - DEFAULT_HIERARCHY_BRACKETS.length();

		// If the hierarchy unique name ends with [], strip it off
		if (hun.substring(bracketPos).equals(DEFAULT_HIERARCHY_BRACKETS)) {
			buffer.append(hun.substring(0, bracketPos));
		} else {
			buffer.append(hun);
		}

		buffer.append(".").append(norbeviaUN);
		return buffer.toString();
	}

	/**
	 * Converts a native level UN from group-by/slicer into a Norbevia representation.
	 * This methods converts multi-level slicers to one string and cube UN to norbevia UN 
	 * @param theDataSourceType Data Source type.
	 * @param theUniqueName Unique name.
	 * @return String Converted unique name
	 */
	public String nativeUNToNorbeviaUN(String theDataSourceType,
			String theUniqueName) {
		if (theUniqueName == null) {
			return null;
		}

		// The [@MEMBER] check wins over "..". For example, "[Cube].[@MEMBER]" returns "[@MEMBER]",
		// and "a..b" returns the join of "a" and "b".
		int i = theUniqueName.indexOf(MEMBER);
		int l = theUniqueName.indexOf("..");

		if (i >= 0) {
			// When slicer is cube name only
			return theUniqueName.substring(i, theUniqueName.length());

		} else if (l >= 0) {
			// When slicer refers to multiple members
			return UniqueNameGenerator.join(theUniqueName.substring(0, l),
					theUniqueName.substring(l+2, theUniqueName.length()));
		} else {
			return theUniqueName;
		}
	}
  
	/**
	 * Obtain an IOLAPMetadataProvider which will do the actual work of getting
	 * metadata from its data source.
	 * 
	 * @param theArguments
	 *            Arguments for the metadata operation. This will describe what
	 *            information is needed.
	 * @return IOLAPMetadataProvider
	 */
	public IOLAPMetadataProvider getMetadataProvider(
			MetadataQueryArguments theArguments) throws LogonFailureException {
		ConnectionParameters params = createConnectionParams(theArguments);
		IOLAPMetadataProvider provider = new MDDSMetadataProvider(this,
				theArguments, params);
       
		// The MDDS provider is wrapped for tracing, so callers always receive the tracing wrapper.
		provider = new TracingOLAPMetadataProvider(provider, "MDDS");
		return provider;
	}

	/**
	 * Gets the connection factory used for MDDS connections.
	 */
	public IConnectionFactory getConnectionFactory() {
		return mConnectionFactory;
	}

	/**
	 * Borrows a connection from the connection pool.
	 * 
	 * @param connectionParameters
	 *            The connection parameters.
	 * @param executionEnvironment
	 *            The execution environment.
	 * @return the borrowed pooled connection
	 */
	public IPooledConnection borrowConnection(
			ConnectionParameters connectionParameters,
			IExecutionEnvironment executionEnvironment) {

		if (MDDSLogger.CONN_POOL.isOn(LogLevel.TRACE)) {
			StringBuilder builder = new StringBuilder(
					"Borrow MDDSConnection: Parameters[");
			builder.append(connectionParameters.toString()).append("], ");
			builder.append(REQUEST_ID_STR).append(executionEnvironment
            .getRequestID()).append(BRACKET_DOT);
			MDDSLogger.CONN_POOL.log(LogLevel.TRACE, builder.toString());
		}
		IPooledConnection pooledConn = null;

		pooledConn = executionEnvironment.getConnectionPool()
				.borrowConnection(getProviderInstanceName(),
						connectionParameters, mPCConnectionSelector,
						mConnectionFactory);

		// The pooled object must wrap a DefaultConnection or this cast throws. The back reference
		// is set on every borrow, not only when the connection is created.
		DefaultConnection mddsConn = (DefaultConnection) pooledConn
				.getConnection();
		mddsConn.setPooledConnection(pooledConn);
		return pooledConn;
	}

	/**
	 * Retrieves the connection selector for MDDS connections.
	 * 
	 * @param theProviderType
	 *            Not used
	 * @param theSecurityContext
	 *            Not used
	 * @return the connection selector
	 */
	public IConnectionSelector getConnectionSelector(String theProviderType,
			Object theSecurityContext) {
		return mPCConnectionSelector;
	}

	/**
	 * MDDS uses no separate security context.
	 * 
	 * @param theParams
	 *            The connection parameters.
	 * @return always null
	 */
	public Object getSecurityContext(ConnectionParameters theParams) {
		return null;
	}

	/**
	 * Initialize the ConnectionParameters object.
	 * 
	 * @return The connection parameters with the connection information
	 */
	public ConnectionParameters createConnectionParameters(
			IExecutionEnvironment theEnv, MDXQueryArguments theArguments) {
		return createConnectionParams(theEnv, theArguments);
	}

	/**
	 * MDDS Connection Factory
	 */
	protected final class MDDSConnectionFactory implements IConnectionFactory {
		public Object createConnection(ConnectionParameters theParams) {
			MDDSConnection connection = new MDDSConnection(
					MDDSDataProvider.this);
			if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO)) {
				MDDSLogger.CONN_POOL.log(LogLevel.INFO,
						"Creating new MDDSConnection from MDDSConnectionFactory");
			}

			// Connect failures propagate to the pool or to testConnection, and the half-built
			// connection is not returned.
			connection.connect(theParams);
			return connection;
		}

		public void destroyConnection(IPooledConnection theConnection) {
			destroyConnection((MDDSConnection) theConnection.getConnection());
		}

		/**
		 * Destroys a connection.
		 * 
		 * @param theConnection
		 *            The connection to destroy.
		 */
		private void destroyConnection(MDDSConnection theConnection) {
			if (MDDSLogger.CONN_POOL.isOn(LogLevel.INFO)) {
				MDDSLogger.CONN_POOL.log(LogLevel.INFO,
						"Destroy MDDSConnection from MDDSConnectionFactory.");
			}
			theConnection.disconnect();
		}
	}

	/**
	 * Retrieves the expiration policy used for MDDS Connections.
	 * 
	 * @return MDDSConnectionExpirationPolicy
	 */
	public IExpirationPolicy getConnectionExpirationPolicy() {
		// All three properties must be present and numeric, or the parse throws. The threshold for
		// initial connections defaults to 10000 through DEFAULT_MDDS_PROPERTIES.
		int connectionExpirationThreshold = Integer
				.valueOf(getProperty("connectionExpirationThreshold"));
		long connectionLifetimeThreshold = Long
				.valueOf(getProperty("connectionLifetimeThreshold"));
		long initialConnectionExpirationThreshold = Long
				.valueOf(getProperty(INITIAL_CONNECTION_EXPIRATION_THRESHOLD));

		return new MDDSConnectionExpirationPolicy(connectionLifetimeThreshold,
				connectionExpirationThreshold,
				initialConnectionExpirationThreshold);
	}

	public void releaseImpl() {
		try {
			// This undoes the bridge initialization done in the constructor. Any failure,
			// including errors, is wrapped.
			QFWBridge.terminate();
		} catch (Throwable t) {
			throw new MDDSException(MDDSMessageKeys.INI_BRIDGE_TERM_ERROR, t);
		}
	}

	public static boolean isWindows() {
		return IS_OS_WINDOWS;
	}

   /**
    * Returns the Cube UniqueId
    */
   public Object getCubeUniqueId(ConnectionParameters params,
         MDXQueryArguments args) {
      return null;
   }
}

/*
 * Runs MDX queries against TM1 servers through pooled connections, and supplies metadata
 * providers, connection tests, an expiration policy and data source capabilities for the query
 * engine. Each query path first builds connection parameters from the execution environment.
 * borrowConnection then borrows a TM1Connection and keeps re-borrowing until one validates. A
 * native query is sent as is, while any other query is wrapped in an <execute> envelope that
 * getMDXQueryString builds. One static API handle is created lazily by the first constructor and
 * shared by every instance, and creating it also applies per-admin-host SSL settings read from a
 * schema-validated XML file in the configuration directory.
 */
package com.norbevia.xqe.data.providers.olap.tm1;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.parameters.ForceConnectionCreationParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserClassIDsParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase;
import com.norbevia.xqe.data.providers.olap.TracingOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.tm1.connection.ConnectionParameterHelper;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1AdminHostParameter;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1ConnectionExpirationPolicy;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1ConnectionSelector;
import com.norbevia.xqe.data.providers.olap.tm1.connection.TM1ServerNameParameter;
import com.norbevia.xqe.data.providers.olap.tm1.data.TM1CubeResultSet;
import com.norbevia.xqe.data.providers.olap.tm1.data.TM1MDXQuery;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1ExceptionConverter;
import com.norbevia.xqe.data.providers.olap.tm1.util.TM1Utils;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.IAliasEntry;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IExpirationPolicy;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.query.engine.MultiRequestContext;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ConnectionUtil;
import com.norbevia.xqe.util.xml.XMLEscCharacter;
import com.ibm.norbevia.tm1.API;
import com.ibm.norbevia.tm1.Cellset;
import com.ibm.norbevia.tm1.SSLConfig;
import com.ibm.norbevia.tm1.TM1Exception;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.builder.fluent.XMLBuilderParameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.dom4j.Element;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Extends the OLAP provider base with TM1-specific pooling, query text building and capability
 * resolution.
 */
public class TM1DataProvider extends OLAPDataProviderBase
{
    private static final String INCLUDE_CALCULATED_MEMBERS = "<includeCalculatedMembers value=\"true\"/>"; //$NON-NLS-1$
	private static final String ALIAS_TABLE_MAP = "aliasTableMap"; //$NON-NLS-1$
	private static final String ALIAS_TABLE = "aliasTable"; //$NON-NLS-1$
	private static final String LANG = " lang="; //$NON-NLS-1$
	private static final String NAME = " name="; //$NON-NLS-1$
	private static final String CELL_PROPERTY = "<cellProperty";//$NON-NLS-1$
	/**
	 * Group 1 captures the first cell property's bare name and group 2 the whitespace after it, so
	 * the replacement can reuse both.
	 */
	private static final String FIRST_CELL_PROPERTY = "<cellProperty name=\"(\\w+)\"/>(\\s*)"; //$NON-NLS-1$
	/**
	 * Unlike FIRST_CELL_PROPERTY, group 1 here keeps the surrounding quotes, so the replacement
	 * writes name=$1 without adding quotes of its own.
	 */
	private static final String FORMAT_STRING_CELL_PROPERTY =  "<cellProperty name=(\"FORMAT_STRING\")/>(\\s*)";  //$NON-NLS-1$
	private static final String VALUE = " value="; //$NON-NLS-1$
	private static final String GT_OPERATOR = ">"; //$NON-NLS-1$
	private static final String LT_OPERATOR = "<"; //$NON-NLS-1$
	private static final String QUOTE = "\""; //$NON-NLS-1$
	private static final String SLASH = "/"; //$NON-NLS-1$
	private static final String DOT = "."; //$NON-NLS-1$
    private static final String QFW_EXECUTE_BEGIN = "<execute";//$NON-NLS-1$
    private static final String QFW_EXECUTE_END = "</execute>";//$NON-NLS-1$
    /**
     * Marks an MDX string that is sent to the server unchanged once this prefix is removed.
     */
    private static final String NATIVE_TM1_QUERY = "NativeTM1Query:";//$NON-NLS-1$
    /**
     * The leading space is needed because this is appended directly after "<execute". The space
     * after '=' reaches the output, e.g. <execute productLocale= "en_US">.
     */
    private static final String QFW_PROD_LOCALE = " productLocale= ";//$NON-NLS-1$
    private static final String USE_PXJ_THRESHOLD = "UseProviderCrossJoinThreshold"; //$NON-NLS-1$
    /**
     * Fallback threshold, used only when PXJEnabled is true on the query and the configuration has
     * no entry under USE_PXJ_THRESHOLD_KEY.
     */
    private static final String USE_PXJ_THRESHOLD_VALUE = "10000"; //$NON-NLS-1$
    /**
     * A commons-configuration key that selects the value attribute of the
     * useProviderCrossJoinThreshold element under queryExecution.
     */
    private static final String USE_PXJ_THRESHOLD_KEY = "queryExecution.useProviderCrossJoinThreshold[@value]";//$NON-NLS-1$
    private static final String CONVERT_NULL_CELLS_TO_UNDEF_VALS = "ConvertNullCellsToUndefVals";//$NON-NLS-1$
    private static final String FALSE = "false"; //$NON-NLS-1$
    
    //sslconfigs constants
	private static final String SSLCONFIG = "sslconfig";
	/**
	 * These keys are relative to each sslconfig node, and each selects an attribute (value or
	 * file) of a child element.
	 */
	private static final String SSLCONFIG_ADMINHOST_VALUE = "adminhost.[@value]";
	private static final String SSLCONFIG_CERTIFICATE_AUTHORITY_FILE = "certificateAuthority.[@file]";
	private static final String SSLCONFIG_CERTIFICATE_ID_VALUE = "certificateId.[@value]";
	private static final String SSLCONFIG_CERTIFICATE_REVOCATION_LIST_FILE = "certificateRevocationList.[@file]";
	
    /**
     * Suffix shared by the trace messages of the getPXJThresholdValue branches that return null.
     */
    private static final String PXJ_NOT_SET_MSG = "UseProviderCrossJoinThreshold will not be set on the mdquery.";
	private static final String INITIAL_CONNECTION_EXPIRATION_THRESHOLD = "initialConnectionExpirationThreshold";//$NON-NLS-1$
    private static final long DEFAULT_INITIAL_CONNECTION_EXPIRATION_THRESHOLD = 10000L;
    
    /**
     * Public default for the expiration check period, also placed in the provider defaults.
     */
    public static final int DEFAULT_NGTM1_CONNECTION_EXPIRATION_CHECK_PERIOD = 10000;
    /**
     * Built once at class load. It holds the two defaults that getDefaultProperties merges into
     * the base defaults.
     */
    private static final Properties DEFAULT_NGTM1_PROPERTIES = makeDefaultNGTM1Properties();
    
    /**
     * Shared by all provider instances; getAPI sets it on first use.
     */
    private static API mApi      = null;
    private static final int BASE_NGMTM1_VERSION_COMPLIANCE = 90500000;  // required version for NG API
    private static final String TM1_VERSION_10_1_CAPABILITY = "10.1";
    private static final String TM1_VERSION_10_1_1_CAPABILITY = "10.1.1";
    

    /**
     * The undecorated factory. testConnection uses it directly, so a one-off test connection
     * bypasses both the pool and the statistics wrapper.
     */
    private final TM1ConnectionFactory mTM1ConnectionFactory;
    /**
     * Statistics-recording wrapper around mTM1ConnectionFactory. getConnectionFactory returns it,
     * and borrowConnection hands it to the pool.
     */
    private final IConnectionFactory mConnectionFactory;
  

    public TM1DataProvider(String instanceName, Properties properties)
    {
        super(instanceName, properties, new TM1ConnectionSelector());  
        // Makes sure the shared API exists before any connection factory is built; initialization
        // failures propagate out of the constructor.
        getAPI();
        mTM1ConnectionFactory = new TM1ConnectionFactory(this);   
        mConnectionFactory = new ConnectionFactoryStatisticsDecorator(mTM1ConnectionFactory, instanceName);
    }
    

    @Override
    protected Properties getDefaultProperties(Properties properties) {
    	// Extends the base defaults with the expiration check period and the initial expiration
    	// threshold, both 10000.
    	Properties defaultProperties = super.getDefaultProperties(properties);
    	defaultProperties.putAll(DEFAULT_NGTM1_PROPERTIES);
    	return properties;
    }

    
    /**
     * Stores the defaults as strings because Properties values are read back as text.
     */
    protected static Properties makeDefaultNGTM1Properties() {
    	Properties properties = new Properties();
    	properties.setProperty("connectionExpirationCheckPeriod", Integer.toString(DEFAULT_NGTM1_CONNECTION_EXPIRATION_CHECK_PERIOD));
    	properties.setProperty(INITIAL_CONNECTION_EXPIRATION_THRESHOLD, Long.toString(DEFAULT_INITIAL_CONNECTION_EXPIRATION_THRESHOLD));
    	return properties;
    }
    
    
    /**
     * Run MDX query
     * 
     * @param xDataContext XDataContext
     * @param theQueryArguments  MDXQueryArguments the query arguments
     * @return ICubeResultSet cube result set
     */
    @Override
    public ICubeResultSet query(XDataContext xDataContext, MDXQueryArguments theQueryArguments) {
    	
      	// The cast assumes the data context carries the concrete ExecutionEnvironment, which
      	// TM1MDXQuery and getMDXQueryString both need.
      	ExecutionEnvironment execEnv = (ExecutionEnvironment) xDataContext.getEnvironment();
        ConnectionParameters connParams = createConnectionParameters(execEnv, theQueryArguments);
        try {
	        // Borrowing may throw LogonFailureException, which the outer catch handles. Once a
	        // connection is held, each failure path below returns it to the pool before
	        // rethrowing.
	        IPooledConnection pooledConn = borrowConnection(connParams, execEnv);
	        TM1Connection tm1Conn = (TM1Connection) pooledConn.getConnection();
	        
	    	MDXQuery mdxQuery = theQueryArguments.getMDXQuery(); 
			// Check for native TM1 query.  If it exists, use it directly.
	    	String queryString;
	    	// For example, "NativeTM1Query:SELECT ..." is sent as "SELECT ...". replaceFirst
	    	// treats the prefix as a regex, which works because the prefix has no special
	    	// characters.
	    	boolean nativeQuery = mdxQuery.getMDX().startsWith(NATIVE_TM1_QUERY);
	        if (nativeQuery) {
	    		queryString = mdxQuery.getMDX().replaceFirst(NATIVE_TM1_QUERY, "");
	        } else {
        		// Engine-generated queries are wrapped in the <execute> envelope, with a fixed
        		// client prefix placed ahead of it.
        		queryString = "NorbeviaMDXClient: " + getMDXQueryString(execEnv, tm1Conn, mdxQuery);
	        }
	        
	        try {
	            TM1MDXQuery query = new TM1MDXQuery(tm1Conn, execEnv);
	            Cellset cellSet = query.execute(queryString, false);
	            // On success the pooled connection is not returned here; it is handed to the
	            // result set together with the cellset.
	            return new TM1CubeResultSet(this, pooledConn, cellSet, xDataContext, theQueryArguments);
	        }
	        catch(TM1Exception ex) {
	            // The connection is returned before the exception is converted, and the converter
	            // also receives the connection.
	            pooledConn.returnConnection();
	
	            throw TM1ExceptionConverter.convert(ex, tm1Conn);
	        }
	        catch(RuntimeException ex) {
	            // make sure that we return the connection back to the pool.
	            pooledConn.returnConnection();
	            throw ex;
	        }
        }catch(LogonFailureException ex) {
	    	// Attaches the data source only if the code that threw did not set one already.
	    	if (ex.getDataSource() == null){
				ex.setDataSource(theQueryArguments.getDataSource());
			}
	    	IDataSource ds = theQueryArguments.getDataSource();
			IDataSourceConnection dsConnection = ds.getDataSourceConnection();
			// Drops the cached signon so that the next request resolves credentials again instead
			// of reusing the ones that failed.
			dsConnection.invalidateResolvedSignon();
	    	throw ex;
	    }
    }
    
    /**
     * Builds the envelope in this order: the optional product locale attribute, the mdquery with
     * its cell-property rewrites, then the optional calculated-members, alias table, null
     * expression behavior, cross join threshold and null-cell conversion elements. Example:
     * product locale en_US with no options yields <execute productLocale=
     * "en_US">mdquery</execute>.
     */
    protected static String getMDXQueryString(ExecutionEnvironment env, TM1Connection connection, MDXQuery mdxQuery)
    {
		StringBuffer buffer = new StringBuffer();
		
		buffer.append(QFW_EXECUTE_BEGIN);
		Locale productLocale = env.getRequestEnvironment().getProductLocale();
		if(productLocale!=null){
			buffer.append(QFW_PROD_LOCALE);
			buffer.append(QUOTE);
			buffer.append(productLocale);
			buffer.append(QUOTE);
		}
		
		buffer.append(GT_OPERATOR);
		String executeQuery = mdxQuery.getMDQuery();
		// Strips any <suppress> block that holds only <suppressNone/>, together with its
		// whitespace, so that block is not forwarded.
		executeQuery = executeQuery.replaceAll("<suppress>\\s*<suppressNone/>\\s*</suppress>\\s*", "");
	
		// If a FORMAT_STRING cell property is requested, a TM1FORMAT_STRING cell property
		// is inserted ahead of it so that TM1's format string is retrieved as well.
		if(executeQuery.contains(CELL_PROPERTY) && executeQuery.contains("FORMAT_STRING"))
		{
			// Traced: <cellProperty name="FORMAT_STRING"/> followed by a newline becomes
			// <cellProperty name="TM1FORMAT_STRING"/>, the newline, a tab, then the original
			// element and newline. Only the first match is rewritten, and an element written in
			// another form, such as with a space before />, is left alone.
			executeQuery = executeQuery.replaceFirst(
					                    FORMAT_STRING_CELL_PROPERTY, 
					                    "<cellProperty name=\"TM1FORMAT_STRING\"/>$2" + "\t" + "<cellProperty name=$1/>$2");
		}
		
		// If cell properties are requested but no CELL_ORDINAL, insert the cell ordinal property
		// after the first one, since the cells are organized based on the ordinal.
		if (executeQuery.contains("<cellProperty") && !executeQuery.contains("CELL_ORDINAL"))
		{
			// Runs after the FORMAT_STRING rewrite, so the first property may now be
			// TM1FORMAT_STRING. Traced: <cellProperty name="VALUE"/> plus a newline becomes
			// <cellProperty name="(VALUE)"/>, a newline, <cellProperty name="CELL_ORDINAL"/> and a
			// newline. The CELL_ORDINAL test is a plain substring check over the whole mdquery.
			executeQuery = executeQuery.replaceFirst(FIRST_CELL_PROPERTY, "<cellProperty name=\"($1)\"/>$2<cellProperty name=\"CELL_ORDINAL\"/>$2");
		} 
		
		buffer.append(executeQuery);
		
		// Appended after the mdquery text, inside the envelope.
		if(mdxQuery.getIncludeCalculatedMembers()){
			buffer.append(INCLUDE_CALCULATED_MEMBERS);
		}
	
		// Handle the olapAlias if it exists.
	
		Locale runLocale = env.getRequestEnvironment().getRunLocale();
		
		// A null alias table emits nothing. A non-null one always emits an aliasTableMap, which is
		// empty when no entry matches the run locale.
		List<IAliasEntry> aliasEntries = mdxQuery.getAliasTable();
		if (aliasEntries != null) {
			// Send in all relevant aliases for this locale
			
			buffer.append(LT_OPERATOR)
				  .append(ALIAS_TABLE_MAP)
				  .append(GT_OPERATOR);
	
			for (IAliasEntry aliasEntry : aliasEntries) {
				String lang = aliasEntry.getKey(); 
				// Matches on language only, so run locale en_US sends only entries keyed "en",
				// e.g. <aliasTable lang="en" name="escaped value"/>. The value is XML-escaped but
				// the key is not.
				if (lang.equals(runLocale.getLanguage())){
					buffer.append(LT_OPERATOR)
						  .append(ALIAS_TABLE)
						  .append(LANG)
						  .append(QUOTE)
						  .append(aliasEntry.getKey())
						  .append(QUOTE)
						  .append(NAME)
						  .append(QUOTE)
						  .append(XMLEscCharacter.escapeString(aliasEntry.getValue()))
						  .append(QUOTE)						  
						  .append(SLASH)
						  .append(GT_OPERATOR);
				}
			}
			
			buffer.append(LT_OPERATOR)
				  .append(SLASH)
				  .append(ALIAS_TABLE_MAP)
				  .append(GT_OPERATOR);
		}
	
		//
		// Output the nullExpressionBehavior flag
		//
		if(mdxQuery.getNullExpressionBehavior() != null)
		{
			// Written as <nullExpressionBehavior value="X"/>, where X is the value's toString.
			buffer.append(LT_OPERATOR)
			  .append("nullExpressionBehavior")
			  .append(VALUE)
			  .append(QUOTE)
			  .append(mdxQuery.getNullExpressionBehavior().toString())
			  .append(QUOTE)
			  .append(SLASH)
			  .append(GT_OPERATOR);
		}
		
		//
		// Output the UseProviderCrossJoinThreshold element
		//
		
		String pxjThresholdSetting = getPXJThresholdValue(mdxQuery, executeQuery);
		// A null setting emits no element; otherwise the output is, e.g.,
		// <UseProviderCrossJoinThreshold value="10000"/>.
		if (pxjThresholdSetting != null) {
			buffer.append(LT_OPERATOR)
			  .append(USE_PXJ_THRESHOLD)
			  .append(VALUE)
			  .append(QUOTE)
			  .append(pxjThresholdSetting)
			  .append(QUOTE)
			  .append(SLASH)
			  .append(GT_OPERATOR);
		}
		
		// 
		// Output the ConvertNullCellsToUndefVals element only if the server has that capability
		//
		boolean oldBehaviour = TM1Connection.ServerCapabilities.CONVERT_NULL_CELLS_TO_UNDEF_VALS.hasCapability(connection);
		// The element, with value false, is sent only to servers that report this capability;
		// other servers get no element.
		if (oldBehaviour)
		{
			buffer.append(LT_OPERATOR)
			  .append(CONVERT_NULL_CELLS_TO_UNDEF_VALS)
			  .append(VALUE)
			  .append(QUOTE)
			  .append(FALSE)
			  .append(QUOTE)
			  .append(SLASH)
			  .append(GT_OPERATOR);
		}
		buffer.append(QFW_EXECUTE_END); 
    	return buffer.toString();
    }
    
    
    /**
     * Applies rules in order of precedence. An explicit PXJEnabled property wins: true gives the
     * configured value or 10000, false gives null. Otherwise a nullSuppressionAcrossEdges hint of
     * false, a missing configuration entry, or an mdquery without <suppressNulls each give null.
     * Example: no PXJEnabled, no hint, a configured value of 5000 and an mdquery containing
     * <suppressNulls/> yields "5000".
     */
    private static String getPXJThresholdValue(MDXQuery mdxQuery, String mdquery) 
    {
    	
    	XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// If the PXJ flag is specified on the MDXQuery node, then return the appropriate string.
		Boolean pxjEnabledProperty = mdxQuery.getBooleanPropertyValue("PXJEnabled");
		// Null means the property is not set on the query node, so the later rules decide.
		if (pxjEnabledProperty != null) {
			if (pxjEnabledProperty) {
				// A missing configuration entry falls back to the default here, unlike the later
				// branch, which treats a missing entry as no threshold.
				String pxjSetting = config.getStringProperty(USE_PXJ_THRESHOLD_KEY, USE_PXJ_THRESHOLD_VALUE);
				if (TM1Log.DATA_SUPPRESS_PXJ.isOn(LogLevel.INFO)) {
					StringBuilder sb = new StringBuilder("PXJEnabled is set to \"true\" on the MDXQuery node. ");
					sb.append("Setting ").append(USE_PXJ_THRESHOLD).append(" on the mdquery to ").append(pxjSetting).append(".");
					TM1Log.DATA_SUPPRESS_PXJ.log(LogLevel.INFO, sb.toString());
				}
				return pxjSetting;
			} else {
				TM1Log.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, "PXJEnabled is set to \"false\" on the MDXQuery node. " + 
								PXJ_NOT_SET_MSG);
				return null;
			}
		}
		
		// If the nullSuppressionAcrossEdges flag is set to false, do not set 
		// UseProviderCrossJoinThreshold on the mdquery top-level node. 
		
		if (Boolean.FALSE.equals(mdxQuery.getNullSuppressionQueryHint())) {
			// Only an explicit false stops here; a null hint counts as unset and falls through.
			TM1Log.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, "The property 'nullSuppressionAcrossEdges' is set to \"false\" on the MDXQuery node. " +
					PXJ_NOT_SET_MSG);
			return null;
		}
		
		// If XQE's configuration file does not have a useProviderCrossJoinThreshold entry,
		// do not set UseProviderCrossJoinThreshold on the top-level mdquery node.
		
		String pxjThresholdSetting = config.getStringProperty(USE_PXJ_THRESHOLD_KEY, null);
		// Without an explicit PXJEnabled, the threshold is sent only when it is configured.
		if (pxjThresholdSetting == null) {
			if (TM1Log.DATA_SUPPRESS_PXJ.isOn(LogLevel.TRACE)) {
				StringBuilder sb = new StringBuilder("There is no entry for ").append(USE_PXJ_THRESHOLD_KEY);
				sb.append(" in XQE's configuration file. ").append(PXJ_NOT_SET_MSG);
				TM1Log.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, sb.toString());
			}
			return null;
		}
		
		// If there is no <suppressNulls/> clause in the mdquery, 
		// do not set UseProviderCrossJoinThreshold on the mdquery.
		
		if (!mdquery.contains("<suppressNulls")) {
			// This is a substring test on the rewritten mdquery, so any element whose name starts
			// with suppressNulls counts.
			TM1Log.DATA_SUPPRESS_PXJ.log(LogLevel.TRACE, "There is no <suppressNulls/> clause in the mdquery. " + PXJ_NOT_SET_MSG);
			return null;
		}
		
		if (TM1Log.DATA_SUPPRESS_PXJ.isOn(LogLevel.INFO)) {
			StringBuilder sb = new StringBuilder(USE_PXJ_THRESHOLD);
			sb.append(" will be set to ").append(pxjThresholdSetting).append(" on the mdquery.");
			TM1Log.DATA_SUPPRESS_PXJ.log(LogLevel.INFO, sb.toString());
		}
		return pxjThresholdSetting;
	}
    

  
    /**
     * @see com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase#createConnectionParameters(com.norbevia.xqe.query.engine.IExecutionEnvironment, com.norbevia.xqe.data.providers.olap.MDXQueryArguments)
     */
    @Override
    public ConnectionParameters createConnectionParameters(IExecutionEnvironment env, MDXQueryArguments queryArgs)
    {
        // Delegates to the static overload, so the pool-facing path and the internal paths build
        // parameters the same way.
        return createConnectionParams(env, queryArgs);
    }
    
	/**
	 * Connection tests use the run locale, as queries do.
	 */
	protected static ConnectionParameters createConnectionParams(ConnectionTestQueryArguments args) {
		ExecutionEnvironment env = (ExecutionEnvironment) args.getExecutionEnvironment(); 
		Element connectionElement = env.getConnectionElement();
		return ConnectionParameterHelper.constructConnectionParameters(env, connectionElement, args.getDataSource(), args.getRunLocale());
	}
    

	protected static ConnectionParameters createConnectionParams(IExecutionEnvironment env, MDXQueryArguments args) {
        Element connectionElement = env.getConnectionElement();
	    return ConnectionParameterHelper.constructConnectionParameters((ExecutionEnvironment) env, connectionElement, args.getDataSource(), args.getRunLocale());	
   }

	/**
	 * Uses the design locale, not the run locale that the query and test overloads use.
	 */
	protected static ConnectionParameters createConnectionParams(MetadataQueryArguments args) {
		ExecutionEnvironment env = (ExecutionEnvironment) args.getExecutionEnvironment(); 
		Element connectionElement = env.getConnectionElement();
		return ConnectionParameterHelper.constructConnectionParameters(env, connectionElement, args.getDataSource(), args.getDesignLocale());
	}


    /**
     * Opens a connection to collect its details, then destroys it.
     */
   public List<XQEMessage> testConnection(ConnectionTestQueryArguments theQueryArguments) 
   {
	    // Stays null if no details are produced. Exceptions from creation or detail retrieval
	    // propagate after the cleanup in finally.
	    List<XQEMessage> connectionDetails = null;
   		TM1Connection connection = null;
   		
		try
		{
			// Created straight from the raw factory, outside the pool, so this connection is never
			// shared with queries.
			connection = (TM1Connection) mTM1ConnectionFactory.createConnection(createConnectionParams(theQueryArguments));			
			connectionDetails= connection.getConnectionDetails ();
			
		} finally {
			// Runs even when creation failed, in which case the factory receives null.
			mTM1ConnectionFactory.destroyConnection(connection);	
		}
		
		return connectionDetails;
	}

	@Override
	public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments) {
		
		IDataSource dataSource = theQueryArguments.getDataSource();
		Locale metadataLocale = theQueryArguments.getDesignLocale();
		try
		{			
			IOLAPMetadataProvider provider = new TM1MetadataProvider(
			    this, 
			    dataSource, 
			    metadataLocale, 
			    createConnectionParams(theQueryArguments));
			
			// Callers receive the tracing wrapper, tagged "NGTM1", not the bare provider.
			provider = new TracingOLAPMetadataProvider(provider, "NGTM1"); //$NON-NLS-1$
			
	        return provider;
		}catch(LogonFailureException ex) {
			// Logon failures raised while building the parameters or the provider are tagged with
			// the requesting data source before being rethrown.
			if (ex.getDataSource() == null){
				ex.setDataSource(theQueryArguments.getDataSource());
			}
			throw ex;
		}
	}
	
    @Override
	public IConnectionFactory getConnectionFactory()
    {
        return mConnectionFactory;
    }

    @Override
	public IExpirationPolicy getConnectionExpirationPolicy() 
	{
		// When a property is unset, the defaults are 300 for expiration, 0 for lifetime and 10000
		// for the initial threshold.
		int connectionExpirationThreshold = 
			getIntegerProperty(
				"connectionExpirationThreshold", 300, false);

		long connectionLifetimeThreshold = 
			getLongProperty("connectionLifetimeThreshold", 0L, false);
		
		long  initialConnectionExpirationThreshold = 
			getLongProperty(
				INITIAL_CONNECTION_EXPIRATION_THRESHOLD, DEFAULT_INITIAL_CONNECTION_EXPIRATION_THRESHOLD, false);
		
		return new TM1ConnectionExpirationPolicy(
				connectionLifetimeThreshold,
				connectionExpirationThreshold,
				initialConnectionExpirationThreshold);
	}
    
  	/**
  	 * Ignores both arguments; every caller gets the same inherited selector.
  	 */
  	@Override
    public IConnectionSelector getConnectionSelector(String providerType, Object securityContext)
    {
        return selector;
    }
  	
  	/**
  	 * Borrows from the environment's pool, re-borrowing until a connection passes validation. When
  	 * the security mode uses user groups, it first adds either the cached user groups or a
  	 * force-create flag. The parameters object is changed in place: the force flag is removed
  	 * before returning, but a UserClassIDsParameter stays.
  	 */
  	@Override
  	public IPooledConnection borrowConnection(ConnectionParameters connectionParameters, IExecutionEnvironment executionEnvironment) 
    {
    	// Fails early because the pool, the passport and the request environment all come from
    	// this environment.
    	if (null == executionEnvironment) {
    		throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
    	}

		// For TM1 server compliant with security mode having user groups for a CM user
    	// if we have cached User Class Ids for the user associated with the request then
    	// use them in the connect string, otherwise we force a new connection be created.
		boolean forcingNewConnection = false;
		if (TM1Connection.securityModeHasUserGroups(connectionParameters)) {
			
	        // Get the CAM passport from the execution environment
	        String camPassport = executionEnvironment.getRequestEnvironment().getCAMPassport();
	        String adminHost = connectionParameters.valueOf(TM1AdminHostParameter.class, String.class);
	        String serverName = connectionParameters.valueOf(TM1ServerNameParameter.class, String.class);
	        
	        // The cache lookup is keyed by admin host, server name and passport.
	        String cachedUserGroups = TM1Connection.getCachedTM1ServerUserGroups(adminHost, serverName, camPassport);
	        
			if (null == cachedUserGroups) { 
				// force a new connection be created which will cause a signon to occur
				connectionParameters.put(new ForceConnectionCreationParameter());
				// Remembered so the temporary force flag can be removed once a connection has been
				// obtained.
				forcingNewConnection = true;
			} else {
				// The cached groups go into the parameters instead of a force-create flag.
				connectionParameters.put(new UserClassIDsParameter(cachedUserGroups));
			}
		}  	

  		IConnectionPool pool = executionEnvironment.getConnectionPool();
  		String providerName = getProviderInstanceName();
  		IConnectionFactory factory = getConnectionFactory();

  		IPooledConnection pooledConnection = null;
  		TM1Connection connection = null;
  		
  		boolean connectionNotFound = true;
                		
		// Has no retry limit: the loop ends only when a borrowed connection validates or the pool
		// throws.
		while ( connectionNotFound ) {
			pooledConnection =  pool.borrowConnection(providerName, connectionParameters, selector, factory);
  			connection = (TM1Connection)pooledConnection.getConnection();
  			
  			boolean isValid = true;
  			boolean validationExecuted = false;
  			
  			// Only connections that report needing validation are checked; all others count as
  			// valid.
  			if (connection.needValidation()){
  				isValid = connection.isValid();
  				validationExecuted = true;
  			}
  			
  			// The identity hash code serves only as an identifier in log messages and need not be
  			// unique.
  			Integer connectionId = System.identityHashCode(connection);
  			if (!isValid) {
  				// The invalid connection goes back to the pool marked invalid, and the loop then
  				// borrows again.
  				connection.invalidate();
  				connection.returnToPool();
  				TM1Log.TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.WARN, "[CONNECTION_ID=%d] Validation failed connnect invalidated", connectionId);
  			} else {
  				connectionNotFound = false;
  				if (validationExecuted)
  					TM1Log.TM1LogWrapper.log(TM1Log.CONN_SELECTOR, LogLevel.INFO, "[CONNECTION_ID=%d] Validation passed connnect validated", connectionId);
  			}
		}
		
		// Links the connection to its pooled wrapper before it is handed out.
		connection.setPooledConnection(pooledConnection);	
			
		// If we forced the creation of a new connection we must remove the force flag from the pool
		// the same collection instance is subsequently used for the connection selector 
		if (forcingNewConnection){
			connectionParameters.remove(ForceConnectionCreationParameter.class);
		}
			
		return pooledConnection;			
	}
  	
  	
    @Override
    protected void releaseImpl()
    {
    	boolean doNothing = true;
    	if (doNothing) {
			return;
		}
    	
    	//dispose the API
    	if (null != mApi)
    		mApi.dispose();
    	
    	mApi = null;
    	TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.WARN, "Disposed the NGTM1 Java API.");
    }
    
    /**
     * Creates the shared API on the first call and returns that same instance on every later call.
     */
    protected static API getAPI() 
    {
    	if (null == mApi) {
    		mApi = initializeNGTM1API(); 
    	} 
    	return mApi;
    }
    
    
    /** 
     * Initialize the TM1 client API. This API is a singleton instance and has to be initialized
     * 
     */    
    private static API initializeNGTM1API() 
    {
    	API api = null;

    	XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
    	
    	// Falls back to the current directory when the XQE configuration is unavailable.
    	final String binPath = (config == null ? "." : config.getBinDirectory());
    	
    	try
    	{
    		// The platforms differ only in the library file name passed in the argument string.
    		// The bin path and required version are the same for both.
    		if  (SystemUtils.IS_OS_WINDOWS)
    		{
        		api = API.initialize(binPath, BASE_NGMTM1_VERSION_COMPLIANCE, "-a ngtm1ca.dll");
    		}
    		else
    		{
    			api = API.initialize(binPath, BASE_NGMTM1_VERSION_COMPLIANCE, "-a libngtm1ca.so");
    		}

    		// Apply SSL configuration from tm1.sslconfigs.xml, if found 
    		applyTM1SSLConfigOptions(api);
    		
    		TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.WARN, 
    				"Initialized the NGTM1 Java API. Client version is %d.", api.getVersion());  
    		
    		return api;
    	} 
    	catch(TM1Exception e)
    	{
    		// Covers TM1 failures from both initialization and SSL setup: they are logged, then
    		// converted, and no API is returned.
    		TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.ERROR,  e, "Failed to initialize the NGTM1 Java API. TM1 error was: ");
    		throw TM1ExceptionConverter.convert(e);
    	} 
    	catch(Throwable t) 
    	{
    		// Any other throwable, including runtime exceptions raised while reading the SSL file,
    		// is logged and wrapped as an unexpected exception.
    		TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.ERROR,  t, "Failed to initialize the NGTM1 Java API. Error was: ");
    		throw new XQERuntimeException(XQEMessageKeys.GEN_UnexpectedException, t);
    	}
    }
    
	/**
	 * Load the SSL configurations from the tm1.sslconfigs.xml file
	 * and apply to the TM1 API if any are specified.
	 * 
	 * @param api
	 * @throws TM1Exception
	 */
	protected static void applyTM1SSLConfigOptions(API api) throws TM1Exception {
		
		// Get the full pathname of the ssl config file. 
		// If it cannot be read, we simply exit.
		XQEConfigurationManager configManager = XQEConfigurationManager.getInstance();
		// Takes the directory from the XQEODP service configuration, not the XQE one used for the
		// bin path.
		XQEConfiguration config = configManager.getConfiguration(ServiceEnumeration.XQEODP);
		
		if (config == null)
		{
			return;
		}
		
		File configDir = new File(config.getConfigDirectory());
		File sslConfigFile = new File(configDir, "tm1.sslconfigs.xml");
		// A missing or unreadable file only logs a warning; the API then runs without SSL settings
		// from this file.
		if (!sslConfigFile.canRead()) {
			TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.WARN, sslConfigFile.getPath() + " cannot be read, skipping TM1 SSL configuration.");
			return;
		}
		
		XMLConfiguration sslconfigs = null;

		// Create the config builder parameters and verify the XMLSchema
		Parameters params = new Parameters();
		// Built first, so schema problems such as a missing tm1.sslconfigs.xsd fail before the XML
		// file is read.
		DocumentBuilder docBuilder = getDocumentBuilder(configDir);
		FileBasedConfigurationBuilder<XMLConfiguration> builder = 
				new FileBasedConfigurationBuilder<>(
				        XMLConfiguration.class)
				            .configure(
				            		params.xml()
				                        .setFileName(sslConfigFile.getPath())
				                            .setSchemaValidation(true)
											.setDocumentBuilder(docBuilder));
		
		// Get the configurations. Schema validation errors are raised by the
		// document builder's error handler as an XQERuntimeException, which arrives
		// as the cause of the ConfigurationException and is rethrown.
		try {
			sslconfigs = builder.getConfiguration();
		} catch (ConfigurationException cex ) {
			// Treats the cause as the XQERuntimeException thrown by the error handler. That
			// exception's own cause is the parse exception whose message is logged.
			XQERuntimeException xqeException  = (XQERuntimeException) cex.getCause();
			TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.WARN, "Configuration exception reading %s. Error was: \n%s", 
					 sslConfigFile.getPath(),
			         xqeException.getCause().getMessage());
			
			throw xqeException;
		}

		// Each sslconfig element yields one sub-configuration; if there are none, no SSL settings
		// are applied.
		List<HierarchicalConfiguration<ImmutableNode>> sslconfig =	sslconfigs.configurationsAt(SSLCONFIG);
		
		// Load and apply the SSLConfig instances (i.e. certificates)
		for (HierarchicalConfiguration<ImmutableNode> c : sslconfig) {
			// Missing attributes read as empty strings.
			String adminhost = c.getString(SSLCONFIG_ADMINHOST_VALUE, "");
			String ca = c.getString(SSLCONFIG_CERTIFICATE_AUTHORITY_FILE, "");
			String id = c.getString(SSLCONFIG_CERTIFICATE_ID_VALUE, "");
			String rl = c.getString(SSLCONFIG_CERTIFICATE_REVOCATION_LIST_FILE, "");
			
			// The certificate authority file is required. An empty or unreadable path skips this
			// entry with a warning, and the loop moves on to the next one.
			if (!new File(ca).canRead() ) { 
				TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.WARN, 
						"Invalid config parameter: %s (File containing TM1 SSL certificate authority cannot be read.)",
						ca);  
			} else if (!StringUtils.isEmpty(rl) && !new File(rl).canRead() ) { 
				// The revocation list is optional: an entry is skipped only when its path is
				// non-empty and cannot be read.
				TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.WARN, 
						"Invalid config parameter: %s (File containing TM1 SSL certificate revocation list cannot be read.)",
						rl);  
			} else {
				
				// Declared outside the try so the finally can dispose it. If creation itself
				// fails, disposeQuietly receives null.
				SSLConfig sslConfig = null;
				try {
					sslConfig = SSLConfig.createSSLConfig(ca, id, rl);
					api.setSSLConfig(adminhost, sslConfig);
				} finally {
					TM1Log.TM1LogWrapper.log(TM1Log.INIT_TERM_TM1PROVIDER, LogLevel.INFO, "NGAPI SSLConfig adminhost:%s ca:%s id:%s rl:%s", 
							adminhost, ca, id, rl); 
					// Disposed on every path, including after a successful setSSLConfig. A
					// TM1Exception still reaches the caller after the log line.
					TM1Utils.disposeQuietly(sslConfig);
				}
				
			}
		}
	}
	
	/**
	 * Create a documentBuilder for the tm1.sslconfig xml 
	 * using a schema validator.  Throw exception on any 
	 * issue.
	 * 
	 * @param configDir directory holding tm1.sslconfigs.xsd
	 * @return the validating document builder
	 */
	private static DocumentBuilder getDocumentBuilder(File configDir) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// DTD validation stays off; validation comes from the schema set on the factory instead.
		factory.setValidating(false);
		factory.setNamespaceAware(true);

		// Uses the W3C XML Schema language.
		SchemaFactory xsdFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
		File xsdConfigFile = new File(configDir, "tm1.sslconfigs.xsd");
		try {
			// Do not resolve external entities while parsing the configuration.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Schema schema;
			// Throws SAXException if the schema file is missing or invalid, and the catch below
			// wraps it as an XQERuntimeException.
			schema = xsdFactory.newSchema(xsdConfigFile);
			factory.setSchema(schema);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Warnings are escalated as well, so any schema message aborts loading of the SSL
			// file.
			builder.setErrorHandler( new ErrorHandler() {
				@Override
				public void error(SAXParseException ex) throws SAXException {
					throw new XQERuntimeException(ex);
				}

				@Override
				public void fatalError(SAXParseException ex) throws SAXException {
					throw new XQERuntimeException(ex);
				}

				@Override
				public void warning(SAXParseException ex) throws SAXException {
					throw new XQERuntimeException(ex);
				}});
			return builder;
		} catch (ParserConfigurationException e) {
			throw new XQERuntimeException(e);
		} catch (SAXException e) {
			throw new XQERuntimeException(e);
		}
		
	}
   

  /*
   * (non-Javadoc)
   * @see com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase#resolveDataSourceCapabilities(com.norbevia.xqe.query.engine.IExecutionEnvironment, com.norbevia.xqe.data.model.IDataSource, java.util.Locale)
   */
	
	@Override
	public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnv, IDataSource dataSource, Locale designLocale)
	{
		// Borrows a real connection only to probe server capabilities, and returns it before the
		// capability lookup.
		MetadataQueryArguments queryArgs = new MetadataQueryArguments(dataSource, executionEnv, designLocale);
		ConnectionParameters connParams = createConnectionParams(queryArgs);
		IPooledConnection pooledConnection = borrowConnection(connParams, executionEnv);
		TM1Connection connection = (TM1Connection) pooledConnection.getConnection();

		String version = null;
		XQEConfiguration config = XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);
		// Stays false when the XQE configuration is unavailable.
		boolean compatibilityModeOverride = false;
		if ( config != null )
		{
			compatibilityModeOverride = config.getBooleanProperty("TM1_102CompatibilityMode", false);
		}

		// A database-only request is one of the three conditions that force the 10.1 capability
		// set.
		boolean bDataBaseOnly =  executionEnv.getMultiRequestContext().getRequestProcessing() ==
								 MultiRequestContext.RequestProcessing.DATABASEONLY;

    	if (TM1Connection.ServerCapabilities.BASE_TM1_LOLAP_COMPLIANCE.hasCapability(connection) )
	    {
			// The 10.1.1 capabilities are reported only when the server is not in 10.2
			// compatibility mode, no override is configured and the request is not database-only.
			if (connection.isServerIn102CompatibilityMode() || compatibilityModeOverride || bDataBaseOnly)
			{
				// Example: a compliant server that is not in compatibility mode, with no override
				// and a normal request, gets "10.1.1". Any one of the three conditions drops it to
				// "10.1".
				version = TM1_VERSION_10_1_CAPABILITY;
			}
			else
			{
				version = TM1_VERSION_10_1_1_CAPABILITY;
			}
	    }
		else
		{
			version = TM1_VERSION_10_1_CAPABILITY;
		}
    	
		connection = null;
		pooledConnection.returnConnection();
		
		// Capability sets are cached per version and connection string, so data sources that share
		// both share one cached instance.
		CapabilitiesKey key = new CapabilitiesKey(null, version, null, ConnectionUtil.getConnectionString(dataSource));
		IDataSourceCapabilities dataSourceCapabilities = ProviderCapabilites.getInstance().getCapabilities(key);

		dataSource.setCapabilities(dataSourceCapabilities);
		
		if (null == dataSourceCapabilities) {
			// On a cache miss, a new set is created for the version and added to the shared cache
			// for later calls.
			dataSourceCapabilities = dataSource.createCapabilities(new CapabilitiesKeyParts(version), null);
			ProviderCapabilites.getInstance().addCapabilities(key, dataSourceCapabilities);
		}	
	}
	
	@Override
	public Object getCubeUniqueId(ConnectionParameters params, MDXQueryArguments args) {
		// Without an admin host parameter, no cube key is built and the method returns null.
		TM1AdminHostParameter adminHost = params.get(TM1AdminHostParameter.class);
		
		if (adminHost != null) {
			TM1ServerNameParameter server = params.get(TM1ServerNameParameter.class);
	    	String cubeName = args.getCube().getName();
		    
			// The key is the list [admin host, server name, cube name]. Two keys are equal when
			// all three parts match, since List equality compares elements in order.
			List<String> key = new LinkedList<String>();
			key.add(adminHost.value());
			key.add(server.value());
			key.add(cubeName);
			return key;
		}
		
		return null;
	}
	
	// When the security mode uses user groups, the static user groups added to the
	// parameters serve as the security context; otherwise there is none.
	@Override
	public Object getSecurityContext(ConnectionParameters params) 
	{
		if(TM1Connection.securityModeHasUserGroups(params)) {
			return TM1Connection.addStaticUserGroups(params);
		}
			
		return null;
	}   
}

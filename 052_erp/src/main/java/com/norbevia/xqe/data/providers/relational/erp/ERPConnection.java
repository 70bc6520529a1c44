package com.norbevia.xqe.data.providers.relational.erp;

import com.norbevia.developer.schemas.bibus._3.PropEnum;
import com.norbevia.pogo.bibus.CommandExecutionException;
import com.norbevia.pogo.bibus.SoapFaultException;
import com.norbevia.pogo.contentmanager.CMClass;
import com.norbevia.pogo.contentmanager.ContentManagerQueryCommand;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.bibushandler.Commands;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.DataSourceConnection;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.data.providers.relational.IRelationalConnection;
import com.norbevia.xqe.data.providers.relational.SQLQueryArguments;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.exception.XQESOAPFaultException;
import com.norbevia.xqe.pool.connection.IInstrumentedPooledConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IColumnInfo;
import com.norbevia.xqe.resultset.interfaces.IRowsetInfo;
import com.norbevia.xqe.resultset.interfaces.ITabularResultSet;
import com.norbevia.xqe.resultsets.caching.CachedResultSetManager;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.security.IEncryptedObject;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.CollectionCast;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqebifw.bibushandler.content.CMQuery;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Element;

/**
 * Provides the APIs required for tracking and manipulating connection related
 * information
 */
public  abstract class ERPConnection extends AbstractConnection implements IInstrumentedPooledConnection, IRelationalConnection {
		
	/**
	 * Both NAME tokens are replaced with the same value, so the data source and its connection
	 * must share a name for the proxy credential to be found.
	 */
	private static final String CM_PROXY_SEARCH_PATH_TEMPLATE = "CAMID(\":\")/dataSource[@name='NAME']/dataSourceConnection[@name='NAME']/credential[@name='proxy']";
	/**
	 * The pattern matches the literal token NAME in the template, not a regex over names.
	 */
	private static final Pattern PATTERN = Pattern.compile("NAME");
	private static final String CM_CREDENTIAL = "cm:credential";
	private static final String PROP_CREDENTIALS = "credentials";
	private static final String VALUE = "value";
	private static final String URL_MATCH_PATTERN = "URL=";
	private static final String DRIVER_NAME_PATTERN = "DRIVER_NAME=";
	protected static final String CONNECTION_SIGNON = "signon";
	
	private Map<String, Object> properties = new HashMap<String, Object>();
	protected CachedResultSetManager cacheMgr = null;
	protected String connectionString;
	private String dsType; //The data source type, e.g. ERP-SFDC
	private String url;
	private String driverClassName;
	private Connection jdbcConnection;
	
	private String userId;
	private String password; 
	private DataSourceConnection.Credentials proxyCreds;
	
	/**
	 * ERPConnection c'tor
	 * 
     * @param dataSource data source
	 */
	public ERPConnection(IDataSource dataSource) {
		super(dataSource);
		XQEConfiguration config = XQEConfigurationManager
				.getInstance()
				.getConfiguration(ServiceEnumeration.XQE);
		
		boolean cachingEnabled = config.getBooleanProperty(
						"general.cacheResultSets[@enabled]", true);
		
		int memory = config.getIntProperty(
				"general.cacheResultSets[@maxMemory]", 64);
		
		int threshold = config.getIntProperty(
				"general.cacheResultSets[@threshold]", 10);
		cacheMgr = new CachedResultSetManager(cachingEnabled,
				memory, threshold);
				
		IDataSourceConnection dsConnection = dataSource.getDataSourceConnection();
		connectionString = dsConnection.getConnectionString(null);
		dsType = dataSource.getType();
		
		// extract jdbcUrl as connection string is in the format driver_name=xxx;url=.... 
		int index = connectionString.indexOf(URL_MATCH_PATTERN);
		if ( index > -1 ) {
			url = connectionString.substring(index + URL_MATCH_PATTERN.length());
		}

		// A null result means no DRIVER_NAME token was found, and getConnection would then fail
		// loading the class.
		driverClassName = getDriverName(connectionString);
		
		IDataSourceConnectionSignon dataSourceConnectionSignon = dsConnection.getSignon();
		
		if ( dataSourceConnectionSignon != null && dataSourceConnectionSignon instanceof IUsernamePasswordSignon ) {
			userId = ((IUsernamePasswordSignon)dataSourceConnectionSignon).getUserName();
			if(((IUsernamePasswordSignon)dataSourceConnectionSignon).getPassword() != null) {
				password = ((IUsernamePasswordSignon)dataSourceConnectionSignon).getPassword().decrypt();
			}
		}
		
		// Proxy credentials are read only for SFDC sources, so the other types never carry proxy
		// settings.
		if(isSFDC()){
			fetchProxyInformation();	
	    }
	}
	
	private String getDriverName(String connStr) {
		String[] tokens = connStr.split(";");
		for ( String token : tokens ) {
			// A token with more than one '=' splits into more than two parts and is skipped, so a
			// driver name holding '=' is never returned.
			if (token.indexOf(DRIVER_NAME_PATTERN) > -1) {
				String[] driverNameTokens = token.split("=");
				if ( driverNameTokens.length == 2 ) {
					return driverNameTokens[1];
				}
			}
		}
		return null;
	}
	
		
	/**
	 * Get connection level collation sequence 
	 * 
	 * @return the collation sequence used by the external data source connection, 
	 *         e.g., as set by an ALTER SESSION command in Oracle
	 */
    public String getConnectionCollationSequence()
    {
        return null;
    }    

    
	/**
	 * Get database charset (character set)
	 * 
	 * @return the default character set used by the external data source
	 */
    public String getDatabaseCharset()
    {
        return null;
    }


	/**
	 * Get database collation sequence 
	 * 
	 * @return the default collation sequence for the external data source
	 */
    public String getDatabaseCollationSequence()
    {
        return null;
    }

    
	/**
	 * Get the caching statistics. The statistics are a set of objects whose
	 * counts (size) provide statistics about the cache  
	 * 
	 * @return an object whose size is a count of the cached result sets
	 */
    public Set<Object> getCachingStatistics()
    {
        return cacheMgr.getCachedEntrySet();
    }


	/**
	 * Disconnect the connection from the external data source. 
	 * 
	 * @throws ERPException
     */
    public void disconnect() throws ERPException
    {
		cacheMgr.release();
		synchronized (this) {
			if (jdbcConnection != null) {
				try {
					jdbcConnection.close();
				} catch (SQLException e) {
					throw new ERPException( e );
				} finally {
					jdbcConnection = null;
				}
			}
		}
    }


	/**
	 * Connect to the external data source. This is invoked once upon the creation of the connection
	 *
	 * @param locale the request's locale
	 * 
	 * @throws LogonFailureException if connection cannot be made.
	 */

	public abstract void connect(Locale locale);


	/**
	 * Get a connection property 
	 * 
	 * @param key name of the property
	 * @return the current value of the property or <tt>null</tt> if the property is not set.
	 */
	public Object getProperty(String key) 
	{
		return properties.get(key);
	}

	
	
	/**
	 * Set a connection property
	 * 
	 * @param key name of the property
	 * @param val value of the property
	 */
	public void setProperty(String key, Object val)
	{
		properties.put(key, val);
	}
	
    /**
	 * Get the connection string of the data source connection
	 * 
	 * @return the connection string
	 */
    public String getConnectionString()
    {
        return connectionString;
    }
    
	/**
	 * Executes the query to create an ERPTabularResult, using the result set cache where possible
	 * 
	 * @param queryArgs the relational query arguments
	 * @return an ITabularResultSet containing the results of the query  
	 */
	public ITabularResultSet getResultSet(XDataContext nonCacheableContext,
										  IPooledConnection pooledConnection,
										  SQLQueryArguments queryArgs, 
										  Integer nodeId, 
										  ERPDataProvider erpDataProvider)
	{								
        String key = queryArgs.getSQLQuery();
        
        /*
         * Determines whether to use cached results
         */
        boolean useCachedResults = queryArgs.isCacheable() && cacheMgr.isCachingEnabled();
        
        /*
         * If able to use cached result, attempt to locate
         * cached result set.
         */
        if (useCachedResults)
        {
            ITabularResultSet erpTabularResult = cacheMgr.getCachedResultSet(key);
            if (erpTabularResult != null)
            {
                // A cache hit needs no live connection, so the pooled connection goes back to the
                // pool before returning.
                pooledConnection.returnConnection();
                return erpTabularResult;
            }
        }
        boolean cacheResultSet = useCachedResults;
        XDataContext context;
        if (cacheResultSet)
        {
            // A cached result gets a context with no parent, so it can outlive the request that
            // created it.
            context = new XDataContext(null, nonCacheableContext.getEnvironment());
        }
        else
            context = nonCacheableContext;

        /*
         * Execute query internally to retrieve native result set.
         */
        ERPTabularResult erpTabularResult = getResultSetImpl(context, pooledConnection, 
        													 queryArgs, nodeId, erpDataProvider);
        
        /*
         * If desired caching result set does not contain BLOB, 
         * use cache result set
         */
        
        IRowsetInfo rowsetInfo = erpTabularResult.getTabularRowsetInfo();
        
        ITabularResultSet resultSet = erpTabularResult;
        
        if (cacheResultSet && rowsetInfo != null)
        {
            // Results holding a BLOB column are never cached; one such column turns caching off
            // for the whole result.
            cacheResultSet = true;
            for (IColumnInfo columnInfo: rowsetInfo.getColumnInfos())
            {
                if (columnInfo.getDataType().isBlob())
                {
                    cacheResultSet = false;
                    break;
                }
            }
            
            if ( cacheResultSet ) {
                IDataSource ds = queryArgs.getDataSource();            	
            	resultSet = cacheMgr.createCachedResultSet( context, 
            													                  erpTabularResult,
            													                  erpTabularResult,
            													                  erpDataProvider.getResourceTracker(),
            													                  key,
            													                  ds.getName()
            													                );
                // The caching flag is set only when the manager actually returned a wrapper rather
                // than the original result.
                if (resultSet != erpTabularResult)
                      erpTabularResult.setIsCaching(true);                    
            }        
       }
        
        // When the result was not cached after all, its standalone context is attached to the
        // request context so it is released with that request.
        if (erpTabularResult == resultSet)
        {
            if (nonCacheableContext != context)
                context.attachToParentAndTakeReference(nonCacheableContext);
        }
        return resultSet;	
	}
	
	
	
	
    /**
	 * Executes the query against the external data source to create an ERPTabularResult
	 * 
	 * @param context the data context for the result
	 * @param queryArgs the relational query arguments
	 * @return the result of the query  
	 */
	protected abstract ERPTabularResult getResultSetImpl(XDataContext context, 
														 IPooledConnection pooledConnection, 
														 SQLQueryArguments queryArgs, Integer nodeId,
														 ERPDataProvider erpDataProvider);
				

    /**
	 * Connection testing is not supported; logs an error and reports failure.
	 * 
	 * @return always <tt>false</tt>
	 * 
	 */
    public static boolean testConnection(ConnectionTestQueryArguments theQueryArguments)
    {
        ERPLog.getLogger(LogLevel.ERROR).log("ERP Test Connect error");
        return false;
    }

	/**
	 * @see com.norbevia.xqe.pool.connection.IInstrumentedPooledConnection#getConnection()
	 */
	public synchronized Connection getConnection() {
		
		// If connection has already been established return that 
		
		if( jdbcConnection != null ) 
			return jdbcConnection;
		
		try {
			Driver driver = (Driver)Class.forName(getDriverClassName()).newInstance();
			Properties connProp = new Properties();
			connProp.put("user", userId);
			connProp.put("password", password);
			
			// Proxy settings are added only when a proxy user was found in Content Manager.
			if(isSFDC() && getProxyUser() != null){
				connProp.put("proxyUserName", getProxyUser());
				connProp.put("proxyPassword", getProxyPassword());
			}
			
			jdbcConnection = driver.connect(url, connProp);			
			return jdbcConnection;
		} catch (IllegalAccessException e) {
			throw new XQERuntimeException( e );
		} catch (InstantiationException e) {
			throw new XQERuntimeException( e );
		} catch (ClassNotFoundException e) {
			throw new XQERuntimeException( e );
		} catch (SQLException e) {
			throw new XQERuntimeException( e );
			
		}
	}
	
	protected String getProxyUser() {
		String proxyUser = null;
		if (proxyCreds != null) {
			proxyUser = proxyCreds.getUsername();
		}
		return proxyUser;
	}

	protected String getProxyPassword() {
		String proxyPassword = null;
		if (proxyCreds != null) {
			IEncryptedObject<String> proxyPasswdEncrypted = proxyCreds
					.getPassword();
			if (proxyPasswdEncrypted != null)
				proxyPassword = proxyPasswdEncrypted.decrypt();
		}
		return proxyPassword;
	}
	
	protected void fetchProxyInformation(){
		ExecutionEnvironment env = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
		// With no request envelope there is no header to query Content Manager with, so proxy
		// credentials stay null.
		if(env.getRequestEnvironment().getRequestEnvelope() == null) {
		   //
		   //  This code is not designed to be executed when there is no
	       //  request envelope.
    	   //
	       return;
	          
		}else{
		 // The header is cloned and detached so the query can own and change it without touching
		 // the request's own header.
		 Element localbiBusHeader = (Element) env.getRequestEnvironment().getBibusHeader().clone();
         localbiBusHeader = (Element)localbiBusHeader.detach();	
		
         ContentManagerQueryCommand    query = null;
         query = new CMQuery("");
         query.setQueryObject(buildSearchPath(dataSource.getName()));
         query.setBIBusHeader(localbiBusHeader);
         query.addQueryPropertyName(PropEnum.defaultName.getValue());
         query.addQueryPropertyName(PropEnum.searchPath.getValue());
         query.addQueryPropertyName(PropEnum.credentials.getValue());    

         // Every command property is requested along with the name, path and credentials.
         for(Commands cmd: Commands.values()){
              query.addQueryPropertyName(cmd.getName());
         }
   
         List<CMClass> resultList = null;
         try
		 {
		    query.execute();
		    resultList = CollectionCast.uncheckedCast(query.getResultList());        
		 }
		  catch(SoapFaultException sfe)
		  {
		      BIBusEnvelope faultEnvelope = query.getResponseEnvelope();
		      throw new XQESOAPFaultException(faultEnvelope, sfe);
		  }
		  catch( CommandExecutionException e )
		  {
		    throw new XQERuntimeException( XQEMessageKeys.CM_UnableToRetrieveDataSource, e,
		    		dataSource.getName() );
		  }
		        
		   
         // If more than one credential is returned, the last one wins.
         for(CMClass cmResult : resultList) 
		 {
			  String cmClassName = cmResult.getCMClassName();
			  if(cmClassName.equals(CM_CREDENTIAL))
			  {
			      Element credsEle = cmResult.getPropertyAsElement(PROP_CREDENTIALS);
			      Element valueEle = credsEle.element(VALUE);
			      DataSourceConnection.Credentials creds = DataSourceConnection.retrieveCredentials(valueEle.getText());
				  proxyCreds = creds;
			  }
		 }   
		}
     
	}
	
	
    private boolean isSFDC(){
    	if(dsType!= null){
    		String erpPrefix = "ERP-";
    		// Assumes the type starts with "ERP-"; a type shorter than four characters throws
    		// StringIndexOutOfBoundsException.
    		String subType = dsType.substring(erpPrefix.length());
    		if(subType.equalsIgnoreCase(ERPDataProvider.ERPDataProviderType.SFDC.name()))
    			return true;
    	}
    	return false;
    }
	
	private static String buildSearchPath(String name)
	{
		return PATTERN.matcher(CM_PROXY_SEARCH_PATH_TEMPLATE).replaceAll(Matcher.quoteReplacement(name));
	}
	
	public String getDriverClassName() {
		return driverClassName;
	}
	
	public String getDatabaseType()
	{
		return dsType;
	}

	public String getUrl() {
		return url;
	}

	public String getUserId() {
		return userId;
	}	


}

package com.norbevia.xqe.data.providers.olap.xmla;

import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.CapabilitiesKey;
import com.norbevia.xqe.data.model.CapabilitiesKeyParts;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.model.IDataSourceConnection;
import com.norbevia.xqe.data.model.IDataSourceConnectionSignon;
import com.norbevia.xqe.data.model.IUsernamePasswordSignon;
import com.norbevia.xqe.data.model.LogonFailureException;
import com.norbevia.xqe.data.olap.common.BiBusHeaderElementParameter;
import com.norbevia.xqe.data.olap.common.CAMPassportElementParameter;
import com.norbevia.xqe.data.providers.ConnectionTestQueryArguments;
import com.norbevia.xqe.data.providers.QueryArguments;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryStatisticsDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionFactoryTimeoutDecorator;
import com.norbevia.xqe.data.providers.connection.ConnectionStringParser;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.DataSourceParameter;
import com.norbevia.xqe.data.providers.connection.parameters.PasswordParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ProviderTypeParameter;
import com.norbevia.xqe.data.providers.connection.parameters.RunLocaleParameter;
import com.norbevia.xqe.data.providers.connection.parameters.ServerParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UpperCaseCatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.UserIDParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MDXQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase;
import com.norbevia.xqe.data.providers.olap.TracingOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.xmla.resultsets.XMLADataset;
import com.norbevia.xqe.exception.XQEMessage;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionParameter;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.ICubeResultSet;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.util.ExceptionUtil;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The XMLA data provider
 */
public final class XMLADataProvider extends OLAPDataProviderBase
{
    public static final String DATAMEMBER_SUFFIX = ".DATAMEMBER]";    //MSAS
    public static final String MSAS_NAME = "Microsoft SQL Server Analysis Services"; //$NON-NLS-1$
    public static final String MSAS2005_MAJOR_VERSION = "9"; //$NON-NLS-1$
    public static final String MSAS2008_MAJOR_VERSION = "10"; //$NON-NLS-1$
    public static final String MSAS2012_MAJOR_VERSION = "11"; //$NON-NLS-1$
    public static final String MSAS2014_MAJOR_VERSION = "12"; //$NON-NLS-1$
    public static final String MSAS2016_MAJOR_VERSION = "13"; //$NON-NLS-1$
    public static final String MSAS2017_MAJOR_VERSION = "14"; //$NON-NLS-1$
    public static final String MSAS2019_MAJOR_VERSION = "15"; //$NON-NLS-1$
    public static final String AMPERSAND_SEPARATOR = "].&["; //$NON-NLS-1$
    
    private final XMLAConnectionFactory mXMLAConnectionFactory;
    private final IConnectionFactory mConnectionFactory;
    private static final String DOT = ".";        //$NON-NLS-1$
    private static final String DOT_REGEX = "\\."; //$NON-NLS-1$
    private final AtomicBoolean released = new AtomicBoolean(false);

    /**
     * Constructor
     */
    public XMLADataProvider(String instanceName, Properties properties)
    {
        super(instanceName, properties);

        if(XMLALog.isOn("Metadata", LogLevel.INFO)) //$NON-NLS-1$
        {
        	XMLALog.getLogger("Metadata").log(LogLevel.INFO, //$NON-NLS-1$ 
        			"Constructing XMLADataProvider, instance=" + instanceName +  //$NON-NLS-1$
        			", properties=" + properties.toString()); //$NON-NLS-1$
        }

        mXMLAConnectionFactory = new XMLAConnectionFactory();
        // The pool uses the decorated factory, while testConnection calls the bare factory
        // directly, so test connections skip the statistics and timeout wrappers.
        mConnectionFactory = ConnectionFactoryTimeoutDecorator.decorateIfNecessary(new ConnectionFactoryStatisticsDecorator(
				mXMLAConnectionFactory, instanceName), getProperties());
    }
    
    /**
	 * Executes an MDX query.
	 * @param xDataContext data context
	 * @param theQueryArguments query arguments
	 * @see com.norbevia.xqe.data.providers.olap.OLAPDataProviderBase#query
	 */
    public ICubeResultSet query(XDataContext xDataContext, MDXQueryArguments theQueryArguments)
    {
    	ICube cube = theQueryArguments.getCube();
    	int nExpectedEdges = theQueryArguments.getMDXQuery().getNumberOfEdges();
    	ExecutionEnvironment execEnv = (ExecutionEnvironment)xDataContext.getEnvironment();
    	ConnectionParameters connParams = createConnectionParameters(execEnv, theQueryArguments);

    	XMLAConnection xmlaConn = null;
    	try {
    		xmlaConn = (XMLAConnection)borrowConnection(connParams, execEnv).getConnection();
    		KeyValueList resultProperties = new KeyValueList();

    		XMLALogContext logCtx = XMLALogContext.enter();
    		logCtx.setEnvironment(execEnv);
    		logCtx.setExecuteHint("Execute");

    		try
    		{
    			XMLADataset dataset = xmlaConn.performExecuteRequest(execEnv,
    					theQueryArguments.getMDXText(), nExpectedEdges, resultProperties);
    			XMLACubeResultSet resultSet = new XMLACubeResultSet(this,
    					xmlaConn, xDataContext,
    					theQueryArguments, cube, dataset);
    			return resultSet;
    		}
    		catch(RuntimeException ex)
    		{
    			//release connection back to pool only
    			xmlaConn.returnToPool();
    			//We still want to throw the exception
    			throw ex;
    		}
    		finally
    		{
    			// The log context is always exited, on success and on failure, so the execute hint
    			// never carries over to later work on this thread.
    			logCtx.exit();
    		}
    	}
    	catch(LogonFailureException e) {
    		// A failed logon drops the cached resolved signon so the next attempt resolves
    		// credentials again instead of reusing the rejected ones.
    		if (e.getDataSource() == null)
    			e.setDataSource(theQueryArguments.getDataSource());
    		IDataSource dataSource = theQueryArguments.getDataSource();
    		com.norbevia.xqe.data.model.IDataSourceConnection
    		dsConnection = dataSource.getDataSourceConnection();
    		dsConnection.invalidateResolvedSignon();
    		throw e;
    	}

   }

    /**
     * Creates a connection parameters object
     * @param env the execution environment used for getting storing/retrieving resolved objects
     * @param queryArgs the query arguments
     * @return a connection parameters object
     */
    public ConnectionParameters createConnectionParameters (IExecutionEnvironment env, MDXQueryArguments queryArgs) {

        boolean bMetadataQueryIntent = queryArgs.getMDXQuery().isQueryIntentMetadata();
        ConnectionParameters theConnParams = createConnectionParams(env,  queryArgs, bMetadataQueryIntent);
        return theConnParams;
    }


    /**
     * Tests the database connection
     * @param theQueryArguments the query arguments
     */
    public List<XQEMessage> testConnection (ConnectionTestQueryArguments theQueryArguments) 
    {
    	IExecutionEnvironment execEnv = theQueryArguments.getExecutionEnvironment();
    	ConnectionParameters connParams = createConnectionParams(theQueryArguments.getExecutionEnvironment(), theQueryArguments, false);

    	try {
    		// The test uses a connection created directly by the factory, outside the pool, and
    		// always destroys it, so a test connection is never reused.
    		XMLAConnection conn = (XMLAConnection)mXMLAConnectionFactory.createConnection(connParams);
    		try 
    		{
    			conn.resolveDataSourceInfo(execEnv);
    			conn.resolveDataSourceProperties(execEnv);
    			IDataSource dataSource = connParams.valueOf(DataSourceParameter.class, IDataSource.class);

    			validateProviderVersion(conn, dataSource, execEnv);
    		} 
    		finally 
    		{
    			mXMLAConnectionFactory.destroyConnection(conn);
    		}
    	}
    	catch(LogonFailureException e) {
    		if (e.getDataSource() == null)
    			e.setDataSource(theQueryArguments.getDataSource());
    		IDataSource dataSource = theQueryArguments.getDataSource();
    		com.norbevia.xqe.data.model.IDataSourceConnection
    		dsConnection = dataSource.getDataSourceConnection();
    		dsConnection.invalidateResolvedSignon();
    		throw e;
    	}

        // Success is reported as null; any failure reaches the caller as an exception.
        return null;
    }


    /** 
     * Returns the OLAP metadata provider
     * @return the OLAP metadata provider
     */
	public IOLAPMetadataProvider getMetadataProvider(MetadataQueryArguments theQueryArguments) 
    {
    	ConnectionParameters connParams = createConnectionParams(theQueryArguments.getExecutionEnvironment(), theQueryArguments, true);
        IOLAPMetadataProvider mdp = new XMLAMetadataProvider(this, connParams);
        // Wrapped so that metadata calls are traced under the XMLA provider name.
        mdp = new TracingOLAPMetadataProvider(mdp, "XMLA", "XMLAMetadataProvider"); 
        return mdp; 
    }

    /** 
     * Converts Norbevia UNIQUE_NAME to XMLA native UNIQUE_NAME
     * @param providerType the provider type
     * @param hierarchy the hierarchy
     * @param norbeviaUN the norbevia UNIQUE_NAME
     *  
     * Remove the additional '[' symbol. 
     * Depending upon the database provider, the final UN may or may not end with a ']' 
     */
	public String norbeviaUNToNativeUN(String providerType, IHierarchy hierarchy, String norbeviaUN) 
	{
		//MSAS
        if(norbeviaUN.endsWith(DATAMEMBER_SUFFIX) || norbeviaUN.indexOf(AMPERSAND_SEPARATOR) >= 0 )
        {
            // Drops the outer '[' and the final ']' that nativeUNToNorbeviaUN adds, then undoubles
            // the brackets inside. Example: "[[Dim]].&[[1]]]" becomes "[Dim].&[1]".
            StringBuilder strBuf = new StringBuilder(norbeviaUN);
            strBuf.deleteCharAt(strBuf.length()-1);
            strBuf.deleteCharAt(0);
            // Each "]]" left inside the name is collapsed to a single "]"; the search resumes after
            // the kept bracket, so "]]]]" becomes "]]" and not "]".
            for (int index = strBuf.indexOf("]]"); index != -1; index = strBuf.indexOf("]]", index + 1)) //$NON-NLS-1$ //$NON-NLS-2$
            {
                strBuf.deleteCharAt(index);
                // Stops once the deletion reaches the end of the buffer, so the next indexOf never
                // starts past the last character.
                if (index >= strBuf.length()) {
                    break;
                }
            }
            return strBuf.toString();
        }

		return norbeviaUN;
	}

	/** 
     * Converts the native UNIQUE_NAME to Norbevia UNIQUE_NAME
     * @param providerType the provider type
     * @param nativeUN the native UNIQUE_NAME
     * @return the Norbevia UNIQUE_NAME
     * 
     * Add an additional '[' as necessary. 
     */
	public String nativeUNToNorbeviaUN(String providerType, String nativeUN) 
	{
        // Null passes through, so callers may convert names that have not been resolved.
        if (nativeUN == null)
            return null;
        //MSAS
		int indexOfAmp = nativeUN.indexOf( AMPERSAND_SEPARATOR );  //$NON-NLS-1$
		String norbeviaMun ;
		// A name without an ampersand key that already ends in ']' is kept as it is. Any other
		// name is wrapped in brackets with each ']' doubled, e.g. "[Dim].&[1]" becomes
		// "[[Dim]].&[[1]]]".
		if(indexOfAmp < 0 &&  nativeUN.endsWith("]"))     //$NON-NLS-1$
        {
			norbeviaMun =  nativeUN;
        } else {
        	StringBuilder newUN = new StringBuilder();
            newUN.append("[");      //$NON-NLS-1$
            int len = nativeUN.length();
            for (int i = 0; i < len; i++) {
                char ch = nativeUN.charAt(i);
                newUN.append(ch);
                if (ch == "]".charAt(0) ) //$NON-NLS-1$
                {
                    // double the ']'
                    newUN.append("]");      //$NON-NLS-1$
                }
            }
            // An additional ']'
            newUN.append("]");          //$NON-NLS-1$

            norbeviaMun = newUN.toString();
        } 

        return norbeviaMun;
	}

    /**
     * Creates the connection parameters from the query arguments.
     * @param theQueryArgs the query arguments
     * @return the connection parameters
     */
    protected static ConnectionParameters createConnectionParams(IExecutionEnvironment executionEnvironment, 
    														   QueryArguments theQueryArgs, boolean bMetadataQueryIntent) 
    {
    	final IDataSource dataSource = theQueryArgs.getDataSource(); 

    	Locale runLocale = theQueryArgs.getRunLocale();

    	IDataSourceConnection connection = dataSource.getDataSourceConnection();
    	IDataSourceConnectionSignon signon = connection.getSignon();
    	String providerType = dataSource.getType();
        String connectionString = connection.getConnectionString(null);
        // Read once before parsing, because the token handler and the catalog fallback below must
        // agree on which catalog parameter type is stored.
        boolean upperCaseCatalog = theQueryArgs.getDataSource().getCapabilities().isSupported("olap.metadata.caseInsensitiveCatalog");
        
        
        final ConnectionParameters parameters = new ConnectionParameters(); 

        // Only the SERVER, CATALOG and SSL keys are used; other keys and plain tokens are ignored.
        // SSL is turned on only by the exact value "yes".
        ConnectionStringParser.parse(connectionString, new ConnectionStringParser.TokenHandler() {
            
			public void onSimpleToken(String value)
        	{
//              Do nothing here -- maybe store in host property? (not currently)
        	}

			public void onKeyValueToken(String key, String value)
            {
                if (key.equals("SERVER"))  //$NON-NLS-1$
                {
                	parameters.put(new ServerParameter(value));
                }
                else if (key.equals("CATALOG"))  //$NON-NLS-1$
                {
                	if (upperCaseCatalog){
                		// The catalog value from the connection string is stored as given here; it
                		// is upper-cased later in the else branch of the catalog fallback.
                		parameters.put(new UpperCaseCatalogParameter(value));
                        if(XMLALog.isOn("Connection", LogLevel.TRACE)) //$NON-NLS-1$
                        {
                        	XMLALog.getLogger("Connection").log(LogLevel.TRACE, "XMLA Connection string has upper case catalog=" + value); //$NON-NLS-1$
                        }
                	} else {
	            		parameters.put(new CatalogParameter(value));
	                    if(XMLALog.isOn("Connection", LogLevel.TRACE)) //$NON-NLS-1$
	                    {
	                    	XMLALog.getLogger("Connection").log(LogLevel.TRACE, "XMLA Connection string has catalog=" + value); //$NON-NLS-1$
	                    }
                	}
                }
                else if (key.equals("SSL")) { //$NON-NLS-1$
                    if ("yes".equals(value)) //$NON-NLS-1$
                    {
                    	parameters.put(new UseSSLParameter());
                    }
                }
            }
        });

        //get passport info only if passport is supported and is required
        if ( isPassportRequired(theQueryArgs, providerType) ) {
            final XMLAConfig currConfig = XMLAConfigManager.getConfig(providerType);

            // The full BiBus header and the bare CAM passport are mutually exclusive; the provider
            // configuration picks one.
            if (currConfig.getUseFullBiBusHeader()) {
                BiBusHeaderElementParameter.resolveBiBusHeader(executionEnvironment, parameters, true);
            } else {
                CAMPassportElementParameter.resolveCAMPassport(executionEnvironment, parameters, true);
            }
        }


        parameters.put(new DataSourceParameter(dataSource));
        parameters.put(new ProviderTypeParameter(providerType));
        parameters.put(new RunLocaleParameter(runLocale, true));

        // If the connection string didn't specify a catalog, get it from the
        // data source metadata properties
     	Locale catalogLocale = runLocale;
        String catalog;
     	if (upperCaseCatalog) 
     	{
     		catalog = parameters.valueOf(UpperCaseCatalogParameter.class, String.class);
     	} 
     	else
     	{
     		catalog = parameters.valueOf(CatalogParameter.class, String.class);
     	}
        // When the connection string gives no catalog, the "catalog" metadata property is used.
        // When neither is present, no catalog parameter is stored.
        if (catalog == null) 
        { 
        	Map<String, Object> mdProps = theQueryArgs.getDataSource().getMetadataProperties();
        	catalog = (String)mdProps.get("catalog");
        	if (catalog != null)
        	{
	        		if (upperCaseCatalog)
	        		{
	        			// Upper-casing uses the run locale, so locale-specific case rules apply to
	        			// the catalog name.
	        			catalog = catalog.toUpperCase(catalogLocale);
	        			parameters.put( new UpperCaseCatalogParameter(catalog));
	        	        if(XMLALog.isOn("Connection", LogLevel.TRACE)) //$NON-NLS-1$
	        	        {
	        	        	XMLALog.getLogger("Connection").log(LogLevel.TRACE, "XMLA upper case catalog from query arguments=" + catalog); //$NON-NLS-1$
	        	        }
	        			
	        		} else {
			            parameters.put( new CatalogParameter(catalog));
	        	        if(XMLALog.isOn("Connection", LogLevel.TRACE)) //$NON-NLS-1$
	        	        {
	        	        	XMLALog.getLogger("Connection").log(LogLevel.TRACE, "XML catalog from query arguments=" + catalog); //$NON-NLS-1$
	        	        }
	        		}
        	}
        } else {
	        if (upperCaseCatalog)
	        {
	    			catalog = catalog.toUpperCase(catalogLocale);
	    			parameters.put(new UpperCaseCatalogParameter(catalog));
	        } else	{
	        	parameters.put(new CatalogParameter(catalog));
	        }
        }

    	// Credentials are added only for username/password signons; any other signon type, or no
    	// signon, adds no user ID or password.
    	if(null != signon && signon.getType() == IDataSourceConnectionSignon.SignonType.USERNAME_PASSWORD)
    	{
    		IUsernamePasswordSignon userPwdSignon = (IUsernamePasswordSignon) signon;
    		parameters.put(new UserIDParameter(userPwdSignon.getUserName()));
    		parameters.put(new PasswordParameter(userPwdSignon.getPassword()));
    	}
        
        return parameters;
    }

    /**
     * Determine if passport is necessary.  First check the DS Capabilities unless the Administration override has been set.
     * @param theQueryArgs the query arguments
     * @param providerType the provider type
     * @return does the connection require a passport
     */
    private static boolean isPassportRequired(QueryArguments theQueryArgs, String providerType) {
        boolean passportRequired= false;
        boolean supportsPassports = theQueryArgs.getDataSource().getCapabilities().isSupported("xmla.supportCAMPassports");
        XMLAConfig currConfig = XMLAConfigManager.getConfig(providerType);
        // Administration can override the use
        if(currConfig.getUsePassportOverride()) {
            if(currConfig.getUsePassport()) {
                passportRequired = true;
            }
        } else {
            if(supportsPassports) {
                passportRequired = true;
            }
        }
        return passportRequired;
    }
    
	/**
	 * @see com.norbevia.xqe.data.model.IDataSourceProvider#getConnectionFactory
	 */
	public IConnectionFactory getConnectionFactory()
	{
		return mConnectionFactory;
	}


	/**
	 * Borrows a connection from the pool and initializes it for the data source.
	 */
    @Override
	public IPooledConnection borrowConnection(ConnectionParameters theConnParams, IExecutionEnvironment execEnv) 
    {
    	IDataSource dataSource = theConnParams.valueOf(DataSourceParameter.class, IDataSource.class);

        IPooledConnection pooledConn = null;
        try
        {
            //Get the connection from our pool
            pooledConn = execEnv.getConnectionPool().borrowConnection(
                    getProviderInstanceName(), theConnParams, selector, mConnectionFactory);
            XMLAConnection xmlaConn = (XMLAConnection)pooledConn.getConnection();
            try
            {
                xmlaConn.setPooledConnection(pooledConn);
                xmlaConn.resolveDataSourceInfo(execEnv);
                xmlaConn.resolveDataSourceProperties(execEnv);
    
                //validate the provider
                validateProviderVersion(xmlaConn, dataSource, execEnv);
                
                initializeDataSourceCapabilities(xmlaConn, dataSource, (ExecutionEnvironment)execEnv);
            }
            catch (RuntimeException ex) {
                //If there is a runtime exception, the connection may have not
                //been initialized correctly.  Don't allow this connection to be reused.
                xmlaConn.setPooledConnection(null);
                pooledConn.setNotReusable();
                pooledConn.returnConnection();
                throw ex;
            }
        } catch (LogonFailureException ex) {
    		if(XMLALog.isOn("Connection", LogLevel.ERROR)) //$NON-NLS-1$
    		{
            	XMLALog.getLogger("Connection").log(LogLevel.ERROR,  ex); //$NON-NLS-1$ 
    		}
    		if (ex.getDataSource() == null)
    			ex.setDataSource(dataSource);
    		com.norbevia.xqe.data.model.IDataSourceConnection connection =
    			dataSource.getDataSourceConnection();
    		connection.invalidateResolvedSignon();
    		throw ex;
    	}
        return pooledConn;
    }  
    
    /**
     * Validate the version of the xmla provider.
     * @param connection the xmla connection
     * @param dataSource the dataSource
     * @param execEnv the current execution environment
     */
    private void validateProviderVersion(XMLAConnection connection, IDataSource dataSource, IExecutionEnvironment execEnv) {
        String dataSourceType = dataSource.getType();
        String version = null;
        KeyValueList dataSourceProps = connection.getDataSourceProperties();
        
        //we are going to look for key of ProviderVersion in dataSourceProperties
        if (null != dataSourceProps) {
            // When ProviderVersion appears more than once, the last value wins.
            for (KeyValuePair<String, String> prop:dataSourceProps){
                if (prop.getKey().equals("ProviderVersion")) {
                    version = prop.getValue();
                }   
            }
        }

        // A provider that reports no version is rejected with an empty version argument.
        if (version == null) {
            throw new XMLAException(XMLAMessageKeys.CON_UNSUPPORTED_PROVIDER_VERSION, "", MSAS_NAME); //$NON-NLS-1$ 
        }

        String majorVersion;
        int firstDot = version.indexOf(DOT);
        // The major version is the text before the first dot, e.g. "10.50.1600" gives "10". A
        // version with no dot, or one that starts with a dot, is used whole.
        if(firstDot > 0){
            majorVersion = version.substring(0, firstDot);
        } else {
            majorVersion = version;
        }
        // Only X5 and X8 are checked. X5 must report major 9, and X8 accepts majors 10 to 15.
        // Other types pass without any version check.
        if (dataSourceType.equals("X5")) { //$NON-NLS-1$
            if (!majorVersion.equals(MSAS2005_MAJOR_VERSION)) {
                throw new XMLAException(XMLAMessageKeys.CON_PROVIDER_X5);
            }
        } else if (dataSourceType.equals("X8")) { //$NON-NLS-1$
            if (!majorVersion.equals(MSAS2008_MAJOR_VERSION) && !majorVersion.equals(MSAS2012_MAJOR_VERSION)
            		&& !majorVersion.equals(MSAS2014_MAJOR_VERSION) && !majorVersion.equals(MSAS2016_MAJOR_VERSION)
            		&& !majorVersion.equals(MSAS2017_MAJOR_VERSION) && !majorVersion.equals(MSAS2019_MAJOR_VERSION)) {
                throw new XMLAException(XMLAMessageKeys.CON_UNSUPPORTED_PROVIDER_VERSION, version, MSAS_NAME);
            }
        }
    }

    /**
     * Initialize the data source capabilities.  Based on the provider type
     * and the provider version.
     * @param connection the xmla connection
     * @param dataSource the data source
     * @param env the current execution environment
     */
    protected static void initializeDataSourceCapabilities(XMLAConnection connection, IDataSource dataSource, ExecutionEnvironment env) {
        
        //we will figure out the data source capabilities and add them to dataSource
        String dataSourceType = dataSource.getType();
        String version = null;
        
        KeyValueList dataSourceProps = connection.getDataSourceProperties();

        //we are going to look for key of ProviderVersion in dataSourceProperties
        if (null != dataSourceProps) {
            for (KeyValuePair<String, String> prop : dataSourceProps){                
                if (prop.getKey().equals("ProviderVersion")) {  //$NON-NLS-1$
                    version = prop.getValue();
                }   
            }
        }
        
        //Normalize the version string
        if (null != version) {
            version = formatProviderVersion(version);
        }
        

        //Create the CapabilitiesKey
        //used for lookup to get the feature list        
        CapabilitiesKey key = new CapabilitiesKey(dataSourceType, version);
        IDataSourceCapabilities dataSourceCapabilities = ProviderCapabilites.getInstance().getCapabilities(key);        

        // If not available in our map, query needs to create the capabilities
        dataSource.setCapabilities(dataSourceCapabilities);
        if (null == dataSourceCapabilities) {
            dataSourceCapabilities  = dataSource.createCapabilities(new CapabilitiesKeyParts(version), null);
            ProviderCapabilites.getInstance().addCapabilities(key, dataSourceCapabilities);
        }
        
        //Initialize the connection with its capabilities if not done yet
        if(null == connection.getCapabilities()){
        	connection.resolveCapabilities(dataSourceCapabilities);
        }
        

    }
    
    /**
     * Takes a full version string and normalizes its numeric parts
     * @param version the original version string
     * @return a formatted version string
     */
    private static String formatProviderVersion(String version) {
        //Ensure that the format is one that we expect
        if(version.indexOf(DOT)<0) {
            return version;        
        }
        String[] parts = version.split(DOT_REGEX, 3);
        int major = Integer.MIN_VALUE;
        int minor = Integer.MIN_VALUE;
        int revision = Integer.MIN_VALUE;
        if(parts.length>0) {
            try {
                // Leading zeros are removed by parsing, e.g. "09.00.1399" becomes "9.0.1399", so
                // equal versions give the same capabilities key. Any part that is not a number
                // returns the input unchanged.
                major = Integer.parseInt(parts[0]);
            } catch (NumberFormatException ex) {
                return version;
            }
        }
        if(parts.length>1) {
            try {
                minor = Integer.parseInt(parts[1]);
            } catch (NumberFormatException ex) {
                return version;
            }
        }
        if(parts.length>2) {
            try {
                revision = Integer.parseInt(parts[2]);
            } catch (NumberFormatException ex) {
                return version;
            }
        }
        StringBuilder buffer = new StringBuilder();
        buffer.append(major);
        // MIN_VALUE marks a missing part, so it is never appended. A value that really equals
        // MIN_VALUE would be dropped the same way.
        if(minor!=Integer.MIN_VALUE) {
            buffer.append(DOT).append(minor);
        }
        if(revision!=Integer.MIN_VALUE) {
            buffer.append(DOT).append(revision);
        }
        return buffer.toString();
    }
   
	/** 
     * @see com.norbevia.xqe.data.model.IDataSourceProvider#release
     */
	public void releaseImpl()
    {
		// Release runs only once, even with concurrent or repeated calls.
		if (!released.compareAndSet(false, true))
			return; // only do this once

    	if(XMLALog.isOn("DataQuery", LogLevel.INFO)) //$NON-NLS-1$
    	{
        	XMLALog.getLogger("DataQuery").log(LogLevel.INFO, "Releasing XMLA data provider.");//$NON-NLS-1$
    	}
    }
    

	/**
	 * XMLAConnectionFactory
	 */
	protected final class XMLAConnectionFactory implements IConnectionFactory
	{
		/**
		 * @see com.norbevia.xqe.pool.connection.IConnectionFactory#createConnection
		 */
		public Object createConnection(ConnectionParameters connParams) 
		{
			XMLAConnection xmlaConn = new XMLAConnection(XMLADataProvider.this);

			if(XMLALog.isOn("Connection", LogLevel.INFO)) //$NON-NLS-1$
			{
				XMLALog.getLogger("Connection").log(LogLevel.INFO, //$NON-NLS-1$ 
						"Creating new connection with parameters " + connParams.toString()); //$NON-NLS-1$
			}

			// When open throws, no connection is returned to the pool.
			xmlaConn.open(connParams);
			return xmlaConn;
		}

		/**
		 * @see com.norbevia.xqe.pool.connection.IConnectionFactory#destroyConnection
		 */
		public void destroyConnection(IPooledConnection pooledConnection) 
		{
			destroyConnection((XMLAConnection)pooledConnection.getConnection());
		}

		/**
		 * private implementation of destroyConnection that takes the actual connection instead of the pooled wrapper.
		 * @param connection to destroy.
		 */
		private void destroyConnection(XMLAConnection connection)
		{
			if(XMLALog.isOn("Connection", LogLevel.INFO)) //$NON-NLS-1$
			{
				XMLALog.getLogger("Connection").log(LogLevel.INFO, "Destroying connection " + connection); //$NON-NLS-1$ 
			}
			XMLALogContext logCtx = XMLALogContext.enter();
			logCtx.setEnvironment(null);
			logCtx.setExecuteHint("EndSession");
			try {
			    // A failure to end the session is logged and not rethrown, so destroying a pool
			    // entry never fails. The finally block still closes the connection.
			    connection.endSession();
			} catch (Throwable ex) {
		        XMLALog.getLogger("Connection", LogLevel.ERROR).log(ExceptionUtil.getStackTrace(ex));
		        return;
			} finally {
		        logCtx.exit();
		        connection.close();
			}
		}
	}

	public void resolveDataSourceCapabilities(IExecutionEnvironment executionEnv, IDataSource dataSource,
			Locale designLocale) {
		// Force resolving the capabilities by borrowing a connection
		MetadataQueryArguments queryArgs = new MetadataQueryArguments(dataSource, executionEnv, designLocale);
		//Create the connection parameters
		ConnectionParameters connParams = createConnectionParams(executionEnv, queryArgs, false);
		// The connection is borrowed only because borrowing resolves the capabilities onto the
		// data source; it is returned straight away.
		IPooledConnection pooledConnection = borrowConnection(connParams, executionEnv);
		pooledConnection.returnConnection();
	}
}

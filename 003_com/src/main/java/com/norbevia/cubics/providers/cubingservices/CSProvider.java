package com.norbevia.cubics.providers.cubingservices;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.ICubeLock;
import com.zalnenex.mdx.ICubeMap;
import com.zalnenex.mdx.ILockManager;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaCube;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaMdSchema;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaObject;
import com.norbevia.cubics.providers.cubingservices.model.CSMetaVirtualCube;
import com.norbevia.cubics.providers.cubingservices.util.QueryId;
import com.norbevia.cubics.providers.cubingservices.util.ResultSetCacheUtility;
import com.norbevia.cubics.providers.cubingservices.util.SimpleSaxParser;
import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.mdx.parser.MDXParser;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;
import com.norbevia.xqe.bibushandler.XQEService;
import com.norbevia.xqe.cache.CacheMetricsTracker;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.cubingservices.CommonClassesFactory;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.runtree.XNode;
import com.norbevia.xqe.runtree.olap.mdx.XMdxCalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.XMdxNode;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.IStatementResult;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.InterpreterException;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryContext;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.QueryStrategy;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.ResultSet;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CalculatedMember;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Provider;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.util.VersionInformation;
import com.norbevia.xqe.runtree.olap.mdx.virtual.CSVirtualCube;
import com.norbevia.xqe.util.OrderedMap;
import com.ibm.cubeservices.mdx.common.AdminException;
import com.ibm.cubeservices.mdx.common.AdminServices;
import com.ibm.cubeservices.mdx.common.Common;
import com.ibm.cubeservices.mdx.common.CommonFunctions;
import com.ibm.cubeservices.mdx.common.DataSource;
import com.ibm.cubeservices.mdx.common.RelationalDataSource;
import com.ibm.cubeservices.mdx.common.ServerInfo;
import com.ibm.cubeservices.mdx.common.Session;
import com.ibm.cubeservices.mdx.executors.ConcurrentCubeLockManager;
import com.ibm.cubeservices.mdx.executors.ConcurrentCubeMap;
import com.ibm.cubeservices.mdx.executors.LoaderCommon;
import com.ibm.cubeservices.mdx.executors.LoaderWorker;
import com.ibm.cubeservices.mdx.executors.QueryCommon;
import com.ibm.cubeservices.mdx.logger.LogCommon;
import com.ibm.cubeservices.mdx.sapi.ICSCube;
import com.ibm.cubeservices.repository.api.JNDIProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.NamingException;

import org.dom4j.Element;

/**
 * <pre>
 * Title: CSProvider
 * 
 * Description:
 * <code>CSProvider</code> is a Cube Services provider.
 * </pre>
 *
 */
public class CSProvider extends Provider
{
	private static final int MILLISECOND_DIVDER = 1000;
		
	private static final int RETRIEVE_CUBE_MSG_ID = 1907;
	private static final String RETRIEVE_CUBE_MSG_1907 = "1907";
	
	private static final int RETRIEVE_CUBE_LOG_ID = 99007;
	
	private static final String LOG_ID_90165 = "90165";
	private static final int GET_SCHEMA_FROM_REPOS_LOG_ID = 90165;
	private static final int CREATE_PROPERTIES_LOG_ID = 99014;

	private static Common common;
	public static Common getCommon() {
		return common;
	}

	private String dataCacheRootDirectory = null;
	public String getDataCacheRootDirectory() {
		return dataCacheRootDirectory;
	}
	public void setDataCacheRootDirectory(String dataPath) {
		dataCacheRootDirectory=dataPath;
	}
	
	private String tempPath = null;
	public String getTempPath() {
		return tempPath;
	}	
	
	public  String getMemberCacheRootDirectory()
	{
		return System.getProperty("MemberCacheRootDir");
	}
	
	private boolean compressXMLAResponses = false;
	public boolean getCompressXMLAResponses() {
		return compressXMLAResponses;
	}
	
	private boolean cachingEnabled = true;
	public boolean getCachingEnabled() {
		return cachingEnabled;
	}
	
	private boolean useCustomFormat = false;
	public boolean getUseCustomFormat() {
		return useCustomFormat;
	}
	
	
	private boolean xmlaLogging = false;
	public boolean getXMLALogging() {
		return xmlaLogging;
	}	
	
	private static boolean catalogMapping = true;
	private static AdminServices mAdm = null;

	private OrderedMap profileToNonRunningCubes = new OrderedMap();
	private OrderedMap profileToRunningCubes = new OrderedMap();

	private boolean mXQEConfigInitialized = false;
	private static boolean mRuntreeIntialized = false;

	private static boolean traceIt = false;
	public boolean  traceEnabled() { 
		return traceIt;
	}
	public void     enableTrace()  { 
		traceIt = true;
	}
	public void     disableTrace() { 
		traceIt = false;
	}
	private static void initTrace() {
		DataSource ds = common.getDataSource();
		if (ds != null) {
			traceIt = ds.getCubicsTrace();
		}
	}

	private ICubeMap mLockManagers = null;

	// datasources shared by the cubes that use them
	private static HashSet<DatasourceToCubesInfo> datasourcesToCubes;

	// Error codes
	private static int statusCode;
	private static String statusText;

	//  control
	private static boolean active = false;

	//  static provider methods
	public static boolean  isActive()  		{ return active;    }
	public static int      getErrCode()    	{ return statusCode;}
	public static String   getErrMsg() 		{ return statusText;}

	protected static void   setErrCode(int pStatusCode)	{ 
		statusCode=pStatusCode;
	}
	private boolean errExit(int code)
	{
		setErrCode(code);
		common.getLog().print(90161, code);
		return active;
	}

	//  static internal methods (Get->repository)
	private static final int GET_CUBES_FOR_SERVER   = 100;
	private static final int GET_CUBEID_MAP			= 101;
	private static final int GET_LEGACY_CUBEDEFINITION	= 102;
	private static final int GET_ALL_CUBES			= 103;
	private static final int GET_REL_DATASOURCE		= 104;
	private static final int GET_TUNING_PROPS		= 105;
	private static final int GET_DBRESOURCE_ID		= 106;
	private static final int GET_METADATA_MAP		= 107;
	private static final int GET_TUNING_PARAM		= 108;
	private static final int GET_XMLC_STRING 		= 109;
	private static final int GET_DBCONNECTION_MAP 	= 110;

	/**************************************************************************
	* Creates a CSProvider.
	**************************************************************************/
	public CSProvider()
	{
		// The no-argument constructor reads the static common before init assigns it, so some
		// earlier instance must already have set it.
		init(common.getInstance()); 
	}  
	public CSProvider(Common gc)
	{
		init(gc); 
	}  

	private void init(Common gc) {
		// common is static, so every constructed provider replaces the shared instance that all
		// static helpers use.
		common = gc;
		
		statusCode   = 0;
		statusText   = "";

		// A max of -1 or 0 means no configured limit, so both the datasource set and the
		// lock-manager map are sized for 10 cubes.
		int maxCubes = common.getDataSource().getMaxCubes();
		int numCubes = maxCubes;
		if(maxCubes == -1 || maxCubes == 0 )
		{
			datasourcesToCubes = new HashSet<DatasourceToCubesInfo>(10);
			numCubes = 10;
		}
		else
		{
			datasourcesToCubes = new HashSet<DatasourceToCubesInfo>(maxCubes);
		}
		
		if(mLockManagers == null) {
			mLockManagers = new ConcurrentCubeMap();
		}
	}
	
	public boolean initialized()
	{
		// The profile property is set first, and trace and LDAP are initialized before XQE, which
		// reads paths computed by initializeCubicsEnv.
		setProperty("Profile",getCatalogName());
		initTrace();
		if ( ! initializeLDAP() )
		{
			// On failure active is still false, so errExit returns false and the error code (1 for
			// LDAP, 2 for XQE) stays readable through getErrCode.
			return errExit(1);
		}

		initializeCubicsEnv();

		if ( ! initializeXQE() )
		{
			return errExit(2);
		}

		active = true;
		return active;
	}
	
	private boolean initializeXQE()
	{
  		try 
   		{
   			constructXQEConfiguration();

  			if ( ! com.norbevia.xqe.bibushandler.XQEService.isInitialized() )
			{
    			XQEService.initialize();
			}

  		}
  		catch (Throwable e)
  		{
  			common.getLog().logStackTrace(e);
  			return false;
  		}
  		return true;
	}

	private void initializeCubicsEnv()
	{
		common.getServerInfo();
		String csHome = System.getProperty("cubingservices_home");
		
		// The cubingservices_home system property must be set; a null value fails here.
		if ( ! csHome.endsWith(File.separator) )
		{
			csHome += File.separator;
		}

		dataCacheRootDirectory = System.getProperty("DataCacheRootDir");
		if ( dataCacheRootDirectory == null )
		{
			// csHome already ends with a separator, so the default path carries a doubled
			// separator before "cache".
			dataCacheRootDirectory = csHome + File.separator + "cache";
		}
		if ( ! dataCacheRootDirectory.endsWith(File.separator) )
		{
			dataCacheRootDirectory += File.separator;
		}
		
		String tmpPath = csHome;
		// Example: home "/cs/" and server "srv1" give "/cs/srv1/temp/xqe/temp/".
		tmpPath += common.getInstance().getServerName() + File.separator;
		final String tmp = "temp";
		tmpPath += tmp + File.separator + "xqe" + File.separator + tmp + File.separator;
		tempPath = tmpPath;
		
		common.getLog().print(2401, getXQEVersionInformation(), getDataCacheRootDirectory(), getTempPath(), (getCompressXMLAResponses() ? "ON" : "OFF" ));


	}

	private static String getXQEVersionInformation()
	{
		try
		{
			  Class<Provider> clazz = com.norbevia.xqe.runtree.olap.mdx.metadata.Provider.class;
			  String classSimpleName = clazz.getSimpleName();	  
			  final String dotClass = ".class";
			  String classFileName = classSimpleName + dotClass;
			  String classFilePath  = clazz.getResource(classFileName).toString();

			  final String bang = "!";
			  // A class loaded from a jar has a resource URL of the form "jar:file:...!/path"; the
			  // part up to and including "!" names the jar, to which the manifest path is
			  // appended.
			  int bangSeparatorIndex = classFilePath.indexOf(bang);
			  final String manifestRelativePath = "/META-INF/MANIFEST.MF";  
			  // If there is no "!", indexOf gives -1 and the prefix is empty, so building the URL
			  // fails and the fallback version string is used.
			  String manifestFilePath = classFilePath.substring(0,bangSeparatorIndex+1);
	
			  manifestFilePath = manifestFilePath + manifestRelativePath;
				URL manifestFileURL = new URL(manifestFilePath);

			  Manifest xqeManifest = new Manifest(manifestFileURL.openStream());
			  final String mainAttributesPath = "com/norbevia/xqe";
			  Attributes attributes = xqeManifest.getAttributes(mainAttributesPath);

			  String implementationVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);

			  return implementationVersion;
		}
		catch(Exception e)
		{
			// Any failure to read the jar manifest falls back to the compiled-in version parts,
			// e.g. "10.2.1 build: 123".
			return VersionInformation.majorVersion() + "." + VersionInformation.minorVersion() + "." + VersionInformation.revision() + " " + "build: " + VersionInformation.buildId();
		}
	}

	private boolean initializeLDAP()
	{
		JNDIProvider ldap = common.getLDAP();
		if(ldap == null) 
		{
			return false;  
		}
		mAdm = new AdminServices(ldap);
		return true;
	}

	public void constructXQEConfiguration()
	{
		// Configuration is built at most once per provider; a configuration already registered by
		// anyone else is reused rather than replaced.
		if(mXQEConfigInitialized)
		{
			return;
		}

		if(XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE) != null)
		{
			mXQEConfigInitialized = true;
			return;
		}

		XQEConfigurationManager.getInstance().add(ServiceEnumeration.XQE, CommonClassesFactory.createXQEConfiguration(ServiceEnumeration.XQE, createProperties()));

        mXQEConfigInitialized = true;
	}
	
	public boolean getRuntreeInitialized()
	{
		return(mRuntreeIntialized);
	}
	public void setRuntreeInitialized()
	{
		mRuntreeIntialized = true;
	}
	
	private Properties createProperties()
	{
		Properties properties = new Properties();

		String csHome = ServerInfo.getCubeServerHome();

		properties.setProperty( "tempDirectory", tempPath);
		common.getLog().print(CREATE_PROPERTIES_LOG_ID, "tempDirectory", properties.getProperty("tempDirectory"));
		
		properties.setProperty( "dataDirectory", dataCacheRootDirectory);
		common.getLog().print(CREATE_PROPERTIES_LOG_ID, "dataDirectory", properties.getProperty("dataDirectory"));
		
		properties.setProperty( "binDirectory", csHome);
		common.getLog().print(CREATE_PROPERTIES_LOG_ID, "binDirectory", properties.getProperty("binDirectory"));
		
		String logsDirectory = csHome + File.separator;
		logsDirectory += common.getInstance().getServerName() + File.separator;
		logsDirectory += "Logs";
		properties.setProperty( "logsDirectory", logsDirectory );
		common.getLog().print(CREATE_PROPERTIES_LOG_ID, "logsDirectory", properties.getProperty("logsDirectory"));

		URL configDirURL = getClass().getResource("/com/norbevia/xqe/config");
		if ( configDirURL != null )
		{
		    // The config directory on the class path wins; csHome is only used when the resource
		    // is not found.
		    properties.setProperty( "configDirectory", configDirURL.getPath());
		}
		else
		{	// If the config is not on the class path, use csHome
		    properties.setProperty( "configDirectory", csHome);
		}
		common.getLog().print(CREATE_PROPERTIES_LOG_ID, "configDirectory", properties.getProperty("configDirectory"));
		
		return properties;
	}
	
	public static void shutdown()
	{
		// Shutdown only acts after a successful initialized call, so calling it twice logs the
		// stop only once.
		if(active)
  		{
 	    	if ( XQEService.isInitialized() )
 	    	{
 	    		XQEService.terminate();	  
 	    	}
 	    	
  			mAdm            = null;
			active       = false;
			common.getLog().print(2402);
  		}
	}

	public void lockCube(ICube cube)  
	{		
		Session sess = Common.getLocal();
		if ( sess != null )
		{
			sess.setCubeName(cube.getName());
		}
	}
	
	public  void unlockCube() {
	}
	
	
	/**********************************************************************
     * Enter Cube Control Section
     *
     * Without a lock to drop, acquires a read lock (when a cube is given)
     * or a write lock (when only a name is given) for the cube.
     *
     * With a lock to drop, releases it, drops the cached references to
     * the cube and removes its lock manager.
	 ***********************************************************************/
	 public synchronized ICubeLock enterCubeControlSection(String name, Cube cube, ICubeLock drop, ILockManager tmpMgr)
	 {
		 String  cubeName  = null;
		 ICubeLock     lck  = null;
		 boolean readLock = false;
		 // A non-null cube selects a read lock; a null cube with a name selects a write lock.
		 // Callers rely on this to pick the lock mode.
		 if ( cube != null )
		 {
			 cubeName = cube.getName();
			 readLock = true;
		 }
		 else
		 {
			 cubeName = name;
		 }
		 ILockManager  mgr = getLockManager(cubeName);
		 LoaderCommon ldr = common.getLoader();
		 
		 if ( drop == null )
		 {
			 // A lock manager is created on demand, so the map always holds one for a cube that
			 // currently has a control lock.
			 if ( mgr == null )
			 {
				 mgr = createLockManager(cubeName);
			 }
			 
			 if ( readLock )
			 {
				 if ( ldr.traceEnabled() )
				 {
					 ldr.traceReadLockRequest(cubeName, "create_now");
				 }
				 try { lck = mgr.getReadLock(); } 
				 catch (InterruptedException ie) {
					 common.getLog().logStackTrace(ie, "60000");
					 // The exceptions here are created but not thrown, so an interrupted or failed
					 // acquire returns a null lock to the caller.
					 new CubeException.UnexpectedException(ie);
				 }
				 
				 if ( lck != null )
				 {
					 if ( ldr.traceEnabled() )
					 {
						 ldr.traceReadLockAcquired(cubeName, lck, "create_now");
					 }
				 }
				 else 
				 {
					 common.getLog().logStackTrace( "90093" );
					 new CubeException.CubeTryLockFailedEx(cubeName, true );
				 }
			 }
			 else 
			 {
				 if ( ldr.traceEnabled() )
				 {
					 ldr.traceWriteLockRequest(cubeName, "create");
				 }
				 try { lck = mgr.getWriteLock(); } 
				 catch (InterruptedException ie) {
					 common.getLog().logStackTrace(ie, "60000");
					 new CubeException.UnexpectedException(ie);
				 }
				 if ( lck != null )
				 {
					 if ( ldr.traceEnabled() )
					 {
						 ldr.traceWriteLockAcquired(cubeName, lck, "create");
					 }
				 }
				 else 
				 {
					 common.getLog().logStackTrace( "90093" );
					 new CubeException.CubeTryLockFailedEx(cubeName, false );
				 }
			 }
		 }
		 else
		 {
			 // With drop given, the lock is released before the cube is refreshed and its lock
			 // manager removed, so waiters are not held through the refresh.
			 lck = drop;
			 lck.releaseLock();
			 if ( ldr.traceEnabled() ) 
			 {
				 if ( readLock )
				 {
					 ldr.traceWriteLockReleased(cubeName, lck, "stop_now");
				 }
				 else 
				 {
					 ldr.traceWriteLockReleased(cubeName, lck, "stop");
				 }
			 }
			 ILockManager lm = tmpMgr;
			 if ( lm == null )
			 {
				 lm = getLockManager(cubeName);
			 }
			 if ( lm != null )
			 {
				 Cube c = getCube(getCatalogName(), cubeName);
				 if ( c != null )
				 {
					 refreshCube(c);
				 }
			 }
			 // With tmpMgr given, the manager is removed only if it is still the one registered
			 // for the name, so a newer manager installed meanwhile is kept.
			 if ( tmpMgr == null )
			 {
				 removeLockManager(cubeName, null);
			 }
			 else 
			 { 
				 removeLockManager(cubeName, tmpMgr);
			 }
		 }
		 return lck;
	 }
	 
	 
	 public ILockManager getLockManager(String cubeName)
	 {
    	ILockManager manager = (ILockManager)mLockManagers.get(cubeName);
    	return(manager);
	 }
	 
	 public ILockManager createLockManager(String cubeName)
	 {
		 ILockManager mgr = new ConcurrentCubeLockManager(cubeName);
		 mLockManagers.put(cubeName, mgr);
		 return mgr;
	 }
	 
	 public void removeLockManager(String cubeName, ILockManager lckMgr)
	 {
		 // A null lckMgr removes unconditionally; otherwise removal happens only on an identity
		 // match with the current manager.
		 if ( lckMgr == null )
		 {
			 mLockManagers.remove(cubeName);
		 }
		 else 
		 {
			 ILockManager tmpMgr = getLockManager(cubeName);
			 if ( tmpMgr == lckMgr )
			 {
				 mLockManagers.remove(cubeName);
			 }
		 }
	 }
	 
    /*******************************************************************************
    * Set Cube Info Data
    *
    * Does nothing; the info data is kept on the current session.
    *
    * @param   infoData is the query context.
    *******************************************************************************/
    @Override
    public  void        setQueryContext(QueryContext infoData) { 
	}
      
    /*******************************************************************************
    * Get Cube Info Data
    *
    * Returns the info data of the current session, or null if there is no session.
    *******************************************************************************/
    @Override
    public  QueryContext getQueryContext()   { 
    	QueryContext infoData = null;
    	Session sess = Common.getLocal();
    	if ( sess != null ) {
    		infoData = sess.getInfoData();
    	}
    	return infoData;	
    }
       
    
    //==========================================================
    // properties list
    //==========================================================

    @Override
    public synchronized void setProperty(String key, String value)
    {
        super.setProperty(key, value);
    }
  
	/*******************************************************************************
	* Gets the name of this provider.
	*
	* @return java.lang.String
	*******************************************************************************/               
	/**
	 * Enters an execution environment of the query engine on this thread, for the cube server's
	 * work with the engine's objects (a statement and the copy of its result, the seeding query,
	 * an XMLA answer): the engine makes its sets and result sets in one. The caller exits it.
	 */
	public static ExecutionEnvironmentContext enterExecutionEnvironment()
	{
		RequestEnvironment reqEnv = Provider.getOrCreateRequestEnvironment(null);
		QueryEngine.getInstance().configureRequestEnvironment(reqEnv);
		return ExecutionEnvironmentContext.enter(reqEnv.getExecutionEnvironment());
	}

	public static String getName()
	{
		return "com.norbevia.cubics.providers.cubingservices.CSProvider";
	}
	
    /*******************************************************************************
    * Gets the name of the only catalog of this provider.
    *
    * @return java.lang.String
    *******************************************************************************/
	public static String getCatalogName()
	{
		return "Cubing Services";
	}

    /*******************************************************************************
    * Enables the catalog mapping.
    *
    * @exception     ProviderException
    *******************************************************************************/
	public void connect() throws ProviderException 
	{ 
		catalogMapping = true;
	}
	
    /**
     * Returns an array of the available catalogs (aka profiles).
     * Here 'available' means they can be 'selected' by caller.
     * CubingServices only has one catalog, so we check for that.
     * @return String[] containing the catalog of this provider.
     * @throws ProviderException if catalog can't be determined.
     */
    public String[] getCatalogs() throws ProviderException
    {
    	String[] result = new String[1];
    	if ( catalogMapping ) {
    		result[0] = getCatalogName();
    		return result;
    	}
    	
    	/* mapping failed, we need to report the error */
    	CubeException ce = new CubeException.InvalidCatalogName( getCatalogName() );
    	common.getLog().logStackTrace("99005");
    	throw new ProviderException(ce);
    }

	/*******************************************************************************
	* Takes catalog name and returns a String[] containing the list of
	* cubes available through that connection to the repository.
	*
	* @param catalogName The catalog name (from <code>getCatalogs()</code>
	* @return java.lang.String[]
	*******************************************************************************/               
	public String[] getCubeNames(String catalogName) throws ProviderException
	{
		String[] result = new String[0];
		
		// Only an empty name returns no cubes early; a null name is not caught here and fails at
		// equalsIgnoreCase.
		if ( catalogName != null && catalogName.length() == 0)
		{
			if(traceEnabled())
			{
				common.getLog().printASCII(99006);
			}
			return result;
		}
		
		try
		{
			// With catalog mapping on, only the single catalog name (compared without case) yields
			// cubes; other names return an empty array.
			if ( catalogMapping ) {
				if ( catalogName.equalsIgnoreCase(getCatalogName() ))
				{
				    result = internalGetCubeNames();
				}
			}
			else
			{
				result = internalGetCubeNames();
			}			
		}
		catch(NamingException ne)
		{
			throw new ProviderException(ne);
		}
		catch(CubeException.UnexpectedException e) 
		{
			throw new ProviderException(e);
		}
		return result;
	}
                    
	private CSMetaMdSchema getSchemaFromRepos(String cubeName) throws NamingException, CubeException.UnexpectedException, AdminException
	{
		CSMetaMdSchema schema = null;
		String xmlcText = null;

		try 
		{
			xmlcText = (String)execAdminOperation(GET_XMLC_STRING, cubeName);
		}
		catch (CubeException.UnexpectedException e) 
		{
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, cubeName, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			
			throw e;
		}
		
		catch (AdminException e) 
		{
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, cubeName, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		
		// The repository text is stripped of characters invalid in XML before parsing, and the DOM
		// is dropped after capture to free memory.
		if(xmlcText != null)
		{
			SimpleSaxParser saxParser = new SimpleSaxParser();
			xmlcText = CommonFunctions.removeInvalidXMLCharacters(xmlcText);
			saxParser.parseString(xmlcText);
			Element root = saxParser.document.getRootElement();
			CSMetaObject obj = new CSMetaObject();
			obj.initialise(root);
			obj.captureContents();
			obj.clearDOMNode();
			obj = obj.getFirstChildByType(CSMetaMdSchema.class);
			if(obj != null)
			{
				schema = (CSMetaMdSchema) obj;
			}
		}
		
		return schema;
	}
	
	private String[] internalGetCubeNames() throws NamingException, CubeException.UnexpectedException
	{
		String[] result = new String[0];
		String serverName = common.getServerName();
		try 
		{
			Map cubesMap = (Map)execRepositoryOperation(GET_CUBES_FOR_SERVER, serverName);			
			// The array has one slot per key in the server's cube map, filled in the map's
			// iteration order.
			result = new String[cubesMap.size()];
			Iterator iter = cubesMap.entrySet().iterator();
			
			int idx = 0;

			while(iter.hasNext())
			{
				Map.Entry entry = (Map.Entry) iter.next();
				String cubeName = (String) entry.getKey();

				result[idx] = cubeName;
				idx++;
			}
		}
		catch(CubeException.UnexpectedException e) 
		{
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, serverName, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		return result;
	}
	
	private static CSMetaCube internalGetCube(CSMetaMdSchema schema, String cubeName)
	{
		if(schema != null)
		{
			CSMetaCube cube = null;
			CSMetaCube[] cubes = schema.getCubes();
			// Cube names are compared with equals, so the lookup is case-sensitive.
			for(int i=0;i<cubes.length;i++)
			{
				cube = cubes[i];
				if(cube.getName().equals(cubeName))
				{
					return cube;
				}
			}
		}
		return null;
	}
	
	private CSMetaVirtualCube internalGetVirtualCube(CSMetaMdSchema schema, String cubeName)
	{
		if(schema != null)
		{
			CSMetaVirtualCube cube = null;
			CSMetaVirtualCube[] cubes = schema.getVirtualCubes();
			if(cubes != null)
			{
				for(int i=0;i<cubes.length;i++)
				{
					cube = cubes[i];
					if(cube.getName().equals(cubeName))
					{
						return cube;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Builds a base cube from the schema stored in the repository or,
	 * if there is no such base cube, a virtual cube. A naming error
	 * while reading the schema is remembered, and at the end of this
	 * function a ProviderException is thrown if no cube could be built
	 * or a naming error occurred.
	 */
	public Cube retrieveCube(String catalogName, String cubeName) throws ProviderException
	{
		Cube result = null;
		boolean haveSrcDB=false;
		NamingException namingEx = null;
		
		if(traceEnabled()) 
		{
			common.getLog().printASCII(RETRIEVE_CUBE_LOG_ID,cubeName,catalogName);
		}
		if ( catalogMapping ) { 
			if ( catalogName.equalsIgnoreCase(getCatalogName())) {
				CSMetaMdSchema schema = null;
				try 
				{
				    schema = getSchemaFromRepos(cubeName);
				}
				catch(NamingException e) 
				{
					// Only the mapped-catalog path keeps the naming error; it later forces
					// NoCubeInCatalog even if a virtual cube was built.
					namingEx = e;
				}
				catch (CubeException.UnexpectedException e) 
				{
					ProviderException providerEx = new ProviderException(e);
					throw providerEx;
				}
				catch (AdminException e) 
				{
					ProviderException providerEx = new ProviderException(e);
					throw providerEx;
				}
				
				if(schema != null)
				{
					CSMetaCube cube = internalGetCube(schema, cubeName);
					if(cube != null)
					{
						ICubeLock ctrl = null;
						try 
						{
							CSDatasource srcDB=null;	
							srcDB=getDataSource(cubeName);
							//lock starts here
							ctrl = enterCubeControlSection(cubeName, null, null, null);
							
							if ( ctrl == null ) {
								CubeException ce = new CubeException.UnableToStartCubeException(cubeName);
								common.getLog().logStackTrace("1901");
								throw ce;
							}
							
							Map tuningMap = getCubeTuningMap(cubeName);
							
							result = new CSBaseCube(cube, schema, catalogName, srcDB, this, tuningMap);
							
							CSBaseCube csc = (CSBaseCube)result;
							
							// The datasource pool is sized from the cube's tuning, so the cube
							// must be constructed before this call.
							srcDB.setPoolSize(csc.getPoolSize());
							haveSrcDB = true;
							
							if(!csc.getCubeCache().initialized())
							{
								Exception ex = csc.getCubeCache().initializeCache();
								if(ex != null)
								{
									common.getLog().logStackTrace(ex, RETRIEVE_CUBE_MSG_1907);
									common.getLog().print(RETRIEVE_CUBE_MSG_ID, cubeName);
									// A cache that fails to initialize aborts construction, and
									// the failure reaches the caller wrapped in ProviderException.
									throw ex;
								}
							}
						}
						catch(CubeException e)
						{
							throw new ProviderException(e);
						}
						catch(Exception e)
						{
							throw new ProviderException(e);
						}
						finally {
							if ( ctrl != null ) {
								ctrl.releaseLock();
								if ( common.getLoader().traceEnabled() ) {
									common.getLoader().traceWriteLockReleased(cubeName, ctrl, "create");
								}
							}
						}
					}
				}
			}
		} 
		else 
		{
			CSMetaMdSchema schema = null;
			try 
			{
			    schema = getSchemaFromRepos(cubeName);
			}
			catch(NamingException e) 
			{
				//ignore for now
				namingEx = null;
			}
			catch (CubeException.UnexpectedException e) 
			{
				ProviderException providerEx = new ProviderException(e);
				throw providerEx;
			}
			catch (AdminException e) 
			{
				ProviderException providerEx = new ProviderException(e);
				throw providerEx;
			}
			
			if(schema != null)
			{
				CSMetaCube cube = internalGetCube(schema, cubeName);
				if(cube != null)
				{
					ICubeLock ctrl = null;
					try 
					{
						CSDatasource srcDB=null;	
						srcDB=getDataSource(cubeName);
						//lock starts here
						ctrl = enterCubeControlSection(cubeName, null, null, null);
						
						if ( ctrl == null ) {
							CubeException ce = new CubeException.UnableToStartCubeException(cubeName);
							common.getLog().logStackTrace("1901");
							throw ce;
						}
						
						Map tuningMap = getCubeTuningMap(cubeName);
						
						result = new CSBaseCube(cube, schema, catalogName, srcDB, this, tuningMap);
						
						CSBaseCube csc = (CSBaseCube)result;
						
						srcDB.setPoolSize(csc.getPoolSize());
						haveSrcDB = true;
						
						if(!csc.getCubeCache().initialized())
						{
							Exception ex = csc.getCubeCache().initializeCache();
							if(ex != null)
							{
								common.getLog().logStackTrace(ex, RETRIEVE_CUBE_MSG_1907);
								common.getLog().print(RETRIEVE_CUBE_MSG_ID, cubeName);
								throw ex;
							}
						}
					}
					catch(Exception e)
					{
						throw new ProviderException(e);
					}
					finally {
						if ( ctrl != null ) {
							ctrl.releaseLock();
							if ( common.getLoader().traceEnabled() ) {
								common.getLoader().traceWriteLockReleased(cubeName, ctrl, "create");
							}
						}
					}
				}
			}
		}
		if(result != null) 
		{
			try 
			{
				// haveSrcDB is only false here if construction did not reach the pool-size step,
				// so the datasource is attached afterwards.
				if(!haveSrcDB) 
				{
					CSDatasource srcDB= getDataSource(cubeName);
					((CSBaseCube) result).setCSDatasource(srcDB);
					srcDB.setPoolSize(((CSBaseCube) result).getPoolSize());
					haveSrcDB = true;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// With no base cube built, the schema is read again and a virtual cube of that name is
			// tried from its XML element.
			CSMetaMdSchema schema = null;
			try 
			{
			    schema = getSchemaFromRepos(cubeName);
			}
			catch(NamingException e) 
			{
				//ignore for now
				namingEx = null;
			}
			catch (CubeException.UnexpectedException e) 
			{
				ProviderException providerEx = new ProviderException(e);
				throw providerEx;
			}
			catch (AdminException e) 
			{
				ProviderException providerEx = new ProviderException(e);
				throw providerEx;
			}
			
			if(schema != null)
			{
				CSMetaVirtualCube cube = internalGetVirtualCube(schema, cubeName);
				if(cube != null)
				{
					//this create a byte array inputstream
					String xmlElement = cube.getXmlElement().asXML();
					try
					{
						// The virtual cube definition is passed as UTF-8 bytes of the element's
						// XML text.
						ByteArrayInputStream bis = new ByteArrayInputStream(xmlElement.getBytes("UTF-8"));
						
						Map tuningMap = getCubeTuningMap(cubeName);
						result = new CSVirtualCube(cubeName, bis, getCatalogName(), this, tuningMap);
					}
					catch (Exception e)
					{
						common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, cubeName, e.toString());
						common.getLog().logStackTrace(e, LOG_ID_90165);
					}
				}
			}
			
			// Either no virtual cube matched or a naming error was recorded; both are reported as
			// the cube being absent from the catalog.
			if ( result == null || (namingEx != null) )
			{
				CubeException ce = new CubeException.NoCubeInCatalog(cubeName, 	catalogName);
				common.getLog().logStackTrace("99008");
				throw new ProviderException( ce );
			}
		}

		if ( ( result != null ) && ( namingEx == null ) )
		{ 
			if ( ( result instanceof CSBaseCube ) && !haveSrcDB )
			{
				try
				{
					CSDatasource srcDB= getDataSource(cubeName);
					((CSBaseCube) result).setCSDatasource(srcDB);
					srcDB.setPoolSize(((CSBaseCube) result).getPoolSize());
					haveSrcDB = true;
				} catch (Exception e) {
					common.getLog().logStackTrace(e);
				}

			}
			return result;
		}

		CubeException ce = new CubeException.NoCubeInCatalog(cubeName, catalogName);
		common.getLog().logStackTrace("99008");
		throw new ProviderException( ce );
	}
	
	/**
	 * Get the Cube Tuning paramters relevant for a specific cube.
	 * 
	 * @param cubeName
	 * @return tuningMap
	 * @throws Exception
	 */
	protected Map getCubeTuningMap(String cubeName) throws Exception {
		Map tuningMap = null;

		try {
			tuningMap = (Map)execAdminOperation(GET_TUNING_PROPS, cubeName, common.getServerName());
		}
		
		catch (Exception e) 
		{
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, cubeName, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		return tuningMap;
	}




	/**
	 * Run a query, this provides a layer of access into the actual
	 * provider's runQuery methods. Any exception is passed on
	 * to the caller.
	 *
	 * This also constructs the QueryId using combination of
	 * session id and statement id.
	 *
	 * @param query The MDX query to resolve, this is just the basic
	 * MDX string.
	 * @return IStatementResult the subclass of this result, the
	 * result of executing a query.
	 * @throws Exception If we generate an erro.
     * @see Provider
	 */
	public IStatementResult runQuery(
	        MDXParser parser,
		String query,
		com.norbevia.xqe.runtree.olap.mdx.interpreter.Session sess,
		QueryContext infoData ) throws Exception
	{
		final String userId = infoData.getUserName();

		// Cache metric trackers are created on first use and cleared on reuse, so each query's
		// logged counts cover only that query.
		if ( infoData.getMemberCacheStats() == null ) {
			// Create new metricstrackers
			infoData.setMemberCacheStats(new CacheMetricsTracker(true));
			infoData.setDataCacheStats(new CacheMetricsTracker(true));
		} else {
			//          Clear the existing metricstrackers
			infoData.getMemberCacheStats().clear();
			infoData.getDataCacheStats().clear();
		}
		
		IStatementResult  result = null;

		try {
			//check the query cache
			ResultSetCacheUtility resultSetCacheUtil = new ResultSetCacheUtility();
			boolean enableResultSetCache = ResultSetCacheUtility.isResultSetCacheEnabled();
			// SQL time is reset before timing, so the logged non-SQL time is the wall time minus
			// SQL time for this query alone.
			infoData.setSqlDuration(0l);
			long startTime = System.currentTimeMillis();
			Cube cube = null;
			String cubeName = null;
			
			// create a query id for this statement.
			Session session = Common.getLocal();
			// The query id pairs session id and statement id, so entries are unique per statement
			// within a session.
			QueryId queryId = new QueryId(session.getId(), session.getStatmentId() );
			
			if (enableResultSetCache)
			{
				cubeName = resultSetCacheUtil.getCubeName(this, query, infoData); //keys
				if (cubeName != null) {
					cube = getCube(cubeName);
					if (cube != null) {
						CSCube csCube = (CSCube) cube;
						
						//   Initialize the session cube caches.
						initializeSessionForQuery(session, csCube);
						
						result = resultSetCacheUtil.getResultSetFromQueryCache(this, cube, userId, query, queryId);
						infoData.setCubeName(cubeName);
					}
				}
			}
			
			//execute query if it's not in the cache, or the query has cross-block references to the
			//underlying base cubes
			if(result == null || resultSetCacheUtil.hasSessionObjects(sess.getSessionObjects(), cube)) {
				try {
					result = super.runQuery(       //query processing starts here
									  parser,
									  query,
									  sess,
									  infoData );
				}
				finally {
					//clean up pending keys if result set is null - maybe the query run was halted
					if(enableResultSetCache && result == null && cube != null) {
						resultSetCacheUtil.removePendingQueryKey(this, cube, userId, query, queryId);
					}
				}
				
				if(enableResultSetCache && result != null && cube != null) {
					//cache the result set only if there are no cross-block refs to the underlying base cubes
					if(!resultSetCacheUtil.hasSessionObjects(sess.getSessionObjects(), cube))
					{
						resultSetCacheUtil.putResultSetInQueryCache(result, this, cube, userId, query, queryId);
					}
					else {
						resultSetCacheUtil.removePendingQueryKey(this, cube, userId, query, queryId);
					}
				}
			}	
			
			//write query duration to server.log
			long queryTime = System.currentTimeMillis() - startTime;
			
			cubeName = infoData.getCubeName();
			cube = getCube(cubeName);
			// getCube retrieves the cube if it is not cached, so the cube name set during the run
			// must be valid here.
			infoData.setQueryNumber(cube.getNextQueryId());

			common.getLog().print(2400, infoData.getQueryId()+": "+query);

			CacheMetricsTracker dataCacheMetrics = infoData.getDataCacheStats();
			common.getLog().print(3001, infoData.getQueryId(), dataCacheMetrics.getMissData());
			common.getLog().print(3002, infoData.getQueryId(), dataCacheMetrics.getRequests(), dataCacheMetrics.getHits(), dataCacheMetrics.getMisses(), dataCacheMetrics.getMissTime());
			
			CacheMetricsTracker memberCacheMetrics = infoData.getMemberCacheStats();
				common.getLog().print(3003, infoData.getQueryId(), memberCacheMetrics.getRequests(), memberCacheMetrics.getHits(), 0, memberCacheMetrics.getHits(), memberCacheMetrics.getMisses(), memberCacheMetrics.getMissTime());
			
			long elapsedTime = infoData.getEndTime() - infoData.getStartTime();
			// Durations are in milliseconds and logged as seconds, e.g. 2500 ms total with 1000 ms
			// SQL logs 2.5, 1.0 and 1.5.
			common.getLog().print(3012, infoData.getQueryId(), queryTime / 1000.0, infoData.getSqlDuration() / (MILLISECOND_DIVDER * 1.0), (queryTime - infoData.getSqlDuration()) / (MILLISECOND_DIVDER * 1.0));

			// Re-reserve the running cube for this session unless it is the cube being seeded.
				if(result != null && result instanceof ResultSet && infoData.getCSSession() != null)
				{
					// The names are compared with != on references, so only the identical string
					// object counts as the seeding cube.
					if(((Session) infoData.getCSSession()).getSeedingCube()!=infoData.getCubeName())
					{
						verifyCubeLoaded(infoData.getCubeName());
					}
				}
			
			return result;
		} 
		catch (MetadataException e)
		{
			if (infoData.getCubeName() != null) {					
				if(infoData.getCSSession()!=null && ((Session) infoData.getCSSession()).getSeedingCube()!=infoData.getCubeName())
					verifyCubeLoaded(infoData.getCubeName());
			}
			
			throw e;
		}
	}
	
	private void verifyCubeLoaded(String cubeName) throws CubeException
	{
		ICSCube cube=getCSCube(cubeName);
		if(cube!=null)
		{
		Session session= common.getLocal();
		if(!cube.reserveRunningCubeForSession(session))
		{
			// A cube that cannot be reserved for the session is treated as no longer loaded.
			throw new CubeException.CubeIsNotLoadedException(cubeName);
		}
		}
	}

	/**
	* Get the query generation strategy.
	*
	* @return Query strategy
    */
	public QueryStrategy getQueryStrategy()
	{
		return new CSQueryStrategyDelegator();
	}
	
	public static CSDatasource getDataSource(String cubeName) throws Exception
	{
		Map cubeIdMap = null;
		String dbSource = null;
		Map relmap = null;
		
		try 
		{
			cubeIdMap = (Map)execAdminOperation(GET_CUBEID_MAP, cubeName);
			// The cube id map must hold the MDSchemaName and CubeModelName keys; together they
			// locate the database resource.
			String mdSchemaId = (String)cubeIdMap.get("MDSchemaName");
			String cubeModelId = (String)cubeIdMap.get("CubeModelName");
			dbSource = (String)execAdminOperation(GET_DBRESOURCE_ID, mdSchemaId, cubeModelId);
		}
		catch (NamingException ne){
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, cubeName, ne.toString());
			common.getLog().logStackTrace(ne, LOG_ID_90165);
			throw ne;
		}
		catch (CubeException.UnexpectedException e){
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, cubeName, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		catch (AdminException e){
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, cubeName, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		
		try 
		{
			relmap = (Map)execAdminOperation(GET_DBCONNECTION_MAP, dbSource);
		}
		catch (CubeException.UnexpectedException e){
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, dbSource, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		catch (AdminException e){
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, dbSource, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		catch (NamingException e){
			common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, dbSource, e.toString());
			common.getLog().logStackTrace(e, LOG_ID_90165);
			throw e;
		}
		
		RelationalDataSource relsource = new RelationalDataSource(relmap);
		// The datasource always uses the DB2 JDBC driver class, with URL and credentials from the
		// repository connection map.
		CSDatasource ds = new CSDatasource("com.ibm.db2.jcc.DB2Driver",
				relsource.getJDBCUrl(), relsource.getUsername(), relsource.getPassword());
		return ds;
	}
	
	public void getEnabledCubes(ArrayList<ICSCube> nonVirtualCubes, ArrayList<ICSCube> virtualCubes)
	{
		// collect the enabled deployed cubes, split into base cubes and virtual cubes
		String[] deployedCubes = null;
		try {
			deployedCubes = getDeployedCubeNames();
			// Ordering is applied before the enabled check so base cubes reach the lists ahead of
			// the virtual cubes that depend on them.
			deployedCubes = getOrderedCubeListForStart(deployedCubes);
		}
		catch (Exception e)
		{
			common.getLog().print(90028);
			common.getLog().logStackTrace(e, "90028");
			return;
		}
		if(deployedCubes.length == 0)
		{
			common.getLog().print(90029);
			return;
		}
		for(int i=0; i<deployedCubes.length; i++)
		{
			String cubeEnabled = Boolean.FALSE.toString();
			try {
				cubeEnabled = (String)execAdminOperation(GET_TUNING_PARAM, deployedCubes[i], common.getServerName(), "CubeEnabled");
			}
			catch (Exception e) 
			{
				common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, deployedCubes[i], e.toString());
				common.getLog().logStackTrace(e, LOG_ID_90165);
				// A repository failure for any one cube aborts the whole collection; cubes already
				// added stay in the caller's lists.
				throw new ProviderException(e);
			}
			
			if(Boolean.TRUE.toString().equalsIgnoreCase(cubeEnabled))
			{
				//get cube and put in buffer
				ICSCube cube = getCSCube(deployedCubes[i]);
				
				// Each list receives a cube at most once, even if the method is called again with
				// the same lists.
				if(cube.isVirtual())
				{
					if(!virtualCubes.contains(cube))
					{
						virtualCubes.add(cube);
					}
				}
				else
				{
					if(!nonVirtualCubes.contains(cube))
					{
						nonVirtualCubes.add(cube);
					}
				}
			}
		}
	}
	
	public static String[] getDeployedCubeNames() throws Exception
	{
		String[] deployedCubes;
		Map cubeMap = null;
		String serverName = common.getServerName();
		
		// a naming failure or a missing map is logged and rethrown
		Exception exceptWith = null;
		try
		{
			cubeMap = (Map)execRepositoryOperation(GET_CUBES_FOR_SERVER, serverName);
		}
		catch (NamingException ne)
		{
			exceptWith = ne;
		}
		if (cubeMap == null) {
			if ( exceptWith == null) { 
				exceptWith = new CubeException.UnexpectedException("cubeMap == null");
			}
			// The helper logs and rethrows, so execution never continues with a null map.
			unexpectedNameServiceError(exceptWith, serverName);;
		}		
		deployedCubes = new String[cubeMap.size()];
		
		int idx = 0;
		int idx2 = 0;
		Iterator iter = cubeMap.entrySet().iterator();
		while(iter.hasNext())
		{
			Map.Entry entry = (Map.Entry) iter.next();
			String cubeName = (String) entry.getKey();
			
			//be sure enabled is true
			String cubeEnabled = (String) entry.getValue();
			// The map value is the enabled flag as a string; only "true", in any case, counts as
			// deployed.
			if(cubeEnabled.equalsIgnoreCase("true"))
			{
				deployedCubes[idx++] = cubeName;
			}
		}
		
		// The array is trimmed to the enabled count, e.g. 5 cubes with 3 enabled gives length 3.
		return Arrays.copyOf(deployedCubes, idx);
	}

	/**
	 * getOrderedCubeListForStart returns an array where base cubes are ordered in front of any dependent virtual cubes.
	 * A virtual cube is placed only after all virtual cubes it is built on.
	 */
	public static String[] getOrderedCubeListForStart(String[] deployedCubeNames) throws Exception {
		// Null, empty and single-cube lists are returned as given, with no repository lookups.
		if (deployedCubeNames == null || deployedCubeNames.length <=1) {
			return deployedCubeNames;
		}

		ArrayList<String> cubeStartOrder= new ArrayList<String>();
		ArrayList<String> virtualCubes= new ArrayList<String>();
		ArrayList<String> virtualCubeStartOrder= new ArrayList<String>(); //do a second pass for virtual cubes, to strip out all VCs that still have unresolved base cubes
		
		ArrayList<String> deployedCubesList = new ArrayList<String>(Arrays.asList(deployedCubeNames));
		
		//add non-virtual cubes, store dependent virtual cube names in virtualCubes
		for(String deployedCubeName : deployedCubeNames)
		{
			// A cube with VirtualCubeProperties in its id map is virtual; all others go first in
			// input order.
			if(doesCubeHaveBaseCubes(deployedCubeName))
			{
				virtualCubes.add(deployedCubeName);
			}
			else
			{
				cubeStartOrder.add(deployedCubeName);
			}
		}
		
		//add virtual cubes if all their base cubes are already in the "start" list
		boolean cubesAreBeingAdded= true;
		while(cubesAreBeingAdded)
		{
			cubesAreBeingAdded= false; //start loop assuming there's nothing to be added
			for (String virtualCubeName : virtualCubes) {
				boolean baseCubesForThisVCAreInStartOrder= baseCubesAreInStartOrder(virtualCubeStartOrder, virtualCubeName, deployedCubesList);
				//all base cubes are in the list -> this VC can be appended, start the next (outer) loop iteration to find more cubes
				if(baseCubesForThisVCAreInStartOrder)
				{ 
					virtualCubeStartOrder.add(virtualCubeName);
					// The list is changed inside the for-each, so the loop must break at once to
					// avoid a concurrent modification error; the outer loop then rescans.
					virtualCubes.remove(virtualCubeName);
					cubesAreBeingAdded= true;
					break;
				}
			}
		}
		
		cubeStartOrder.addAll(virtualCubeStartOrder);
		
		// Cubes that never became ready form a cycle, or depend on each other, and the start is
		// failed with their names.
		if(cubeStartOrder.size() != deployedCubeNames.length)
		{
			Exception exceptWith = new CubeException.UnexpectedException("Cyclic virtual cube dependency");
			unexpectedNameServiceError(exceptWith, virtualCubes.toString());
		}
		
		return cubeStartOrder.toArray(new String[0]);
	}
	
	private static boolean baseCubesAreInStartOrder(ArrayList<String> virtualCubeStartOrder, String virtualCubeName, ArrayList<String> deployedCubeNames) throws Exception {
		String baseCubeString = (String)getCubeMap(virtualCubeName).get("VirtualCubeProperties");
		// VirtualCubeProperties lists the base cube names separated by "/", e.g. "Sales/Costs".
		String[] baseCubeNames= baseCubeString.split("/");
		
		boolean baseCubesForThisVCAreInStartOrder= true; 
		for (String baseCubeName : baseCubeNames) {
			if (doesCubeHaveBaseCubes(baseCubeName)) {
				if(!virtualCubeStartOrder.contains(baseCubeName)) {
					// A virtual base cube that is not deployed does not block the start; only a
					// deployed one not yet ordered does.
					if(deployedCubeNames.contains(baseCubeName)) {
						baseCubesForThisVCAreInStartOrder= false;
						break;					
					}
				}
				
			}
		}
		return baseCubesForThisVCAreInStartOrder;
	}

	protected static boolean doesCubeHaveBaseCubes(String cubeName) throws Exception {
		Map cubeMap = getCubeMap(cubeName);
		String baseCubes = (String)cubeMap.get("VirtualCubeProperties");
		return baseCubes != null;
	}

	protected static Map getCubeMap(String cubeName) throws Exception {
		Exception exceptWith = null;
		Map cubeMap = null;
		
		try
		{
			cubeMap = (Map)execRepositoryOperation(GET_CUBEID_MAP, cubeName);
		}
		catch (NamingException ne)
		{
			exceptWith = ne;
		}
		if (cubeMap == null) {
			if ( exceptWith == null) { 
				exceptWith = new CubeException.UnexpectedException("cubeMap == null");
			}
			unexpectedNameServiceError(exceptWith, cubeName);;
		}
		return cubeMap;
	}
	
	private static Exception isNameServiceOK()
	{
		Exception exceptWith = null;
		try
		{
			common.getLDAP().checkServiceProviderState();
		}
		catch (Exception unexpected)
		{
			common.getLog().print(90164);
			common.getLog().logStackTrace(unexpected, "90164");
			exceptWith = unexpected;
		}
		return exceptWith;
	}

	private static void unexpectedNameServiceError(Exception t, Object n) throws Exception
	{
		common.getLog().print(GET_SCHEMA_FROM_REPOS_LOG_ID, n.toString(), t.toString());
		common.getLog().logStackTrace(t, LOG_ID_90165);
		throw t;
	}
	
	protected static Object execRepositoryOperation(int op, Object arg1) throws NamingException, CubeException.UnexpectedException
	{
		Object object = null;
		
		try
		{
			// The operation is tried once; on any failure the name service is checked and one
			// retry is made, whose failure goes to the caller.
			object = execSingleRepositoryAPI(op, arg1);
		}
		catch(Exception e)
		{
			try
			{
				// check the name service before retrying
				common.getLDAP().checkServiceProviderState();
			}
			catch(Exception unexpected)
			{
				throw new CubeException.UnexpectedException(unexpected);
			}
			
			//succeeded... issue fresh request
			object = execSingleRepositoryAPI(op, arg1);
		}
		return object;
	}
	
	private static Object execSingleRepositoryAPI(int op, Object arg1) throws NamingException
	{
		Object retObj = null;
		
		// Only the two repository operations are handled; any other code returns null, with the
		// assert active only when assertions are enabled.
		assert(arg1 != null);
		
		switch(op)
		{
		case GET_CUBES_FOR_SERVER:
		{
			retObj = common.getLDAP().getCubesForServer((String) arg1);
		}
		break;
		case GET_CUBEID_MAP: 
		{
			retObj = common.getLDAP().getCubeIdMap((String) arg1); 
		}
		break;
		default:
		{
			assert(false);
		}
		break;
		}
		
		return retObj;
	}
	
	/**
	 * this dispatcher for  admin operation retries the operation once
	 * after checking the name service. The object returned can be any
	 * desired type for a specific operation.
	 * 
	 * @param op
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 * @throws AdminException 
	 * @throws NamingException 
	 * @throws CubeException.UnexpectedException 
	 */
	protected static Object execAdminOperation(int op, Object arg1, Object arg2, Object arg3) throws AdminException, NamingException, CubeException.UnexpectedException
	{
		Object object = null;
		
		try
		{
			object = execSingleAdminAPI(op, arg1, arg2, arg3);
		}
		catch(Exception e)
		{
			
			try
			{
				// check the name service before retrying
				common.getLDAP().checkServiceProviderState();
			}
			catch(Exception unexpected)
			{
				throw new CubeException.UnexpectedException(unexpected);
			}
			
			//succeeded .. re-request operation
			object = execSingleAdminAPI(op, arg1, arg2, arg3);
		}
		return object;
	}
	
	protected static Object execAdminOperation(int op, Object arg1, Object arg2) throws AdminException, NamingException, CubeException.UnexpectedException
	{
		return execAdminOperation(op, arg1, arg2, null);
	}
	
	protected static Object execAdminOperation(int op, Object arg1) throws AdminException, NamingException, CubeException.UnexpectedException
	{
		return execAdminOperation(op, arg1, null, null);
	}

	
	private static Object execSingleAdminAPI(int op, Object arg1, Object arg2, Object arg3) throws AdminException, NamingException
	{
		Object retObj = null;
		switch(op)
		{
		case GET_CUBEID_MAP: 
			retObj = mAdm.getCubeIdMap((String)arg1); 
		break;
		case GET_DBRESOURCE_ID: 
			retObj = mAdm.getDatabaseResourceID((String) arg1, (String) arg2); 
		break;
		case GET_TUNING_PARAM://get single tuning parameter for a server
			retObj = mAdm.getCubeTuningParamForServer((String)arg1, (String)arg2, (String)arg3); 
		break;
		case GET_TUNING_PROPS: 
			retObj = mAdm.getAllCubeTuningParamsForServer((String)arg1, (String)arg2);
		break;
		case GET_DBCONNECTION_MAP:
			 retObj = mAdm.getDatabaseConnectionMap((String) arg1); 
		break;
		case GET_XMLC_STRING:
			retObj = mAdm.getXmlcString((String) arg1); 
		break;
		default:
			assert(false);
		break;
		}
		
		return retObj;
	}

	public void decrCubesStarted()
	{
		common.getLoader().decrementNumStartedCubes(1);
	}

	public boolean canLoadMoreCubes()
	{
		return common.getLoader().canStartCubes( 1 );
	}

	public int getMaxCubes() {
		return common.getLoader().getMaxCubes();
	}

	public int getNumActiveCubes()
	{
		int numActive = common.getLoader().getNumStartedCubes();
		return numActive;
	}

	public Cube getCubeByName( String cubeName ) {
		Cube retCube = null;
	
		Cube c = getCube(cubeName);
		retCube = c;

		// A stopped cube is replaced by a fresh instance; otherwise the cached instance is
		// returned as is.
		if ( ((ICSCube)c).isStopped() ) 
		{
			retCube = createCubeInstance((CSCube)c);
		}
		return retCube;
	}
	
	private synchronized CSCube createCubeInstance(CSCube cubeInstance)
	{
		// check for stopped status again inside the synchronized block in case some other client got in here already
		if(cubeInstance.isStopped())
		{
			QueryCommon queryCommon = common.getQuery();
	        // An instance still used by a query is kept, and the stopped instance is returned.
	        if ( !queryCommon.isCubeInstanceInUse(cubeInstance) )
			{
				String cubeName = cubeInstance.getName();
				ILockManager lckMgr = getLockManager(cubeName);
				boolean tmpMgr=false;
				if ( lckMgr == null )
				{
					lckMgr = createLockManager(cubeName);
					// A manager created only for the refresh is removed unconditionally; an
					// existing one is removed only if it is unchanged.
					tmpMgr = true;
				}
				refreshCube(cubeInstance);
				if ( tmpMgr )
				{
					removeLockManager(cubeName, null);
				}
				else 
				{
					removeLockManager(cubeName, lckMgr);
				}
				// previous point to a no-longer valid CSCube (stopped one), set it to the newly (if ever needed) one
				cubeInstance = (CSCube)getCube(cubeName);
			}
		}

		return cubeInstance;
	}
	
	/*
	 *  Synchronize replacement for invalid cubes
	 */
	public synchronized CSCube getAndSetCubeInstance(String cubeName, Session session)
	{
		CSCube cube = (CSCube) getCSCube(cubeName);
		if(session != null) {
			//put this in the session
			session.setCubeInstance(cube);
		}
		return cube;
	}

	public Cube getCube(String cubeName) {
		Cube c = null;
		try {
			// Any lookup failure is ignored so the cube is fetched from the repository instead.
			c = getCube( getCatalogName(), cubeName );
		}
		catch (Exception e) {
		}		
		if ( c == null ) {
			c = retrieveCube(getCatalogName(), cubeName);
		}
		return c;
	} 

	public ICSCube getCSCube(String cubeName) {
		return (ICSCube)getCube(cubeName);
	}
	
	public synchronized void refreshCube(Cube c) {
		String catalogName = c.getCatalogName();
		String cubeName = c.getName();
		OrderedMap cubes = (OrderedMap) profileToNonRunningCubes.get( catalogName );
		Cube cube = null;
		if ( cubes != null ) {  // remove non-running cube from original location
			cube = (Cube)cubes.get( cubeName);
			if ( cube != null ) {
				// The maps are keyed by name, so remove is passed the cube name.
				cubes.remove(cubeName);
			}
		}
		cubes = (OrderedMap) profileToRunningCubes.get( catalogName );
		if ( cubes != null ) {  // remove running cube from original location
			cube = (Cube)cubes.get( cubeName);
			if ( cube != null ) {
				cubes.remove(cubeName);
			}
		}
	}
	
	public synchronized Cube getCube(String catalogName, String cubeName) throws ProviderException {
		// Running cubes are searched before non-running ones; a cube found in neither is retrieved
		// and stored as non-running.
		OrderedMap cubes = (OrderedMap) profileToRunningCubes.get( catalogName );
		Cube c = null;
		if ( cubes == null )
		{
			cubes = new OrderedMap();
			profileToRunningCubes.put(catalogName, cubes);
		}
		else 
		{
			c = (Cube)cubes.get( cubeName );
			if ( c != null ) 
			{
				return c;
			}
		}

		cubes = (OrderedMap) profileToNonRunningCubes.get( catalogName );
		if ( cubes == null )
		{
			cubes = new OrderedMap();
			profileToNonRunningCubes.put(catalogName, cubes);
		}
		else 
		{
			c = (Cube)cubes.get( cubeName );
		}

		if ( c == null )
		{
			c = retrieveCube(catalogName, cubeName);
			cubes.put(cubeName,c);
		}
		return c;
	}
  
	public void resetCubeReferences()
	{
		/* Just get rid of our internal data for references */
	
		profileToNonRunningCubes = new OrderedMap();
		profileToRunningCubes = new OrderedMap();
	}
	
	// puts the cube into the running cube map and takes it out of the non-running cube map
	public synchronized void addRunningCube(Cube c) {
		String catalogName = c.getCatalogName();
		String cubeName = c.getName();
		OrderedMap cubes = (OrderedMap) profileToRunningCubes.get( catalogName );
		if ( cubes == null )
		{
			cubes = new OrderedMap();
			profileToRunningCubes.put(catalogName, cubes);
		}
		cubes.put(cubeName,c);
		cubes = (OrderedMap) profileToNonRunningCubes.get( catalogName );
		if ( cubes != null ) 
		{
			Cube cube = null;
			cube = (Cube)cubes.get( cubeName);
			if ( cube != null )
			{
				cubes.remove(c);
			}
		}
	}

	public boolean setAndLockVirtualCube(CSVirtualCube virtualCube, Session session, String ctx) throws InterruptedException
	{
		boolean success=true;
		LoaderCommon ldr=common.getLoader();
		String cubeName = virtualCube.getName();
		
		if ( ldr.traceEnabled() ) {
			ldr.traceReadLockRequest(cubeName, ctx);
		}
		ICubeLock lock=null;
		ILockManager lm = getLockManager(cubeName );
		if (lm == null) {
			lm = createLockManager(cubeName);
		}
		try {
			if(!ldr.isSharedLockWait()){  
				lock = ldr.getTryLock(lm);
				if(!ldr.isShareLocked(lock))
				{
					common.getLog().print(90092, cubeName);
					success=false;
				}
			}
			else {
				lock =lm.getReadLock();
			}
		}
		catch ( InterruptedException ex ) {
			common.getLocal().setExcepted( ex );
			success=false;
		}
		if(success && lock != null) {
			session.setCacheContext(cubeName, lock, ctx);	
			initializeSessionForQuery(session, virtualCube);	
		}
		if ( ldr.traceEnabled() ) {
			ldr.traceReadLockAcquired(cubeName, lock, ctx);
		}
		return success;
	}
	
	/*
	 * Lock the cube for read and set the session caches.
	 */
	public boolean setAndLockCube(CSBaseCube csc, Session s, String ctx) throws InterruptedException
	{
		boolean success=true;
		// A session that already holds a cube lock keeps it and reports success without locking
		// again.
		if ( s.getCubeLock() != null ) {
			return success;
		}
		ILockManager lm = csc.getLockManager();
		ICubeLock lck = null;
		LoaderCommon ldr=common.getLoader();
		if ( ldr.traceEnabled() ) {
			ldr.traceReadLockRequest(csc.getName(), ctx);
		}
		// Without shared-lock waiting, a try-lock is used and a lock not held in shared mode fails
		// fast.
		if(!ldr.isSharedLockWait())  {
			lck=ldr.getTryLock(lm);
				if(!ldr.isShareLocked(lck))
				{
					common.getLog().print(90092, csc.getName());
					success=false;
				}
		}
		else {
			lck=lm.getReadLock();
		}
		if ( ldr.traceEnabled() && success) {
			ldr.traceReadLockAcquired(csc.getName(), lck, ctx);
		}

		if (success) {		
				initializeSessionForQuery(s, csc);
			
			s.setCacheContext(s.getCache(csc), lck, ctx);
		}

		return success;
	}

	public Connection getConnectionFromCatalog(String cubeName) throws CubeException
	{
		CSDatasource datasource = getDatasourceForCubeReference(cubeName);
		
		Connection cxn = null;
		try {
			cxn = DriverManager.getConnection(datasource.getJDBCUrl(), datasource.getUsername(), datasource.getPassword());
		}
		catch(SQLException e)
		{
			throw new CubeException.SQLException(e);
		}
		return cxn;
	}
	
	public void addDatasourceToCubeReference(CSDatasource datasource, String cubeName)
	{
		synchronized(datasourcesToCubes) {
			Iterator<DatasourceToCubesInfo> itr = datasourcesToCubes.iterator();
			
			boolean bDone = false;
			while(itr.hasNext() && !bDone)
			{
				DatasourceToCubesInfo info = itr.next();
				// Datasources match by URL and user; the new one's connections are released and
				// the existing one is shared, taking the newer password.
				if(info.isEquivDatasource(datasource.getJDBCUrl(), datasource.getUsername()))
				{
					info.addCube(cubeName);
					if(!info.isSamePassword(datasource.getPassword()))
					{
						info.updatePassword(datasource.getPassword());
					}
					//close the datasource as we don't need to it
					datasource.releaseConnections();
					bDone = true;
				}
			}
			
			if(!bDone)
			{
				datasourcesToCubes.add( new DatasourceToCubesInfo(datasource, cubeName) );
			}
		}
	}
	
	public void removeDatasourceToCubeReference(String cubeName)
	{
		synchronized(datasourcesToCubes)
		{
			Iterator<DatasourceToCubesInfo> itr = datasourcesToCubes.iterator();
			
			boolean bDone = false;
			while(itr.hasNext() && !bDone)
			{
				DatasourceToCubesInfo info = itr.next();
				if(info.getDataSourceByCubeName(cubeName) != null)
				{
					info.removeCube(cubeName);
					bDone = true;
					// The last cube to leave a shared datasource closes its connections and
					// removes the entry.
					if(info.getNumberOfCubes() == 0)
					{
						//close it
						info.close();
						itr.remove();
					}
				}
			}
		}
		
		System.gc();
	}
	
	public CSDatasource getDatasourceForCubeReference(String cubeName) throws CubeException.UnexpectedException
	{
		synchronized(datasourcesToCubes)
		{
			Iterator<DatasourceToCubesInfo> itr = datasourcesToCubes.iterator();
			
			// Datasources not shared by a registered cube are built fresh from the repository on
			// each call.
			while(itr.hasNext())
			{
				DatasourceToCubesInfo info = itr.next();
				CSDatasource datasource = info.getDataSourceByCubeName(cubeName);
				if(datasource != null)
				{
					return datasource;
				}
			}
		}
		
		CSDatasource ds = null;
		
		//not in map, query Admin API
		try {
			ds = getDataSource(cubeName);
		} catch (Exception e) {
			throw new CubeException.UnexpectedException(e);
		}
		
		return ds;
	}

	class DatasourceToCubesInfo
	{
		private CSDatasource datasource = null;
		private HashSet<String> cubeNames = null;
		
		public DatasourceToCubesInfo(CSDatasource datasource, String cubeName)
		{
			this.datasource = datasource;
			
			cubeNames = new HashSet<String>();
			addCube(cubeName);
		}
		
		public boolean isEquivDatasource(String url, String userid)
		{
			return (datasource.getJDBCUrl().compareTo(url) == 0) && (datasource.getUsername().compareTo(userid) == 0); 
		}
		
		public boolean isSamePassword(String password)
		{
			return datasource.getPassword().compareTo(password) == 0; 
		}
		
		public void updatePassword(String password)
		{
			datasource.setPassword(password);
		}
		
		public CSDatasource getDataSourceByCubeName(String cubeName)
		{
			if(cubeNames.contains(cubeName))
			{
				return datasource;
			}
			return null;
		}
		
		public boolean addCube(String cubeName)
		{
			return cubeNames.add(cubeName);
		}
		
		public boolean removeCube(String cubeName)
		{
			return cubeNames.remove(cubeName);
		}
		
		public int getNumberOfCubes()
		{
			return cubeNames.size();
		}
		
		public void close()
		{
			if(datasource != null)
			{
				datasource.releaseConnections();
			}
			
			if(cubeNames != null)
			{
				cubeNames.clear();
			}
		}
		
		@Override
		public void finalize() throws Throwable
		{
			close();
			datasource = null;
			cubeNames = null;
			super.finalize();
		}
	}

	
	public void clearMemberCache(ArrayList<String> virtualCubes) throws Exception
	{
		//get virtual cube
		int size = virtualCubes.size();
		
		//go backwards
		for(int i=size-1; i>=0; i--)
		{
			String name = virtualCubes.get(i);
			CSVirtualCube cube = (CSVirtualCube)getCube(name);
			
			//this clears the cached elements, not the internal cache
			cube.clearCachedElements();
		}
	}
	
	public void clearDataCache(ArrayList<String> virtualCubes)
	{
		//get virtual cube
		for(String name : virtualCubes) {
	        Cube virtualCube = getCube(name);
	        
	        // The current time stamps the flush, so tuples stored before it are dropped.
	        ((CSCube) virtualCube).flushTupleStorage(System.currentTimeMillis());
	        if (virtualCube instanceof CSCube) {
	        	((CSCube)virtualCube).clearResultSetCache();
	        }
	        
	        common.getLog().print(1949, name);
		}
	}

	
	/**
	 * This method releases write locks based on the arrays passed in.  The arrays
	 * are iterated through in reverse order, as they are assumed to be sorted from
	 * greatest child (bottom) to lowest parent (top).  The write locks are being
	 * release from bottom up.
	 * 
	 * @param locks
	 * @param cubeNames
	 */
	public void releaseWriteLocks(ArrayList<ICubeLock> locks, ArrayList<String> cubeNames)
	{
		//loop backwards
		for(int i=locks.size()-1; i>= 0; i--)
		{
			locks.get(i).releaseLock();
			if ( common.getLoader().traceEnabled() ) {
					common.getLoader().traceWriteLockReleased(cubeNames.get(i), locks.get(i), "releaseExclusiveLocks");
			}
		}
	}
	
	
	/**
	 * This method releases read locks based on the arrays passed in.  The arrays
	 * are iterated through in reverse order, as they are assumed to be sorted from
	 * greatest child (bottom) to lowest parent (top).  The read locks are being
	 * release from bottom up.
	 * 
	 * @param locks
	 * @param cubeNames
	 */
	public void releaseReadLocks(ArrayList<ICubeLock> locks, ArrayList<String> cubeNames)
	{
		//loop backwards
		for(int i=locks.size()-1; i>= 0; i--)
		{
			locks.get(i).releaseLock();
			if ( common.getLoader().traceEnabled() ) {
					common.getLoader().traceReadLockReleased(cubeNames.get(i), locks.get(i), "releaseNonExclusiveLocks");
			}
		}
	}
	
	/**
	 * This method will try to get a lock for write all of the cubes listed.  It will continue
	 * to call getWriteLock until successful (after lock wait timeout expires, if enabled for
	 * the server).  If the thread is interrupted, the process of locking cubes is stopped.
	 * 
	 * @param cubeNames
	 * @return ArrayList of ICubeLock objects
	 */
	public ArrayList<ICubeLock> lockCubesForWrite(ArrayList<String> cubeNames)
	{
		ArrayList<ICubeLock> writeLocks = new ArrayList<ICubeLock>();
		for(String name : cubeNames) {
			if ( common.getLoader().traceEnabled() ) {
				common.getLoader().traceWriteLockRequest(name, "lockCubesForWrite");
			}
			
			ICubeLock lock = null;
			
			try {
				if(getLockManager(name) == null) {
					// A missing lock manager is created so the lock is still taken; with the write
					// lock held, the cube cannot be read during the caller's change.
					lock = createLockManager(name).getWriteLock();
				}
				else {
					lock = getLockManager(name).getWriteLock();
				}
			} catch (InterruptedException ex) {
				common.getLocal().setExcepted( ex );
				// the locks acquired so far are returned
				return writeLocks;
			}
			writeLocks.add(lock);
			
	        if ( common.getLoader().traceEnabled() ) {
				common.getLoader().traceWriteLockAcquired(name, lock, "lockCubesForWrite");
			}
		}
		
		return writeLocks;
	}
	
	/**
	 * This method will try to get a lock for read all of the cubes listed.  It will continue
	 * to call getReadLock until successful (after lock wait timeout expires, if enabled for
	 * the server).  If the thread is interrupted, the process of locking cubes is stopped.
	 * 
	 * @param cubeNames
	 * @return ArrayList of ICubeLock objects
	 */
	public ArrayList<ICubeLock> lockCubesForRead(ArrayList<String> cubeNames)
	{
		ArrayList<ICubeLock> locks = new ArrayList<ICubeLock>();
		for(String cubeName : cubeNames) {
			if ( common.getLoader().traceEnabled() ) {
				common.getLoader().traceReadLockRequest(cubeName, "lockCubesForRead");
			}
			try
			{	
				ILockManager lockManager = getLockManager(cubeName);
				if (lockManager == null) {
					lockManager = createLockManager(cubeName);
				}
				ICubeLock lock = lockManager.getReadLock();
				locks.add(lock);
				
				if ( common.getLoader().traceEnabled() ) {
					common.getLoader().traceReadLockAcquired(cubeName, lock, "lockCubesForRead");
				}
			} catch (InterruptedException ex) {
				common.getLocal().setExcepted( ex );
				
				// the locks acquired so far are returned
				break;
			}
		}
		
		return locks;
	}	

	/**
	 * This method will try to get a lock for read on the base cubes of the listed virtual cubes
	 * that are neither listed themselves nor the original base cube.  It will continue
	 * to call getReadLock until successful (after lock wait timeout expires, if enabled for
	 * the server).  If the thread is interrupted, locking the base cubes of that virtual cube is stopped.
	 * 
	 * @param originalBaseCube
	 * @param cubeNames
	 * @param readLockedSiblingCubes is updated with the cube name for each sibling cube for which a read lock is acquired.
	 * @return ArrayList of ICubeLock objects
	 * @throws CubeException 
	 */
	public ArrayList<ICubeLock> lockCubesForRead(String originalBaseCube, ArrayList<String> cubeNames, ArrayList<String> readLockedSiblingCubes) throws CubeException
	{
		ArrayList<ICubeLock> readLocks = new ArrayList<ICubeLock>();
		for(String name : cubeNames) {
			CSVirtualCube virtualCube = (CSVirtualCube) getCube(name); //in cubeNames ==> running

			Cube[] baseCubes = virtualCube.getBaseCubes();

			for (Cube cube : baseCubes)
			{
				String baseCubeName = cube.getName();
				// Base cubes already listed, and the original base cube, are skipped so no cube is
				// locked twice by the caller.
				if (!cubeNames.contains(baseCubeName))
				{
					if (originalBaseCube.equals(cube.getName()))
					{
						continue;
					}
					if ( common.getLoader().traceEnabled() ) {
						common.getLoader().traceReadLockRequest(baseCubeName, "lockCubesForRead");
					}
					ICubeLock lock= null;
					try {
						if (getLockManager(baseCubeName)==null) {
							lock = createLockManager(baseCubeName).getReadLock();
						}
						else {
							lock = getLockManager(baseCubeName).getReadLock();
						}
					}
					catch (InterruptedException ex) {
						common.getLocal().setExcepted( ex );

						// stop locking the base cubes of this virtual cube
						break;
					}
					readLocks.add(lock);
					if ( common.getLoader().traceEnabled() ) {
						common.getLoader().traceReadLockAcquired(baseCubeName, lock, "lockCubesForRead");
					}
					readLockedSiblingCubes.add(baseCubeName);

				} // cube is not in virtual cube's base cubes
			} // for each base cube of parent cube

		}
		return readLocks;
	}
	
    /********************************************************************
     * delete the contents of the cache directory
     ********************************************************************/

	public static void cleanCacheDirectory(String dir)
	{
		File fdir = new File(dir);
		if(!fdir.exists()) {
			return;
		}
		if(!fdir.canWrite()) {
			return;
		}
		
		File[] files = fdir.listFiles();
		// listFiles returns null if the directory cannot be read; subdirectories are emptied
		// before being deleted.
		for (File tempFile : files) {
			if (tempFile.isDirectory()) {
				cleanCacheDirectory (tempFile.getPath());
				tempFile.delete();
			}
			else {
				tempFile.delete();
			}
		}
	}

	public static void setupCalcMemberRunTree(String cubeName, CalculatedMember calcMem) throws InterpreterException{
		
		String calculationString = calcMem.getCalculationString();
		XMdxCalculatedMember member;
		// An empty envelope gives a request environment for generating the run tree outside any
		// client request.
		BIBusEnvelope biBusEnvelope = new BIBusEnvelope();
		RequestEnvironment reqEnv = new RequestEnvironment(biBusEnvelope);
		
		XNode xNode = null;
		try {
			member = CSBaseCube.generateXMdxCalculatedMember(calculationString, reqEnv, calcMem, cubeName );
		}
		catch (Throwable e) {
			common.getLog().print(1409, cubeName, calcMem.getUniqueName());
			// The cause is logged by cube and member name but not kept in the thrown exception.
			throw new InterpreterException("X01496", new String[]{" exception in generateXMdxCalculatedmember"});
		}					
		calcMem.setRuntreeCalculatedMember((XMdxNode) (Object) member);
  
	}
	
	/**
	 * Get the cube, its depending running virtual cubes and all their descendants.
	 * @param baseCube
	 * @param session
	 */
	private List<CSCube> getCubeHierarchy(CSCube baseCube, Session session) {
		Set<CSCube> cubeSet = new HashSet<CSCube>();
		// A set removes duplicates when several virtual cubes share descendants; the list order is
		// not meaningful until sorted.
		cubeSet.add(baseCube);
	
		ArrayList<String> virtualCubeNames = new ArrayList<String>();
		virtualCubeNames = LoaderWorker.getAllDependingRunningVirtualCubesSorted(session, baseCube, virtualCubeNames);
		
		for (String virtualCubeName : virtualCubeNames)
		{
			CSVirtualCube virtualCube = (CSVirtualCube)getCube(virtualCubeName);
			cubeSet.add(virtualCube);		
			addDescendants(virtualCube, cubeSet);	
		}
		
		List<CSCube> cubeList = new ArrayList<CSCube>();
		cubeList.addAll(cubeSet);
		
		return cubeList;
	}
	
	/**
	 * Initialize the cache context for the session for
	 * load requests.  We create a new cache context for the session
	 * that is initialized for everything a load will need.
	 *
	 * @param session
	 */
	public void initializeSessionForLoad(Session session, String cubeName) throws InterruptedException {
		session.resetCacheContext();
										
		//these can be set to the same instance if validation succeeded 
		CSCube cube = getAndSetCubeInstance(cubeName, session);

		//Get the cube hierarchy, base cube and all descendants.
		List<CSCube> cubeList = null;

		if (!cube.isVirtual()) {
			//get the base cube and decendants if it is a base cube otherwise, the baseCubeName
			//was a base cube for a virtual cube.
			cubeList = getCubeHierarchy(cube, session);
		}
		else {
			//it is just a virtual cube
			cubeList = getSelfAndDescendants(cube);
		}
		
		initializeSession(session, cubeList);
	}
	
	/**
	 * Initialize the cache context for the session for
	 * query requests with the cube and all its descendants.
	 *
	 * @param session
	 */
	public void initializeSessionForQuery(Session session, CSCube cube) throws InterruptedException {

		List<CSCube> cubeList = getSelfAndDescendants(cube);
		
		initializeSession(session, cubeList);
	}
		
	public void initializeSession(Session session, List<CSCube> cubes) throws InterruptedException {
		// Cache context is set up once per session; later calls keep the caches chosen first.
		if (session.isCubeCacheContextInitialized())
		{
			return;
		}
					
		String[] cubeNamesInTopDownOrder = getCubeNamesInTopDownOrder(cubes, session);
		
		// Caches are captured under shared reference locks so no refresh swaps a cache
		// mid-capture; refreshes happen only after release.
		getAndSetCachesAtomically(cubeNamesInTopDownOrder, session);
		deleteCaches(cubeNamesInTopDownOrder);
		session.setCubeCacheContextInitialized(true);
	}
	
	private void deleteCaches(String[] cubeNamesInTopDownOrder)
	{
		QueryCommon queryCommon = common.getQuery();
		for (String cubeName : cubeNamesInTopDownOrder)
		{
			CSCube cube = (CSCube) getCube(cubeName);
			if (cube.isRefreshNeeded(queryCommon))
			{
				cube.refresh(null);
			}
		}		
	}

	/**
	* Get the session caches.    
	*/
	private void getAndSetCachesAtomically(String[] cubeNamesInTopDownOrder, Session session) throws InterruptedException
	{
		List<Lock> locks = new ArrayList<Lock>(); 
		try {				
			acquireCurrentCacheReferenceLocksInSharedMode(cubeNamesInTopDownOrder, locks);					
			getAndSetCaches(cubeNamesInTopDownOrder, session);  
		}
		finally {
			releaseCurrentCacheReferenceLocksInSharedMode(cubeNamesInTopDownOrder, locks);
		}
	}
	
	/**
	* Get the session caches.
	**/
	private void getAndSetCaches(String[] cubeNames, Session session)
	{						
		for (String cubeName: cubeNames)
		{				
			CSCube cube = (CSCube) getCube(cubeName);
			//Need to look at the instance variable rather than 
			//representation of the current cache. 
			AbstractCubeCache cache = cube.getCubeCache();
			session.addCache(cube, cache);	
		}			
	}
	
	/**
	 * Acquire the "current cache reference locks" in shared mode for each cube in the array.
	 * @param cubeNamesInTopDownOrder
	 * @param locks
	 */
	private void acquireCurrentCacheReferenceLocksInSharedMode(String[] cubeNamesInTopDownOrder, List<Lock> locks) throws InterruptedException
	{
		for (String cubeName: cubeNamesInTopDownOrder)
		{	
			ILockManager lockManager = getLockManager(cubeName);
			if (lockManager == null)
			{
				lockManager = createLockManager(cubeName);
			}
			
			Lock lock =	lockManager.acquireCurrentCacheReferenceLockInSharedMode();
			locks.add(lock);
		}	
	}
	
	/**
	 * Release the "current cache reference locks" for each cube in the array.  It is assumed the
	 * locks were previously acquired in shared mode.
	 */
	private void releaseCurrentCacheReferenceLocksInSharedMode(String[] cubeNamesInTopDownOrder, List<Lock> locksInTopDownOrder)
	{
		// Locks are released bottom-up in reverse of acquisition; an index refers to the same cube
		// in both arrays because they were filled together.
		for (int i = locksInTopDownOrder.size() - 1; i >= 0; i--)
		{
			Lock lock = locksInTopDownOrder.get(i); 
			String cubeName = cubeNamesInTopDownOrder[i];
			ILockManager lockManager = getLockManager(cubeName);				
			lockManager.releaseCurrentCacheReferenceLockInSharedMode(lock);
		}
	}
	
	/**
	 * Acquire the "current cache reference locks" in exclusive mode for each cube in the array.
	 * @param cubeNamesInTopDownOrder
	 * @param locks
	 */
	public void acquireCurrentCacheReferenceLocksInExclusiveMode(String[] cubeNamesInTopDownOrder, List<Lock> locks) throws InterruptedException
	{
		for (String cubeName: cubeNamesInTopDownOrder)
		{	
			ILockManager lockManager = getLockManager(cubeName);
			if (lockManager == null)
			{	
				lockManager = createLockManager(cubeName);
			}
	
			Lock lock =	lockManager.acquireCurrentCacheReferenceLockInExclusiveMode();		
			locks.add(lock);
		}		
	}
	
	/**
	 * Release the "current cache reference locks" for each cube in the array.  It is assumed the
	 * locks were previously acquired in exclusive mode.
	 */
	public void releaseCurrentCacheReferenceLocksInExclusiveMode(String[] cubeNamesInTopDownOrder, List<Lock> locksInTopDownOrder)
	{
		for (int i = locksInTopDownOrder.size() - 1; i >= 0; i--)
		{
			Lock lock = locksInTopDownOrder.get(i); 
			String cubeName = cubeNamesInTopDownOrder[i];
			ILockManager lockManager = getLockManager(cubeName);				
			lockManager.releaseCurrentCacheReferenceLockInExclusiveMode(lock);
		}
	}
	
	/**
	 * Add all descendants of a VirtualCube to the set. Nodes that are base cubes that are also virtual will
	 * have descendants added.
	 * 
	 * @param virtualCube
	 * @param descendants
	 */
	private static void addDescendants(CSVirtualCube virtualCube, Set<CSCube> descendants)
	{
		//Get the baseCubes of the VirtualCube
		Cube[] baseCubes = virtualCube.getBaseCubes();
		for (Cube baseCube : baseCubes) 
		{	
			// Base cubes that are themselves virtual are added recursively; a cycle of virtual
			// cubes would not end.
			descendants.add( (CSCube) baseCube);
			
			//Since a base cube can also be a virtual cube, we here test for that case.
			if (baseCube instanceof CSVirtualCube)
			{	
				addDescendants( (CSVirtualCube) baseCube, descendants);
			}
		}		
	}	
	
	/**
	 * Get the cube and all its descendants.
	 * @param cube
	 * @return
	 */
	private static List<CSCube> getSelfAndDescendants(CSCube cube)
	{
		Set<CSCube> cubeSet = new HashSet<CSCube>();
		cubeSet.add(cube);
	
		if (cube.isVirtual())
		{
			addDescendants( (CSVirtualCube) cube, cubeSet);
		}
		
		List<CSCube> cubeList = new ArrayList<CSCube>();
		cubeList.addAll(cubeSet);
		
		return cubeList;
	}

	/**
	 * Get the names of the cubes in the list in order from the topmost cubes to the lower-most cubes.
	 * @param cubes
	 * @param session
	 * @return
	 */
	private static String[] getCubeNamesInTopDownOrder(List<CSCube> cubes, Session session)
	{
		String[] cubeNames = getCubeNames(cubes);
		orderCubeNamesInTopDownOrder(cubeNames, session);
		
		return cubeNames;
	}
	
	/**
	 * Get the names of the cubes.
	 * @param cubes
	 * @return
	 */
	public static String[] getCubeNames(List<CSCube> cubes)
	{
		int cubeCount = cubes.size();
		String[] cubeNames = new String[cubeCount];
		
		for (int i = 0; i < cubeCount; i++)
		{
			CSCube cube = cubes.get(i);
			cubeNames[i] = cube.getName();
		}
		
		return cubeNames;
	}	
	
	/**
	 * Order the names of the cubes in top to bottom order.
	 * @param cubeNames
	 * @param session
	 */
	private static void orderCubeNamesInTopDownOrder(String[] cubeNames, Session session)
	{
		// Sorting by cube depth gives topmost cubes first; all lock acquisition uses this order,
		// which keeps locking consistent.
		Arrays.sort(cubeNames, new LoaderWorker.CubeDepthComparator(session));
	}
	

	/**
	 * Return a list of all dependant VC's for the cube passed in.
	 * @param session
	 * @param cube
	 * @return
	 */
	public static ArrayList<CSCube> getDependantVCsForCube(Session session, CSCube cube)
	{
		ArrayList<CSCube> returnValue = new ArrayList<CSCube>();
		
		Cube[] allCubes = session.getProvider().getCubes();
		for (Cube eachCube : allCubes) {
			
			CSCube aCube = (CSCube)eachCube;
			
			if (!aCube.isVirtual()) {
				continue;
			}
			
			//we now have a VC, lets see if it has our cube
			Cube[] baseCubes = ((CSVirtualCube)aCube).getBaseCubes();
			
			for (Cube baseCube : baseCubes) {
				
				//use the name since that never changes
				if (baseCube.getName().equals(cube.getName())) {
					
					//aCube is a dependant VC of the cube
					returnValue.add(aCube);
					break;
				}
			}	
		}
		
		return returnValue;
	}
		
	
	/**
	 * Take a list of cubes and remove any that are not running.
	 * @param cubes
	 */
	public static void removeNonRunningCubesFromList(List<CSCube> cubes)
	{
		Iterator<CSCube> it = cubes.iterator();
		while(it.hasNext())
		{
			CSCube cube = it.next();
			if (!cube.isRunning())
			{
				//The cube is not running
				it.remove();
			}
		}
	}
	
	 
    /**
     * Find and reserve a running cube and all of its ascendants in the dependency chain, if any,
     * for a running session.
     * 
     * @param cube
     * @param session
     */
    public static ArrayList<String> reserveCubeAndAscendants(CSCube cube, Session session)
    {
    	List<CSCube> reservedCubes = new ArrayList<CSCube>();
    	reserveCubeAndAllDependingVirtualCubes(session, cube, reservedCubes);
    	    	
    	//get the names in top down order   
    	ArrayList<String> reservedCubeNames = new ArrayList<String>();

    	String[] sortedCubes = getCubeNamesInTopDownOrder(reservedCubes, session);
    	reservedCubeNames.addAll(Arrays.asList(sortedCubes));
    	
		return reservedCubeNames;
    }
    
 	/**
     * Reserve a running cube and all the depending virtual cubes for a session.
     *
     * @param session
     * @param cube
     * @param result
     */
    private static void reserveCubeAndAllDependingVirtualCubes(Session session, CSCube cube, List<CSCube> result)
    {
    	// Dependents are only visited when the cube itself was reserved; each reserved cube is put
    	// at the front of the result.
    	if (cube.reserveRunningCubeForSession(session))
    	{ 
    		if (!result.contains(cube))
    		{
    			result.add(0, cube);
    		}

    		//test if there are children of parent that need to be reserved
    		List<CSCube> tempResult = getDependantVCsForCube(session, cube);    		

			for (CSCube dependingCube : tempResult)
			{
				reserveCubeAndAllDependingVirtualCubes(session, dependingCube, result);
			}
    	} 
    }
    
    public List<String> getUnstoppedDependentVirtualCubeNamesForCube(CSCube theCube)
    {
    	Session session = Common.getLocal();
    	List<CSCube> cubes = getDependantVCsForCube(session, theCube);
    	List<String> nonStoppedCubeNames = new ArrayList<String>();
    	for(CSCube cube: cubes)
    	{
    		if(!cube.isStopped())
    		{
    			nonStoppedCubeNames.add(cube.getName());
    		}
    	}
    	return nonStoppedCubeNames;
    }
  }

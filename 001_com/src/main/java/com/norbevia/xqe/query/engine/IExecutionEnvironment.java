package com.norbevia.xqe.query.engine;

import com.norbevia.xqe.bibushandler.CancelManager;
import com.norbevia.xqe.bibushandler.CancelableRequestRegistry;
import com.norbevia.xqe.bibushandler.IRequestEnvironment;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.relational.AbstractConnection;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IModelDataSource;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.util.Governors;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public interface IExecutionEnvironment 
{        
    /**
     * Gets the diagnostic trace object for this environment
     * @return XQETrace - diagnostics trace object for this environment
     */
    XQETrace getTrace();

    /**
     * Sets the diagnostic trace object for this environment
     * @param trace - diagnostic trace object for this environment
     */
    void setTrace( XQETrace trace );

    /**
     * Gets the current connection element
     * @return Element - current connection element
     */
    Element getConnectionElement();

    /**
     * Sets the current connection element
     * @param connectionElement - new current connection element
     */
    void setConnectionElement( Element connectionElement );

    /**
     * Returns the path to the connection element or null if none.
     * @return String - the path to the connection element
     */
    String getConnectionSearchPath();

    /**
     * Returns the path to the sign on connection element or null if none.
     * @return String - the path to the sign on connection element
     */
    String getSignOnSearchPath();
    
    /**
     *A key or index type is specified against the connection xpath expression.
     * @return String - the path to the connection element (if any)
     */
    String getConnectionSearchPath(String cubekey);

    /**
     * Resolves the datasource connection name given a token.
     * @param connectionNameToken
     * @return String - connection name
     */
    public String resolveDataSourceConnectionName(String connectionNameToken);
        
    /**
     * Returns a connection name if no runtime connection has been cached on a session-basis.  Returns
     * null if input connection name is known to exist.
     * @return String - connection name
     */
    String getDataSourceConnectionName();

    /**
     * Set the request environment
     * @param requestEnv - environment for this request
     */
    <R extends IRequestEnvironment> void setRequestEnvironment( R requestEnv );

    /**
     * @return the request environment
     */
    <R extends IRequestEnvironment> R getRequestEnvironment();

    /**
     * set the data source containing the metadata
     * @param theDataSource - datasource containing the metadata
     */
    void setDataSource( IDataSource theDataSource );

    /**
     * @return the datasource containing the metadata
     */
    IDataSource getDataSource();

    /**
     * @return the connection pool for the current data source
     */
    IConnectionPool getConnectionPool();
    
    /**
     * @param the connection pool for the current data source
     */
    void setConnectionPool( IConnectionPool connectionPool );
    
    /**
     * Set the entryport context associated to this session
     * @param requestContext
     */
    void setMultiRequestContext(MultiRequestContext requestContext);
    
    /**
     * @return the entryport context
     */
    MultiRequestContext getMultiRequestContext();
    
    /**
     * @return the entryport context if present. Otherwise returns null.
     */
    MultiRequestContext getMultiRequestContextNoThrow();
    
    /**
     * @param name refers to connection name.
     * @return the data source described in the Connection element
     * @throws XQERuntimeException if transient error or if connection definition is invalid
     */
    @Deprecated
    IDataSource getDataSource( String name ) throws XQERuntimeException;

    /**
     * Get or creates (if datasource with the given name does not exist yet) an Xquery Datasource for the given
     * connection name, type and properties.
     * @param connectionName refers to connection name.
     * @param connectionType refers to the RDBMS vendor
     * @param connectionId refers to connection information, e.g., host:port for DB2 
     * @param connectionProperties are the extended properties associated to the connection 
     * @return the IDataSource with the given attributes
     */
    IDataSource getOrAddDataSource(String connectionName,
                                    String connectionId,
                                    String connectionType,
                                    Map<String, Object> connectionProperties );

    /**
     * Get or creates (if datasource with the given name does not exist yet) an Xquery Datasource for the given
     * cube.
     * @param cube the ICube described in the Connection element
     * @return the IDataSource
     */
    IDataSource getOrAddDataSource(ICube cube);
   
    /**
     * Get or creates (if datasource with the given name does not exist yet) an Xquery Datasource for the given
     * model datasource
     * @param mds the IModelDataSource
     * @return the IDataSource
     */
    IDataSource getOrAddDataSource(IModelDataSource mds);
    
    /**
     * @param Model datasource name
     * @return the XQE datasource associated with the model datasource with the given name if one exists in global context, otherwise null.
     */
    IDataSource getDataSourceByModelName( String modelName )
        throws XQERuntimeException;
    
    /**
     * @param Model datasource name
     * @return the XQE datasource associated with the model datasource with the given name if one exists in global context, otherwise null.
     */
    IDataSource getDataSourceByModelNameNoThrow( String modelName );
    
    
    /**
     * @return the XQE datasources
     */
    Collection<IDataSource> getDataSources();
    
    /**
     * @return id associated with the current request
     */
    String getRequestID();
    
    /**
     * @param cancelManager the cancel manager for this current execution environment
     */
    void setCancelManager(CancelManager cancelManager);
    
    /**
     * @return Cancel manager associated with the current environement
     */
    CancelManager getCancelManager();

    /**
     * @return true if outputting generated MDX and Executable MDX for the current request
     */
    boolean getDumpMDX();
    
    /**
     * Enabled or disable logging of generated MDX and ExecutableMDX
     * @param dumpMDX true turns on logging, false turns off logging
     */
    void setDumpMDX( boolean dumpMDX );
    
    /**
     * Check the list of iterator names being logged to determine if 
     * the given iterator is logged. 
     * @param iteratorName
     * @return true if the iterator is logged
     */
    boolean getXIteratorLogging(String iteratorName);

    /**
     * Get list of iterator names to be logged  
     */
    
    List<String> getXIteratorLoggingList(); 

    /**
     * Set list of iterator names to be logged  
     */
    void setXIteratorLoggingList(List<String> iteratorNameList);
    
    /**
     * @return true if dumping the RSAPITabularIterator to the log is requested
     */
    boolean getRSAPITabularIteratorLogging();
    
    /**
     * Enable or disable apparatus allowing the RSAPITabularIterator content to be dumped to the log.
     * @param dumpRSAPI true turns on logging, false turns off logging
     */
    void setRSAPITabularIteratorLogging( boolean dumpRSAPI );
    
    /**
     * Register the collation sequence (that the data source is using) with the execution environment.
     * @param dataSourceKey
     * @param collationSequence
     * 
     */
    void registerDataSourceCollationInformation(String dataSourceKey, String collationSequence);
    
    /**
     * Get the collation key
     * @return String - the local collation sequence key
     */
    String getLocalCollationSequenceKey();
    
    /**
     * @return true if the local sort is compatible with the server sort
     */
    boolean getLocalSortIsCompatibleWithServer();

    /**
     * @param conn
     * @return true if the local sort is compatible with the server sort for the connection
     */
    boolean getLocalSortIsCompatibleWithServer(AbstractConnection conn);  
    
    /**
     * Register a contextable resource with the execution environment.
     * @param resource
     */
    void registerResource(IContextable resource);
    
    /**
     * Unregister a contextable resource with the execution environment.
     * @param resource
     */
    void unregisterResource(IContextable resource);
    
    /**
     * Apply level decoration rules for the supplied cube 
     */
    public String applyNestedLevelDecorationRules(ICube theCube);
    
    /**
    * Computes whether or not check members for the secondary query is needed for relative and move rules. 
    * @param theCube
    * @return computed flag 
    */
    boolean useCheckMemberRulesSecondaryQuery(ICube theCube); 
    
    /**
     * Used to cancel requests by ID, for example when excessive garbage collection is reported.
     */
    CancelableRequestRegistry getCancelableRequestRegistry();

    /**
     * Return the current data context
     * @return current data context
     */
    public XDataContext getDataContext();
    
    /**
     * Creates and returns a new data context by copying a data stack. 
     * the old one is kept as the parent 
     */
  	public XDataContext pushDataContext();
    /**
     * Removes the data context from the data context stack
     * 
     */
  	public void popDataContext(XDataContext ctx);
       
    // governor settings for this execution environment
    public void setGovernors(Governors governorsInfo);
    public Governors getGovernors();
    
    /**
     * Add a nag message to the collection of nags in the execution environnment
     */
    public void addNag(String nag);
    /**
     * Variants that add a nag message of a specific kind to the collected nags.
     */
    public void addMigrateNag(String nag);
    public void addNag(Nag nag);
    public void addReuseNag(String nag);
    public void addMDONag(String nag);

    /**
     * @return the collection of nag messages
     */
    public NagCollector getNagCollector();
    
    /**
     * Copy this object to the target object
     * @param dest The copy's destination.
     */
    public void copyTo(IExecutionEnvironment dest);    
    
	/** return temporary variable test options for disabling specific test temporarily. 
	 * @return
	 */
	public TestEnvironmentOptions getTestEnvironmentOptions();

	/**
	 * Set this flag if the metacube is still valid after calling FLint
	 */
	public void setIsMCStillValidForFlint(boolean mCStillValidForFlint);

	/**
	 * if mCStillValidForFlint is false, check time again before calling FLint
	 */
	public boolean getIsMCStillValidForFlint();
	
	/**
	 * Row limit for local processing; incrementAndGetMaxRowsLocalProcessing returns the updated
	 * value.
	 */
	public long getMaxRowsLocalProcessing();

	public long incrementAndGetMaxRowsLocalProcessing();
	
	
}

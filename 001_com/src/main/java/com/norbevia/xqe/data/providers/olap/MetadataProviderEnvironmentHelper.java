/*
 * Turns the restriction-only metadata calls inherited from MetadataProviderBase into a three-step
 * chain. A public call fetches the ExecutionEnvironment bound to the current context. An
 * environment-taking overload then borrows an IPooledConnection from the data provider and casts
 * its connection to CONNECTIONCLASS. A third overload receives the environment, the connection and
 * the restrictions, and only that last layer would do real work. Every version of that layer shown
 * here throws. Connections go back to the pool in finally blocks, so each borrow made here is
 * matched by a return whether the last layer returns or throws.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.data.providers.connection.parameters.CatalogQueryHintParameter;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyNamedSetRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.util.context.ExecutionEnvironmentContext;

import java.util.List;

/**
 * Metadata provider base that looks up the current execution environment,
 * borrows a pooled connection for each request and passes both on to
 * connection-specific overloads. Subclasses override the overloads they support;
 * the others throw GEN_MethodNotImplemented_INTERNAL.
 */
public abstract class MetadataProviderEnvironmentHelper <CONNECTIONCLASS extends DefaultConnection> extends MetadataProviderBase
{  
	/**
	 * Stores the reference it is given without making a copy; every borrow except the catalog one
	 * passes this same instance to the pool.
	 */
	public MetadataProviderEnvironmentHelper(OLAPDataProviderBase dataProvider, ConnectionParameters connectionParameters_)
    {
        super(dataProvider);
        connectionParameters = connectionParameters_;
    }
	
	/**
	 * Shared by every borrowing method and final, so it always refers to the constructor's
	 * instance. getCatalogs adds its hint to a duplicate instead of to this object; adding it here
	 * would make the hint travel with every later borrow.
	 */
	protected final ConnectionParameters connectionParameters;

	/**
	 *  @see MetadataProviderBase.getActions
	 */
	@Override
	public List<ActionRecord> getActions(IRestrictions restrictions)
    {
        // The environment is resolved before anything else, so a missing environment raises
        // GEN_ExecutionEnvironmentMissing_INTERNAL before any connection is borrowed. Every public
        // metadata method below keeps this same order.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getActions(executionEnvironment, restrictions);
    }

	/**
	 *  @see MetadataProviderBase.getAliases
	 */
	@Override
	public List<AliasRecord> getAliases(IRestrictions restrictions)
    {
        // Same two steps as getActions: the environment is resolved first, then the borrowing
        // overload for aliases is called with it.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getAliases(executionEnvironment, restrictions);
    }

	/**
	 *  @see MetadataProviderBase.getMetadataQueryContext
	 */
	@Override
	public SALContext getMetadataQueryContext(String userId, MetadataOperation opType, short securityContextMode, IRestrictions restrictions)
    {
        // userId, opType and securityContextMode pass through unchanged; only the environment is
        // added. The overload reached here is public, unlike its siblings, so code that already
        // holds an environment can call it directly and skip the context lookup.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getMetadataQueryContext(executionEnvironment, userId, opType, securityContextMode, restrictions);
    }

    /**
     *  @see MetadataProviderBase.isReplacementVariableUsedFor
     */
	@Override
    public boolean isReplacementVariableUsedFor(IRestrictions restrictions)
    {
        // Adds nothing over the base class and needs neither an environment nor a connection, so
        // no context lookup or pool borrow happens on this path.
        return super.isReplacementVariableUsedFor(restrictions);
    }
    
    /**
     *  @see MetadataProviderBase.isReplacementVariableSpecified
     */
	@Override
    public boolean isReplacementVariableSpecified()
    {
        // Answered by the base class alone, like the method above, without reading the context or
        // touching the pool.
        return super.isReplacementVariableSpecified();
    }

    /**
     *  @see MetadataProviderBase.getCatalogs
     */
	@Override
    public List<CatalogRecord> getCatalogs(IRestrictions restrictions)
    {
        // Leads to the only borrowing method that changes the connection parameters before it
        // borrows; see getCatalogs below.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getCatalogs(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getCubes
     */
	@Override
    public List<CubeRecord> getCubes(IRestrictions restrictions)
    {
        // Cube records come from the connection-specific getCubes once a connection has been
        // borrowed for this environment.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getCubes(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getCubeDefaultMeasure
     */
	@Override
    public String getCubeDefaultMeasure(IRestrictions restrictions)
    {
        // Returns a single String rather than a list, taken straight from the connection-specific
        // overload.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getCubeDefaultMeasure(executionEnvironment, restrictions);
    }
    
    /**
     *  @see MetadataProviderBase.getDatasourceLocales
     */
	@Override
    public List<String> getDatasourceLocales(IRestrictions restrictions)
    {
        // Locales are fetched over a borrowed connection like the other lists; nothing is cached
        // at this level, so each call resolves, borrows and returns again.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getDatasourceLocales(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getDimensions
     */
	@Override
    public List<DimensionRecord> getDimensions(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getDimensions(executionEnvironment, restrictions);
    }

    /**
     *   @see MetadataProviderBase.getHierarchies
     */
	@Override
    public List<HierarchyRecord> getHierarchies(IRestrictions restrictions)
    {
        // Same resolve-then-borrow path as the other list queries.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getHierarchies(executionEnvironment, restrictions);
    }

    /**
     *   @see MetadataProviderBase.getHierarchyRootMembers
     */
	@Override
    public List<MemberRecord> getHierarchyRootMembers(IRestrictions restrictions)
    {
        // Root members and calculated members below use separate overloads even though both return
        // MemberRecord lists, so a subclass may support one without the other.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getHierarchyRootMembers(executionEnvironment, restrictions);
    }

    /**
     *   @see MetadataProviderBase.getHierarchyCalculatedMembers
     */
	@Override
    public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getHierarchyCalculatedMembers(executionEnvironment, restrictions);
    }
	
	/**
     *   @see MetadataProviderBase.getLevels
     */
	@Override
    public List<LevelRecord> getLevels(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getLevels(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getMacros
     */
	@Override
    public List<MacroRecord> getMacros(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getMacros(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getMeasures
     */
	@Override
    public List<MeasureRecord> getMeasures(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getMeasures(executionEnvironment, restrictions);
    }
	
	/**
     *  @see MetadataProviderBase.getMembers
     */
	@Override
    public List<MemberRecord> getMembers(IRestrictions restrictions)
    {
        // getMembers and getNamedSetMembers share the MemberRecord type but reach different
        // connection-specific overloads.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getMembers(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getNamedSetMembers
     */
	@Override
    public List<MemberRecord> getNamedSetMembers(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getNamedSetMembers(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getNamedSetLevelUniqueNames
     */
	@Override
    public List<String> getNamedSetLevelUniqueNames(IRestrictions restrictions)
    {
        // Returns plain level unique-name strings rather than records, still through a borrowed
        // connection.
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getNamedSetLevelUniqueNames(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getNamedSets
     */
	@Override
	public List<NamedSetRecord> getNamedSets(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getNamedSets(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getHierarchyNamedSets
     */
	@Override
	public List<HierarchyNamedSetRecord> getHierarchyNamedSets(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getHierarchyNamedSets(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getProperties
     */
	@Override
    public List<PropertyRecord> getProperties(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getProperties(executionEnvironment, restrictions);
    }

    /**
     *  @see MetadataProviderBase.getVariables
     */
	@Override
    public List<VariableRecord> getVariables(IRestrictions restrictions)
    {
        ExecutionEnvironment executionEnvironment = getExecutionEnvironment();
        return getVariables(executionEnvironment, restrictions);
    }

    /*
     *  Each of these borrows a pooled connection, hands it to the matching
     *  connection-specific overload and always returns it to the pool.
     */
	
    protected List<ActionRecord> getActions(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {  
    	// The borrow sits outside the try. If borrowConnection throws, no connection was obtained
    	// and there is nothing to hand back, and the finally block never runs against an
    	// unassigned reference.
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	// Everything after a successful borrow is inside this try, so a failure in getConnection,
    	// in the cast or in the overload still releases the connection.
    	try
    	{
    		// Only the DefaultConnection cast is checked at run time, because CONNECTIONCLASS
    		// erases to its bound. A connection of another DefaultConnection subclass passes this
    		// line and fails with ClassCastException only when a subclass override declaring its
    		// concrete type is reached through its bridge method.
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// A return from inside the try still runs the finally block, so the result is computed
    		// before the connection goes back. Anything that keeps reading from this connection
    		// after the call returns would be using one the pool has already taken back.
    		return getActions(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		// Runs on a normal return and on any exception, including the not-implemented error
    		// thrown by the default overloads, so an unsupported operation still releases its
    		// connection.
    		pooledConnection.returnConnection();
    	}
    }

    protected List<AliasRecord> getAliases(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getAliases(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    /**
     * Public, unlike the other environment-taking overloads, but it borrows and releases in the
     * same way.
     */
    public SALContext getMetadataQueryContext(ExecutionEnvironment executionEnvironment, String userId, MetadataOperation opType, short securityContextMode, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// The three security-related arguments reach the connection-specific overload exactly
    		// as received.
    		return getMetadataQueryContext(executionEnvironment, connection, userId, opType, securityContextMode, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<CatalogRecord> getCatalogs(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {  
    	// catalog queries use a copy of the parameters carrying the catalog query hint
    	ConnectionParameters _connectionParameters = connectionParameters.duplicate();
    	// The hint is added to the duplicate only, so the shared connectionParameters stays
    	// without it and the other methods keep borrowing with the original settings. A new copy
    	// is built on every call, so hints never pile up.
    	_connectionParameters.put( new CatalogQueryHintParameter() );                               
        
    	// The pool is asked with parameters that differ from those every other method passes,
    	// namely the original set plus the catalog query hint.
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(_connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// The connection-specific getCatalogs receives a connection borrowed with the hinted
    		// copy, not one borrowed with connectionParameters.
    		return getCatalogs(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<CubeRecord> getCubes(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getCubes(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected String getCubeDefaultMeasure(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// A null or empty String from the overload is passed on as it is; this layer adds no
    		// check.
    		return getCubeDefaultMeasure(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<String> getDatasourceLocales(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// The result list is handed back without any change or filtering.
    		return getDatasourceLocales(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<DimensionRecord> getDimensions(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getDimensions(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<HierarchyRecord> getHierarchies(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getHierarchies(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<MemberRecord> getHierarchyRootMembers(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// Root members come only from the connection-specific overload; restrictions are not
    		// inspected at this layer.
    		return getHierarchyRootMembers(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }
    
    protected List<MemberRecord> getHierarchyCalculatedMembers(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// Kept apart from getHierarchyRootMembers so each overload can be implemented or left
    		// throwing independently.
    		return getHierarchyCalculatedMembers(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }
    
    protected List<LevelRecord> getLevels(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// Each borrowing method holds its connection only for the length of one overload call;
    		// no connection is held across separate metadata requests.
    		return getLevels(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<MacroRecord> getMacros(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getMacros(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<MeasureRecord> getMeasures(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getMeasures(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<MemberRecord> getMembers(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// Any filtering of members by the restrictions happens inside the overload; this layer
    		// only adds the environment and the connection.
    		return getMembers(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<MemberRecord> getNamedSetMembers(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getNamedSetMembers(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<String> getNamedSetLevelUniqueNames(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// String results travel the same borrow, call and return path as the record lists.
    		return getNamedSetLevelUniqueNames(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<NamedSetRecord> getNamedSets(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getNamedSets(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }
    
    protected List<HierarchyNamedSetRecord> getHierarchyNamedSets(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// Hierarchy-scoped named sets use a separate record type and overload from
    		// getNamedSets.
    		return getHierarchyNamedSets(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }
    
    protected List<PropertyRecord> getProperties(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		return getProperties(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    protected List<VariableRecord> getVariables(ExecutionEnvironment executionEnvironment, IRestrictions restrictions)
    {
    	IPooledConnection pooledConnection = getDataProvider().borrowConnection(connectionParameters, executionEnvironment);
    	try
    	{
    		CONNECTIONCLASS connection = (CONNECTIONCLASS)(DefaultConnection)pooledConnection.getConnection();
    		// Ends the borrowing layer; the pattern is the same in every such method, and
    		// getCatalogs alone changes the parameters.
    		return getVariables(executionEnvironment, connection, restrictions);
    	}
    	finally
    	{
    		pooledConnection.returnConnection();
    	}
    }

    
    /**
     * @return the execution environment of the current context
     * @throws XQERuntimeException if the execution environment is missing
     *   (GEN_ExecutionEnvironmentMissing_INTERNAL)
     */
    private static ExecutionEnvironment getExecutionEnvironment() throws XQERuntimeException
    {
        // Reads whatever the context currently holds and casts it. An object of another type would
        // fail with ClassCastException rather than the missing-environment error.
        ExecutionEnvironment executionEnvironment = (ExecutionEnvironment)ExecutionEnvironmentContext.getExecutionEnvironment();
        // Null is the only case turned into GEN_ExecutionEnvironmentMissing_INTERNAL. The helper
        // is static, uses no instance state and is shared by every public entry point above.
        if(null == executionEnvironment)
            throw new XQERuntimeException(XQEMessageKeys.GEN_ExecutionEnvironmentMissing_INTERNAL);
        return executionEnvironment;
    }

    /*
     *  Connection-specific implementations; subclasses override the ones they
     *  support, the rest throw GEN_MethodNotImplemented_INTERNAL.
     */
    protected SALContext getMetadataQueryContext(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, String userId, MetadataOperation opType, short securityContextMode, IRestrictions restrictions)
    {
		// The method name goes in as the message argument, so the error names the operation that
		// has no implementation. The caller's finally block still returns the borrowed connection.
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getMetadataQueryContext");    
    }

    /**
     * An override here receives a connection borrowed with the catalog-hinted copy of the
     * parameters, the only overload that does.
     */
    protected List<CatalogRecord> getCatalogs(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
    {
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getCatalogs");
    }

    /**
     * Throws instead of returning an empty list, so a provider without cube support fails loudly
     * rather than reporting no cubes.
     */
    protected List<CubeRecord> getCubes(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
    {
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getCubes");
    }

    /**
     * Like every default here it throws rather than returning null, so a caller never gets a
     * silent empty answer from an unsupported provider.
     */
    protected String getCubeDefaultMeasure(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
    {
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getCubeDefaultMeasure");
    }

    /**
     * The locales default throws the same not-implemented error, naming getDatasourceLocales.
     */
    protected List<String> getDatasourceLocales(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
    {
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getDatasourceLocales");
    }

	/**
	 * The dimensions default throws as well, so a subclass must override it before getDimensions
	 * can succeed.
	 */
	protected List<DimensionRecord> getDimensions(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getDimensions");
	}

	protected List<HierarchyRecord> getHierarchies(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getHierarchies");
	}

	protected List<LevelRecord> getLevels(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getLevels");
	}

	/**
	 * The members default throws; getMembers and getNamedSetMembers must each be overridden
	 * separately.
	 */
	protected List<MemberRecord> getMembers(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getMembers");
	}

	protected List<NamedSetRecord> getNamedSets(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getNamedSets");
	}

	protected List<HierarchyNamedSetRecord> getHierarchyNamedSets(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getHierarchyNamedSets");
	}

	/**
	 * Throws independently of getMembers, so supporting one member query does not enable the
	 * other.
	 */
	protected List<MemberRecord> getNamedSetMembers(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getNamedSetMembers");
	}

    protected List<String> getNamedSetLevelUniqueNames(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
    {
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getNamedSetLevelUniqueNames");
    }

	protected List<PropertyRecord> getProperties(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getProperties");
	}

	protected List<MeasureRecord> getMeasures(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getMeasures");
	}

	protected List<ActionRecord> getActions(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getActions");
	}

	protected List<MacroRecord> getMacros(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getMacros");
	}

	protected List<VariableRecord> getVariables(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getVariables");
	}

    /**
     * The aliases default throws too, so getAliases cannot succeed until a subclass supplies this
     * overload.
     */
    protected List<AliasRecord> getAliases(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
    {
    	throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getAliases");
    }

	/**
	 * Throws on its own, separate from getHierarchyCalculatedMembers, even though both return
	 * MemberRecord lists.
	 */
	protected List<MemberRecord> getHierarchyRootMembers(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getHierarchyRootMembers");
		
	}
	
	/**
	 * The calculated-members default throws, and like all defaults here it is reached only after a
	 * connection has been borrowed, which the caller's finally block then returns.
	 */
	protected List<MemberRecord> getHierarchyCalculatedMembers(ExecutionEnvironment executionEnvironment, CONNECTIONCLASS connection, IRestrictions restrictions)
	{
		throw new XQERuntimeException(XQEMessageKeys.GEN_MethodNotImplemented_INTERNAL,
				"getHierarchyCalculatedMembers");
	}
}

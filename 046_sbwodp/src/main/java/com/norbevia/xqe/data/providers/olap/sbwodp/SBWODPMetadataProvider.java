/*
 * Answers OLAP metadata requests for one data provider by turning restriction sets into calls on
 * short-lived SBWODPMetadataHandler objects, each bound to one named BAPI function module. Most
 * getters follow the same sequence: check the required restrictions, align the connection's key
 * date with the requested one through resolveEffectiveDate, create a handler and register it as a
 * cancel listener, delegate, then unregister and release it in a finally block. getMembers can
 * instead build an MDX member query against the cube object and convert its result tuples into
 * MemberRecord objects. getMetadataQueryContext and getCacheParameters derive the security,
 * key-date and cache keys that results are stored under.
 */
package com.norbevia.xqe.data.providers.olap.sbwodp;

import com.norbevia.xqe.ast.ma.MARequestedPropertiesEnum;
import com.norbevia.xqe.ast.maExp.MABlockConstraint;
import com.norbevia.xqe.bibushandler.CancelRequestSourceEnum;
import com.norbevia.xqe.bibushandler.CancelUnsuccessfulException;
import com.norbevia.xqe.bibushandler.ICancelable;
import com.norbevia.xqe.data.providers.connection.parameters.CatalogParameter;
import com.norbevia.xqe.data.providers.connection.parameters.CubeParameter;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataOperation;
import com.norbevia.xqe.data.providers.olap.MetadataProviderEnvironmentHelper;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.sbwodp.bapi.JBapiSAPException;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.RoleTypeEnum;
import com.norbevia.xqe.metadata.TreeOperatorEnum;
import com.norbevia.xqe.metadata.VariableEntryTypeEnum;
import com.norbevia.xqe.metadata.record.ActionRecord;
import com.norbevia.xqe.metadata.record.AliasRecord;
import com.norbevia.xqe.metadata.record.CatalogRecord;
import com.norbevia.xqe.metadata.record.CubeRecord;
import com.norbevia.xqe.metadata.record.DimensionRecord;
import com.norbevia.xqe.metadata.record.HierarchyRecord;
import com.norbevia.xqe.metadata.record.LevelRecord;
import com.norbevia.xqe.metadata.record.MacroRecord;
import com.norbevia.xqe.metadata.record.MeasureRecord;
import com.norbevia.xqe.metadata.record.MemberRecord;
import com.norbevia.xqe.metadata.record.NamedSetRecord;
import com.norbevia.xqe.metadata.record.PropertyRecord;
import com.norbevia.xqe.metadata.record.VariableRecord;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.resultset.interfaces.IHybridResultSet;
import com.norbevia.xqe.resultset.interfaces.ITuple;
import com.norbevia.xqe.runtree.XDataContext;
import com.norbevia.xqe.runtree.XIterator;
import com.norbevia.xqe.runtree.olap.querytemplates.CustomQueryFactory;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQuery;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQueryBasedOnLevel;
import com.norbevia.xqe.runtree.olap.querytemplates.MemberQueryBasedOnMUN;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.transformation.ma.provider.MASearchCriteria;
import com.norbevia.xqe.transformation.olap.provider.sapbw.MemberFilterCriteria;
import com.norbevia.xqe.util.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SBWODPMetadataProvider 
    extends MetadataProviderEnvironmentHelper<SBWODPConnection> 
            implements IOLAPMetadataProvider, ICancelable
{
    /**
     * Set by releaseImpl; compareAndSet there lets only the first release call, from any thread,
     * write the release log entry.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);
    
    /**
     * Locale given at construction and returned unchanged by getRunLocale; no other code in this
     * class reads it.
     */
    private final Locale runLocale;
    
    /**
     * Hierarchy unique name for which getHierarchyRootMembers returns an empty list without
     * contacting the back end.
     */
    private static final String MEASURES_STRING = "[Measures]";
    
    /**
     * Value of securityContextMode that keys metadata by the connection's user profile hash
     * instead of the user ID.
     */
    private static final int SEC_MODE_PROF = 2;
    
    /**
     * Value of securityContextMode that uses the user ID when no dimension restriction is present
     * and the profile hash when one is.
     */
    private static final int SEC_MODE_MIXED = 3;
        
    /**
     * Put into the SALContext as the additional retrieval context for member requests answered by
     * MDX when no variable values are given, so those contexts differ from ones with no additional
     * context.
     */
    private static final String MDX_NON_EMPTY_RETRIEVAL_CONTEXT = "MDX NON EMPTY"; 
    
    
    /**
     * Stores the run locale and passes the provider and connection parameters to the helper base
     * class, whose connectionParameters field getCacheParameters later duplicates.
     */
    public SBWODPMetadataProvider(SBWODPDataProvider provider, ConnectionParameters connectionParameters, Locale locale)
    {
        super( provider, connectionParameters);
        runLocale = locale;
        
        if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
        {
            SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "Constructing SBWODPMetadataProvider");
        }
    }

    /**
     * Builds the cache key for metadata results: the connection parameters without their catalog
     * and cube entries, plus a "catalog" and a "cube" entry taken from the restrictions when
     * present. Two cubes of one catalog therefore share the connection part of the key and differ
     * only in the "cube" entry. A request with neither restriction gets a key made of the
     * connection parameters alone.
     */
    public CacheParameters getCacheParameters( IRestrictions restrictions )
    {
        String catalogName = 
            restrictions.getTypedValueOf( RestrictionType.CATALOG, String.class );
        String cubeName = restrictions.getTypedValueOf( RestrictionType.CUBE, String.class );
        
        //Note: these ConnectionParameters differ from the ones in the super
        //class in that we removed the CatalogParameter and CubeParameter because
        //we want to share the cache even between different cubes in the same catalog.
        ConnectionParameters connParams = connectionParameters.duplicate();
        // Removal happens on the duplicate, so the catalog and cube parameters stay in the
        // helper's own connectionParameters.
        connParams.remove( CatalogParameter.class );
        connParams.remove( CubeParameter.class );
        
        CacheParameters cacheParams = new CacheParameters();
        
        cacheParams.put(connParams);
        
        // A null restriction leaves that entry out of the key rather than storing a null value.
        if(null != catalogName)
        {
            cacheParams.put( "catalog", catalogName );
        }
        
        if(null != cubeName)
        {
            cacheParams.put( "cube", cubeName );
        }
        
        return cacheParams;
    }

    /**
     * Builds the SALContext for one metadata operation from three parts: a security context chosen
     * from securityContextMode and the dimension restriction, an effective key date or key-date
     * range, and, for member requests answered by MDX, an extra retrieval context. Example: mode
     * SEC_MODE_MIXED with no dimension restriction yields the user ID, and the same mode with a
     * dimension restriction yields the profile hash.
     */
    @Override
    public SALContext getMetadataQueryContext(
            ExecutionEnvironment theEexecutionEnvironment,
            SBWODPConnection connection, String userId, 
            MetadataOperation opType, short securityContextMode, IRestrictions restrictions)
    {
        if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
        {
            SBWODPLog.getLogger("Metadata").log(LogLevel.TRACE, "Entering getMetadataQueryContext");
        }

        String securityContext = null;
        boolean secContextAssigned = false;
        // Read with a null default, so a request without a dimension restriction skips the
        // unsecured-dimension check and, in mixed mode, takes the user ID.
        String dim = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        // If dimension is given check if this dimension should be treated as unsecured, if yes set security context to null.
        if (dim != null)
        {
            // A dimension listed as unsecured in the configuration leaves securityContext null, so
            // the context no longer depends on the user; secContextAssigned only records that this
            // choice has been made.
            List<String> unSecDims = SBWODPConfig.instance().getUnsecuredDimensions();
            if (unSecDims != null && unSecDims.contains(dim))
            {
                secContextAssigned = true;
            }
        }

        if (!secContextAssigned)
        {
            // Any mode other than SEC_MODE_MIXED and SEC_MODE_PROF falls through to the user ID.
            if (securityContextMode == SEC_MODE_MIXED) {
                // Get dimension/measure cache for dimension but get
                // dimension/measure object from cache for level/member.
                if (dim == null) {

                    securityContext = connection.getUserID();

                } else {

                    securityContext = connection.getUserProfileHashCode();

                }

            } else if (securityContextMode == SEC_MODE_PROF)
            {
                securityContext = connection.getUserProfileHashCode();

            } else
            {
                securityContext = connection.getUserID();
            }
        }

        // Only the connection handle is logged, never the security context value; an empty context
        // is reported separately for a known and an unknown user.
        if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
        {
            if (securityContext != null && securityContext.length() > 0)    
            {
                SBWODPLog.getLogger("Metadata").log(LogLevel.INFO, 
                    "Got Security Context for connection: " + connection.getSAPConnectionHandle());
            }
            else
            {
                String uid = connection.getUserID();
                if (uid != null && uid.length() > 0)    
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.INFO, 
                        "Got EMPTY Security Context for connection: " + connection.getSAPConnectionHandle());
                }
                else
                {
                    SBWODPLog.getLogger("Metadata").log(LogLevel.INFO, 
                        "Got EMPTY Security Context for unknown user on connection: " + connection.getSAPConnectionHandle());
                }                
            }
        }


        // For MEMBERS with a cube object, a key date leads to a validity range from
        // getEffectiveKeyDateRange, while no key date leaves the range null. Without a cube
        // object, and for every other operation, the raw KEY_DATE value, possibly null, is used
        // unchanged.
        String effectiveKeyDateRange = null;
        String effectiveDate = (String)restrictions.getValueOf(RestrictionType.KEY_DATE, null);
        String additionalMetadataRetrievalContext = null;
        if (opType == MetadataOperation.MEMBERS) {
        	ICube cube = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            if (cube != null) {
               	if (effectiveDate != null) {
               		effectiveKeyDateRange = getEffectiveKeyDateRange(restrictions);
               	}
               	// The MDX decision also shapes the context: when isMDXQuery holds, supplied
               	// variable values become the additional context, otherwise
               	// MDX_NON_EMPTY_RETRIEVAL_CONTEXT does; when it fails the additional context stays
               	// null.
               	boolean isMDXQuery = isMDXQuery(restrictions, connection, theEexecutionEnvironment);
                String variables = (String) restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
                if (isMDXQuery) {
                	if (variables != null) {
                		additionalMetadataRetrievalContext = variables;
                	}
                	else {
                		additionalMetadataRetrievalContext = SBWODPMetadataProvider.MDX_NON_EMPTY_RETRIEVAL_CONTEXT;
                	}
                }
            } else {
            	effectiveKeyDateRange = effectiveDate;
            }
        }
        else {
        	effectiveKeyDateRange = effectiveDate;
        }
        return new SALContext(securityContext, effectiveKeyDateRange, additionalMetadataRetrievalContext);
    }

    /**
     * Registers a handler with the environment's cancel manager for the duration of one back-end
     * call; callers pair it with removeCancelListener once the call returns.
     */
    public synchronized void addCancelListener (ICancelable listener, 
            ExecutionEnvironment theExecutionEnvironment)
    {
        theExecutionEnvironment.getCancelManager().addCancelHandler(listener);
    }
    
    /**
     * Counterpart of addCancelListener; the getters call it in their finally blocks before
     * releasing the handler.
     */
    public synchronized void removeCancelListener (ICancelable listener, 
            ExecutionEnvironment theExecutionEnvironment)
    {
        theExecutionEnvironment.getCancelManager().removeCancelHandler(listener);
    }

    /**
     * Does nothing; cancellation of running calls goes through the handlers registered by
     * addCancelListener, not through this object.
     */
    public void cancel() throws CancelUnsuccessfulException
    {
    }
    
    /**
     * Always throws, so a cancel request addressed to the provider itself is reported as
     * unsuccessful.
     */
    public synchronized void cancel(CancelRequestSourceEnum cancelSource) throws CancelUnsuccessfulException
    {
        throw new CancelUnsuccessfulException();
    }
    
    /**
     * Only marks the provider as released and logs; each handler is released by the method that
     * created it, not here.
     */
    public void releaseImpl()
    {
        if(released.compareAndSet(false, true))
        {
            if (SBWODPLog.isOn("Metadata", LogLevel.TRACE))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.TRACE, "Releasing SBWODPMetadataProvider");
            }
        }
    }
    
    public Locale getRunLocale()
    {
        return runLocale;
    }

    /**
     * Not supported: logs a warning and returns the immutable empty list, so callers must not add
     * to the result.
     */
    public List<ActionRecord> getActions( IRestrictions restrictions )
    {
        if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
        {
            SBWODPLog.getLogger("Metadata").
                log(LogLevel.WARN, "SBWODPMetadataProvider does not support getActions");
        }

        return Collections.emptyList();
    }

    /**
     * Not supported; same warning-and-empty-list behaviour as getActions.
     */
    public List<AliasRecord> getAliases( IRestrictions restrictions )
    {
        if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
        {
            SBWODPLog.getLogger("Metadata").
                log(LogLevel.WARN, "SBWODPMetadataProvider does not support getAliases");
        }

        return Collections.emptyList();
    }

    /**
     * Lists the installed languages through RS_UNI_INSTALLED_LANGU_GET. Unlike the other getters
     * it requires no restriction and does not call resolveEffectiveDate, so the connection's key
     * date is left as it is.
     */
    @Override
    public List<String> getDatasourceLocales(
            ExecutionEnvironment theExecutionEnvironment, SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        // The handler is created inside the try so the finally block releases it even when
        // registration or the call fails; the null check there covers a failing constructor.
        try 
        {
            metadataHandler = new SBWODPMetadataHandler(this, connection,
                    "RS_UNI_INSTALLED_LANGU_GET");
            addCancelListener(metadataHandler, theExecutionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getLocales restrictions: "
                            + restrictions.toString());
            }
            
            return metadataHandler.getLocales(restrictions);
        }
        catch (SBWODPException ex)
        {
            // SBWODPException is logged at ERROR and rethrown unchanged; other runtime exceptions
            // pass through unlogged, though the finally block still unregisters and releases the
            // handler.
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, 
                   "SBWODPMetadataProvider.getDatasourceLocales failed: ", ex);
            throw ex;
        }
        finally
        {
            // Unregistering before release means the cancel manager no longer refers to the
            // handler by the time it is released.
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, theExecutionEnvironment);
                metadataHandler.release();
            }
        }
    }
    
    /**
     * Lists catalogs through BAPI_MDPROVIDER_GET_CATALOGS; no restriction is required, but the
     * connection's key date is set to the requested or current date before the call.
     */
    @Override
    public List<CatalogRecord> getCatalogs(
            ExecutionEnvironment theExecutionEnvironment, SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            resolveEffectiveDate(restrictions, connection, theExecutionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection,
                    "BAPI_MDPROVIDER_GET_CATALOGS");
            addCancelListener(metadataHandler, theExecutionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getCatalogs restrictions: "
                            + restrictions.toString());
            }
            
            return metadataHandler.getCatalogs(restrictions);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getCatalogs failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, theExecutionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Lists the cubes of one catalog through BAPI_MDPROVIDER_GET_CUBES; the CATALOG restriction
     * must be non-empty.
     */
    @Override
    public List<CubeRecord> getCubes(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG);
            if (null == catalogName || catalogName.length() == 0)
            {
                // throwRestrictionMissing never returns normally, so a missing catalog stops the
                // method before a handler exists and the finally block has nothing to release.
                throwRestrictionMissing(RestrictionType.CATALOG);
            }
            
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_CUBES");
            addCancelListener(metadataHandler, executionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getCubes restrictions: "
                            + restrictions.toString());
            }
            
            return metadataHandler.getCubes(restrictions, executionEnvironment);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getCubes failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Returns the default measure of one cube; both CATALOG and CUBE must be non-empty.
     */
    @Override
    public String getCubeDefaultMeasure(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG);
            if (null == catalogName || catalogName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CATALOG);
            }
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            
            // The default measure is read through a handler bound to the hierarchies function
            // module, not a measures one.
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_HIERARCHYS");
            addCancelListener(metadataHandler, executionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getCubeDefaultMeasure restrictions: "
                            + restrictions.toString());
            }
            
            // Passes the cube name first and the catalog name second, the reverse of the order
            // they were validated in.
            return metadataHandler.getDefaultMeasureExternal(cubeName, catalogName, executionEnvironment);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getCubeDefaultMeasure failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Lists dimensions through BAPI_MDPROVIDER_GET_DIMENSIONS; only the CUBE restriction is
     * required, and the environment is passed on with the restrictions.
     */
    @Override
    public List<DimensionRecord> getDimensions(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_DIMENSIONS");
            addCancelListener(metadataHandler, executionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getDimensions restrictions: "
                        + restrictions.toString());
            }
            
            return metadataHandler.getDimensions(restrictions, executionEnvironment);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getDimensions failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Lists hierarchies; requires a non-empty CUBE and DIMENSION_UNIQUE_NAME before the key date
     * is aligned and the hierarchies handler is called.
     */
    @Override
    public List<HierarchyRecord> getHierarchies(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }

            // Read without a default, and an empty string counts as missing just like null.
            String dimName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
            if (null == dimName || dimName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.DIMENSION_UNIQUE_NAME);
            }

            resolveEffectiveDate(restrictions, connection, executionEnvironment);

            metadataHandler = new SBWODPMetadataHandler(this, connection,
                    "BAPI_MDPROVIDER_GET_HIERARCHYS");
            addCancelListener(metadataHandler, executionEnvironment);

            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getHierarchies restrictions: "
                            + restrictions.toString());
            }

            return metadataHandler.getHierarchy(restrictions, executionEnvironment);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getHierarchies failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Lists levels through BAPI_MDPROVIDER_GET_LEVELS; requires CUBE and DIMENSION_UNIQUE_NAME,
     * like getHierarchies.
     */
    @Override
    public List<LevelRecord> getLevels(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            
            String dimName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
            if (null == dimName || dimName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.DIMENSION_UNIQUE_NAME);
            }
            
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_LEVELS");
            addCancelListener(metadataHandler, executionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getLevels restrictions: "
                            + restrictions.toString());
            }
            
            // The levels call receives only the restrictions, not the execution environment.
            return metadataHandler.getLevels(restrictions);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getLevels failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Macros are not supported; returns the immutable empty list without logging.
     */
    public List<MacroRecord> getMacros( IRestrictions restrictions )
    {
        return Collections.emptyList();
    }

    /**
     * Lists measures through BAPI_MDPROVIDER_GET_MEASURES; only the CUBE restriction is required.
     */
    @Override
    public List<MeasureRecord> getMeasures(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_MEASURES");
            addCancelListener(metadataHandler, executionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getMeasures restrictions: "
                            + restrictions.toString());
            }
            
            return metadataHandler.getMeasures(restrictions, executionEnvironment);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getMeasures failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Returns members by one of two routes. When isMDXQuery, isReplacementVariableUsedFor or the
     * DESCENDANTS check selects MDX, a member query runs against the cube object and its axis-0
     * tuples become records. Otherwise the restrictions are adjusted in place and passed to a
     * GET_MEMBERS handler, with a fast path, one retry for error 012, level-name completion and an
     * optional local search filter. JBapiSAPException errors are mapped to SBWODPException message
     * keys.
     */
    @Override
    public List<MemberRecord> getMembers(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        // Declared before the try so the JBapiSAPException handler can build its message from
        // them; dimUName and hierUName may later be overwritten from the returned member records.
        String memUName = null;
        String hierUName = null;
        String dimUName = null;
        String levelUName = null;
        ICube cube = null;
        try 
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
            dimUName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
            levelUName = (String)restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
            memUName =  (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
            @SuppressWarnings("unchecked")
			EnumSet<TreeOperatorEnum> treeOpSet = (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP, null);
            
            // Tree operators act relative to a member, so a TREEOP restriction without a non-empty
            // member unique name is rejected.
            if ((null == memUName || memUName.length() == 0) && treeOpSet != null)
            {
                throwRestrictionMissing(RestrictionType.MEMBER_UNIQUE_NAME);
            }

            // The cube object is optional; without it the MDX routes are never chosen and level
            // names are completed from loaded level records instead of the cube model.
            cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
            MASearchCriteria searchCriteria = null;
            boolean containsSelf = false;

            boolean isMDXQuery;
            boolean isReplacementVariablesUsedForCube;
            // The raw KEY_DATE string is kept for the MDX query; the MDX route never calls
            // resolveEffectiveDate, so the connection's key date is left unchanged there.
            String effectiveDate = (String) restrictions.getValueOf(RestrictionType.KEY_DATE, null);
			isMDXQuery = isMDXQuery(restrictions, connection, executionEnvironment);
            isReplacementVariablesUsedForCube = isReplacementVariableUsedFor(restrictions);
            // The DESCENDANTS route needs a cube object, DESCENDANTS among the tree operators,
            // USE_METADATA_CALL_ONLY not set, the named hierarchy present in the cube and more
            // than two levels in it.
            boolean useMDXForDescendantsFunc = cube != null && treeOpSet != null && treeOpSet.contains( TreeOperatorEnum.DESCENDANTS );
            if ( useMDXForDescendantsFunc ) {
            	// Do not use MDX for DESCENDANTS function if
            	// tree operator Descendants was specified explicitly in Cube Catalogue
            	Boolean useMetadatCallOnly = restrictions.getValueOf(RestrictionType.USE_METADATA_CALL_ONLY, Boolean.FALSE);
            	IHierarchy hierarchy = cube.getHierarchy( hierUName );
            	// Example: a hierarchy with three levels and DESCENDANTS requested goes to MDX,
            	// while one with two levels stays on the handler route.
            	useMDXForDescendantsFunc = useMetadatCallOnly == Boolean.FALSE && 
            							  hierarchy != null && 
            	                          hierarchy.getLevelCount() > 2;
            }
            // Each MDX route ends inside this block, either by returning the converted list or by
            // throwing, so the handler code below runs only when none of the three conditions
            // holds.
            if (isMDXQuery || isReplacementVariablesUsedForCube || useMDXForDescendantsFunc) {
            	MemberQuery memberQuery;
            	// Without a member name the query lists the members of a level; when no level name
            	// is given, the hierarchy unique name is passed as the level name.
            	if (memUName == null || memUName.length() == 0) {
            		memberQuery = (MemberQuery) CustomQueryFactory.createCustomQuery("MemberQueryBasedOnLevel", cube);
            		if (levelUName != null && levelUName.length() != 0) {
            			((MemberQueryBasedOnLevel) memberQuery).setLevelName(levelUName);
            		}
            		else {
            			((MemberQueryBasedOnLevel) memberQuery).setLevelName(hierUName);
            		}
            	}
            	else {
            		// With a member name the query starts from that member; the tree operator set
            		// is cloned, so the query holds its own EnumSet instead of the one in the
            		// restrictions.
            		memberQuery = (MemberQuery) CustomQueryFactory.createCustomQuery("MemberQueryBasedOnMUN", cube);
            		((MemberQueryBasedOnMUN) memberQuery).setMemberUName(memUName);
            		if (treeOpSet != null) {
            			((MemberQueryBasedOnMUN) memberQuery).setOperations( treeOpSet.clone() );
            		}
            		// Descendants options are passed only on the DESCENDANTS route; either value
            		// may be null when its restriction is absent.
            		if (useMDXForDescendantsFunc) {
            			// Get results with descendants only if 'Descendants' function of MDX was specified in Cube Catalogue
                        Integer descRangeFlag = (Integer)restrictions.getValueOf(RestrictionType.DESCENDANTSOPT, null);
                        Integer levelDistance = (Integer)restrictions.getValueOf(RestrictionType.DESCENDANTSLEVELDISTANCE, null); 
            			((MemberQueryBasedOnMUN) memberQuery).setDescendantsFunctionOptionParameter(descRangeFlag, levelDistance);
            		}
            	}
            	// Non-empty is requested only when null suppression is on, which is the default
            	// when unset, and the route came from isMDXQuery or replacement variables; the
            	// DESCENDANTS-only route always runs without it.
            	Boolean supressNulls = restrictions.getValueOf(RestrictionType.SUPRESS_NULLS, Boolean.TRUE);
            	if (supressNulls == Boolean.TRUE && (isMDXQuery || isReplacementVariablesUsedForCube)) {
            		memberQuery.setNonEmpty(true);
            	}
            	else {
            		memberQuery.setNonEmpty(false);
            	}
                // The same property set built here is printed into the query and later used to
                // fill properties that the MDX result lacks.
                SBWODPDimensionProperties dimensionProperties = new SBWODPDimensionProperties(restrictions);
                String theDimensionProperties = dimensionProperties.printProperties();
                String variables = (String) restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
                memberQuery.setDimensionProperties(theDimensionProperties);
                // Non-empty variable values get the SAP_VARIABLES prefix; null or empty values are
                // passed on as given.
                if (variables != null && variables.length() != 0) {
                	variables = SBWODPMetadataProvider.SAP_VARIABLES + variables;
                }
            	memberQuery.setVariables(variables);
            	// The query gets the raw KEY_DATE value, or null when none was requested.
            	memberQuery.setKeyDate(effectiveDate);
            	IHybridResultSet queryResult = null;
            	XIterator membersIterator = null;
            	// The pushed data context is popped in the outer finally even when execution or
            	// conversion fails; the iterator is released in the inner finally, before the
            	// result set is released.
            	XDataContext dataContext = executionEnvironment.pushDataContext();
            	try {
                	// execute SQ
            		queryResult = memberQuery.execute(dataContext);
            		// get members
            		try {
            			// Members sit on axis 0 of the result; the cube's own name, not the CUBE
            			// restriction, becomes the record's cube name.
            			membersIterator = queryResult.getAxisIterator(0);
            			List<MemberRecord> list = getMemberRecords(membersIterator, cube.getName(), 
            					dimensionProperties.getDimensionProperties());
            			return list;
            		}
            		finally {
            			if (null != membersIterator) {
            				membersIterator.release();
            			}
            		}
            	}
            	finally {
            		executionEnvironment.popDataContext(dataContext);
            		if (null != queryResult) {
            			queryResult.release();
            		}
            	}
            }
            // Handler route: as in the other getters, the connection's key date is aligned before
            // the GET_MEMBERS handler is created.
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_MEMBERS");
            addCancelListener(metadataHandler, executionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getMembers restrictions: "
                            + restrictions.toString());
            }
            
            List<MemberRecord> members;
            // A non-empty PPDS_CODES restriction switches to lookup by those codes; the
            // restriction is removed from the caller's restriction set first, so it is gone for
            // any later use of the same set.
            @SuppressWarnings("unchecked")
			Collection<String> resPPDSCodes = (Collection<String>)restrictions.getValueOf(RestrictionType.PPDS_CODES);
            if( resPPDSCodes != null && resPPDSCodes.size() > 0)
            {
            	restrictions.remove(RestrictionType.PPDS_CODES);
            	members = metadataHandler.getMembersFromPPDSCodes(restrictions,
            		    resPPDSCodes, executionEnvironment);
            } 
            else 
            {
	            // memberRestrictions stays null unless a member search is present, in which case
	            // the handler receives one restriction per search value.
	            List<SAPBWGenerateRestriction> memberRestrictions = null;
            
	            // A VARIABLE restriction takes precedence; otherwise the MA adjustment runs only
	            // when there is neither a level unique name nor a member search. Both adjustments
	            // change the restrictions in place.
	            if (hasVariableRestriction(restrictions))
	            {
	                // We only wish to know the default VALUE of the variable, so alter the restrictions to find a roots presence
	            	modifyRestrictionForVariable(restrictions, connection);
	            } 
	            else if (levelUName == null && !hasSearchRestriction(restrictions))
	            {
	            	// Modify restriction if only left those parameters which SBWODP supports.
	            	modifyRestrictionForMARequest(restrictions, connection);
	            }
            
	            // containsSelf is recorded here so the local search filter further down can keep
	            // or drop the start member.
	            if(hasSearchRestriction(restrictions))
	            {
	                searchCriteria = (MASearchCriteria)restrictions.getValueOf(RestrictionType.MEMBERSEARCH, null);

	                if (treeOpSet != null)
	                {
	                    containsSelf = treeOpSet.contains(TreeOperatorEnum.SELF);
	                }

	                // Fails with ERR_SEARCH_RESTRICTION for searches on properties other than the
	                // caption that are not member filter criteria.
	                memberRestrictions = createRestrictionForValues(searchCriteria);
	            }
            
	            if (SBWODPLog.isOn("Metadata", LogLevel.INFO) 
	            		&& memberRestrictions != null)
	            {
	            	SBWODPLog.getLogger("Metadata").
	            	log(LogLevel.INFO, 
	            			"SBWODPMetadataProvider.getMembers search restrictions: "
	            			+ memberRestrictions.toString());
	            }
            
	            //----------  Use fast fetch if applicable.  ----------        
	            if (canUseFastGetMemberMetadata(restrictions)) 
	            {
	            	// The fast path returns directly, so its records skip level-name completion
	            	// and the search filter below, and any search restrictions built above are not
	            	// passed to it.
	            	return metadataHandler.fastGetMemberMetadata(restrictions, executionEnvironment);
	            }
	            //-------------------------------------------------------------      
            
	            try 
	            {
	            	// The false argument marks the first attempt; the retry below passes true.
	            	members = metadataHandler.getMembers(restrictions, memberRestrictions, false, executionEnvironment);
	            } 
	            catch (JBapiSAPException e)
	            {
	                //This call is for the error:
	                //BAPI Error Code: 012 Message: Cannot find dimension : ---
	                //because sometimes the uniquename of dimension doesn't contain the cube name
	                if(e.getErrorKey().equals("012"))
	                {
	                    // Error 012 is retried only when the cube name contains a slash and no
	                    // member unique name is given; every other case rethrows, and the outer
	                    // handler maps the error to a message key.
	                    int index = cubeName.indexOf("/");
	                    if (index == -1) 
	                    {
	                        throw e;
	                    }
	                    //if memUName is not null, then we cannot retrive the metatdata from 
	                    //catalogname + / + cubeName
	                    //However, we can do it for member null case which includes dimensions
	                    //and hierarchies.
	                    if (memUName != null) 
	                    {
	                        // Member lookups cannot use the combined catalog and cube form, so a
	                        // request naming a member rethrows instead of retrying.
	                        throw e;
	                    }
	                
	                    if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
	                    {
	                        SBWODPLog.getLogger("Metadata").
	                        log(LogLevel.WARN, 
	                                "SBWODPMetadataHandler.getMembers: Dimension not found, retrying");
	                    }
	                
	                    //we will try again with the combination: catalogname + / + cubeName even though
	                    //it is not correct.
	                    SBWODPMetadataHandler metadataHandler1 = new SBWODPMetadataHandler(this, connection, 
	                    "BAPI_MDPROVIDER_GET_MEMBERS");
	                    addCancelListener(metadataHandler1, executionEnvironment);
	                    // The retry uses its own handler; the first handler is still unregistered
	                    // and released by the method's finally block.
	                    members = metadataHandler1.getMembers(restrictions, memberRestrictions, true, executionEnvironment);
	                    removeCancelListener(metadataHandler1, executionEnvironment);
	                    metadataHandler1.release();
	                }
	                else
	                {
	                    throw e;
	                }
	            }
            }
                                        
            //Add the Level Unique Name Property to any member record. 
            if( cube != null && !isMDXQuery)
            {
                // With a cube object, each record's level unique name comes from determineLevel,
                // which finds the hierarchy from the member's unique name at the connection's
                // effective date.
                for( MemberRecord memberRecord : members )
                {
                    int levelNumber = memberRecord.getLevelNumber();
                    dimUName = memberRecord.getDimensionUniqueName();
                    String memberUName = memberRecord.getUniqueName();

                    // determineLevel is called once per record, so long member lists resolve the
                    // hierarchy repeatedly.
                    ILevel level = determineLevel(cube, levelNumber, dimUName, memberUName, connection.getEffectiveDate());

                    memberRecord.setLevelUniqueName( level.getUniqueName() );
                }
            }
            else if( !isMDXQuery && members.size()>0 )
            {
                 // Without a cube object the level list is loaded once, using the dimension and
                 // hierarchy of the first record for every record, and each record's level number
                 // indexes that list.
                 SBWODPMetadataHandler metadataHandler1 = null;
                 resolveEffectiveDate(restrictions, connection, executionEnvironment);
                 
                 //Look up the level map.
                 dimUName = members.get(0).getDimensionUniqueName();
                 // Taking the hierarchy from the first record assumes all returned members share
                 // one hierarchy.
                 hierUName = members.get(0).getHierarchyUniqueName();
                          
                 metadataHandler1 = new SBWODPMetadataHandler(this, connection, 
                                "BAPI_MDPROVIDER_GET_MEMBERS");
                 addCancelListener(metadataHandler1, executionEnvironment);
                 List<LevelRecord> levels = metadataHandler1.loadLevels(cubeName,
                                    dimUName, hierUName, executionEnvironment);
                 removeCancelListener(metadataHandler1, executionEnvironment);
                 metadataHandler1.release();
                        
                 //Lookup the level name based on the member rec.
                 for( MemberRecord memberRecord : members )
                 {
                     // An empty level list leaves every record's level unique name unset instead
                     // of failing.
                     if (!levels.isEmpty())
                     {
                    	 LevelRecord level;
                    	 try
                    	 {
                    		 // Example: level number 2 with a three-entry list takes the third
                    		 // entry; number 3 raises ERR_INVALID_LEVEL_NO carrying the value "3".
                    		 level = levels.get(memberRecord.getLevelNumber());
                    	 }
                    	 catch (IndexOutOfBoundsException e)
                    	 {
                    		 throw new SBWODPException(
                    				 SBWODPMessageKeys.ERR_INVALID_LEVEL_NO, 
                    				 String.valueOf(memberRecord.getLevelNumber()) );
                    	 }

                         memberRecord.setLevelUniqueName( level.getUniqueName() );
                     }
                 }
             }

            //Sometimes SAP would return all the members JBAPI is not really doing the search.
            //For the strings and date the search is case sensitive.
            //For the numerical is doing the search to match search operator and search conlumn.
            if(searchCriteria != null)
            {
                // Results are filtered locally when the search is case sensitive or combines its
                // values with AND; case-insensitive OR searches return the handler's list
                // unchanged.
                if(searchCriteria.getCaseInsensitive() == false 
                        || searchCriteria.getOperator() == MABlockConstraint.Operation.AND)
                {   
                    SBWODPMemberSearch meberSearchHelper = 
                        new SBWODPMemberSearch(searchCriteria, containsSelf);
                    
                    return meberSearchHelper.foundMembers(members, 
                                    searchCriteria);
                }
            }
            
            return members;
        } 
        catch (JBapiSAPException be)
        {
            // For error 520 the member name in the message is rebuilt as a V5 unique name when the
            // cube has the requested hierarchy; otherwise the raw MEMBER_UNIQUE_NAME value is
            // reported.
            if(be.getErrorKey().equals("520"))
            {        
            	// dimUName here is the value last assigned in the try, which may come from a
            	// member record rather than the restriction.
            	if( cube != null )
            	{
                	// get hierarchy unique name from cube
	            	IHierarchy hierarchy = cube.getDimension(dimUName).getHierarchy(hierUName);
	            	if( hierarchy != null ){
	            		// if hierarchy exists in cube; create member unique name
		            	memUName = UniqueNameGenerator.createMemberV5UniqueName(hierarchy, memUName);
	            	}
            	}
                throw new SBWODPException(SBWODPMessageKeys.ERR_INVALID_MEMBER_NAME, memUName);
            }
            else if(be.getErrorKey().equals("012"))
            {        
                throw new SBWODPException(SBWODPMessageKeys.ERR_CANNOT_FIND_DIMENSION, dimUName);
            }
            else if(be.getErrorKey().equals("RFC_ERROR_SYSTEM_FAILURE"))
            {        
                // System failures, error 037 and any other key all map to ERR_BAPI_GET_MEMBERS,
                // and the new exception does not carry the original one.
                throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_GET_MEMBERS);
            }
            else if(be.getErrorKey().equals("037"))
            {        
                throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_GET_MEMBERS);
            }
            throw new SBWODPException(SBWODPMessageKeys.ERR_BAPI_GET_MEMBERS);
        }
        catch (SBWODPException ex)
        {
            // Exceptions thrown inside the JBapiSAPException handler above are not caught by this
            // sibling clause, so only SBWODPException raised in the try body itself is logged
            // here.
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getMembers failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Not supported; logs a warning and returns the immutable empty list.
     */
    public List<NamedSetRecord> getNamedSets( IRestrictions restrictions )
    {
        if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
        {
            SBWODPLog.getLogger("Metadata").
                log(LogLevel.WARN, "SBWODPMetadataProvider does not support getNamedSets");
        }

        return Collections.emptyList();
    }

    /**
     * Not supported; logs a warning and returns the immutable empty list, like getNamedSets.
     */
    public List<MemberRecord> getNamedSetMembers( IRestrictions restrictions )
    {
        if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
        {
            SBWODPLog.getLogger("Metadata").
                log(LogLevel.WARN, "SBWODPMetadataProvider does not support getNamedSetMembers");
        }

        return Collections.emptyList();
    }

    /**
     * Not supported; logs a warning and returns the immutable empty list of level names.
     */
    public List<String> getNamedSetLevelUniqueNames( IRestrictions restrictions )
    {
        if (SBWODPLog.isOn("Metadata", LogLevel.WARN))
        {
            SBWODPLog.getLogger("Metadata").
                log(LogLevel.WARN, "SBWODPMetadataProvider does not support getNamedSetLevelUniqueNames");
        }

        return Collections.emptyList();
    }

    /**
     * Lists properties through BAPI_MDPROVIDER_GET_PROPERTIES; only the CUBE restriction is
     * required and the environment is not passed on.
     */
    @Override
    public List<PropertyRecord> getProperties(
            ExecutionEnvironment theExecutionEnvironment, SBWODPConnection connection,
            IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            
            resolveEffectiveDate(restrictions, connection, theExecutionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_PROPERTIES");
            addCancelListener(metadataHandler, theExecutionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getProperties restrictions: "
                            + restrictions.toString());
            }
            
            return metadataHandler.getProperties(restrictions);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getProperties failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, theExecutionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Lists variables through BAPI_MDPROVIDER_GET_VARIABLES; only the CUBE restriction is
     * required.
     */
    @Override
    public List<VariableRecord> getVariables(
            ExecutionEnvironment executionEnvironment,
            SBWODPConnection connection, IRestrictions restrictions)
    {
        SBWODPMetadataHandler metadataHandler = null;
        try 
        {
            String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
            if (null == cubeName || cubeName.length() == 0)
            {
                throwRestrictionMissing(RestrictionType.CUBE);
            }
            
            resolveEffectiveDate(restrictions, connection, executionEnvironment);
            
            metadataHandler = new SBWODPMetadataHandler(this, connection, 
                    "BAPI_MDPROVIDER_GET_VARIABLES");
            addCancelListener(metadataHandler, executionEnvironment);
            
            if (SBWODPLog.isOn("Metadata", LogLevel.INFO))
            {
                SBWODPLog.getLogger("Metadata").
                    log(LogLevel.INFO, 
                        "SBWODPMetadataProvider.getVariables restrictions: "
                            + restrictions.toString());
            }
            
            return metadataHandler.getVariables(restrictions, executionEnvironment);
        }
        catch (SBWODPException ex)
        {
            SBWODPLog.getLogger("Metadata").
               log(LogLevel.ERROR, "SBWODPMetadataProvider.getVariables failed: ", ex);
            throw ex;
        }
        finally
        {
            if (metadataHandler != null)
            {
                removeCancelListener(metadataHandler, executionEnvironment);
                metadataHandler.release();
            }
        }
    }

    /**
     * Makes the connection's key date equal to the requested KEY_DATE, converted to SAP format, or
     * to today's date when none is given, making back-end calls only when needed. A connection
     * with no cached date reads it once through getKeyDate; setKeyDate then runs only when the
     * requested date differs from the cached one. Example: a cached date equal to the request
     * causes no call, while a different one causes one set call and updates the cache.
     */
    public void resolveEffectiveDate(
            IRestrictions restrictions, 
            SBWODPConnection connection, 
            ExecutionEnvironment executionEnvironment) 
        throws SBWODPException
    {
        String effectiveDate = (String)restrictions.getValueOf(RestrictionType.KEY_DATE, null);
        String cDate = connection.getEffectiveDate();
        String date, currentDate;
        
        // Today's date in SAP format is the default when no KEY_DATE restriction is given.
        currentDate = SBWODPUtility.DateUtils.getLocalDateInSAPFormat();

        if (effectiveDate != null) 
        {
            date = SBWODPUtility.DateUtils.convertDateToSAPDateFormat(effectiveDate);
        } 
        else 
        {
            date = currentDate;
        }        

        if (cDate == null) 
        {
            // The first use of a connection fetches its key date from the back end and caches it
            // on the connection, so later calls compare against the cache without a round trip.
            cDate = getKeyDate(connection, executionEnvironment);            
            connection.setEffectiveDate(cDate);
        }

        // The connection's key date changes only when the requested date differs from it, and
        // the stored date is updated only after the set call succeeds.
        if (date.compareTo(cDate) != 0) 
        {
            // The cached date is updated only after setKeyDate returns, so a failed set leaves the
            // old date in place.
            setKeyDate(connection, date, executionEnvironment);
            connection.setEffectiveDate(date);
        }
    }

    /**
     * Runs BAPI_MDPROVIDER_SET_KEY_DATE on a dedicated handler that is registered as a cancel
     * listener for the duration of the call and released afterwards.
     */
    protected void setKeyDate(
            SBWODPConnection connection, String keyDate, 
            ExecutionEnvironment executionEnvironment) 
        throws SBWODPException
    {
        SBWODPMetadataHandler metadataHandler = 
            new SBWODPMetadataHandler(this, connection,
                    "BAPI_MDPROVIDER_SET_KEY_DATE");
        addCancelListener(metadataHandler, executionEnvironment);
        
        metadataHandler.setKeyDate(keyDate);
        
        removeCancelListener(metadataHandler, executionEnvironment);
        metadataHandler.release();
    }

    /**
     * Reads the connection's current key date through BAPI_MDPROVIDER_GET_KEY_DATE on a dedicated
     * handler; resolveEffectiveDate calls it only when the connection has no cached date.
     */
    private String getKeyDate(SBWODPConnection connection, ExecutionEnvironment executionEnvironment) throws SBWODPException
    {
        SBWODPMetadataHandler metadataHandler = 
            new SBWODPMetadataHandler(this, connection,
                    "BAPI_MDPROVIDER_GET_KEY_DATE");
        addCancelListener(metadataHandler, executionEnvironment);
        
        String ret = metadataHandler.getKeyDate();
        
        removeCancelListener(metadataHandler, executionEnvironment);
        metadataHandler.release();

        return ret;
    }

    /**
     * True when a VARIABLE restriction is present at all, whatever its string value.
     */
    private boolean hasVariableRestriction(IRestrictions restrictions)
    {
        String strVal = (String)restrictions.getValueOf(RestrictionType.VARIABLE, null);
        if (strVal != null)
             return true;

        return false;
    }

    /**
     * True when a MEMBERSEARCH restriction is present, whatever its criteria.
     */
    private boolean hasSearchRestriction(IRestrictions restrictions)
    {
        MASearchCriteria strVal = (MASearchCriteria)restrictions.getValueOf(RestrictionType.MEMBERSEARCH, null);
        if (strVal != null)
            return true;

        return false;
    }

    /**
     * Prepares a variable's member request in place. A default hierarchy, one whose name equals
     * the dimension name, is reduced to level 1 with paging reset and tree operators removed; any
     * other hierarchy goes straight to the MA adjustment.
     */
    private void modifyRestrictionForVariable(IRestrictions restrictions, SBWODPConnection connection) throws SBWODPException
    {
        String dimUName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);

        //only support this type of call for default hierarchy
        if (dimUName != null && hierUName != null) 
        {
            // for Variables: the JBapi and SAPProvider code default hierachres to dimension name
            // when MD calls are made.
            // If this is a defaut hierarchy check then we know when we are dealing with
            // a dimension.  Knowing is important because a dimension is replace with '.' 
            // in the Dim:Hier operatrion complicating things for use.
            // If it's not a default hierarchy then we know it's NOT a dimension
            if (dimUName.equals(hierUName)) 
            {
                //set the hierarchy level to 1
                restrictions.replace(RestrictionType.LEVEL_NUMBER, 1);

                //also we need to remove from/to/TreeOp restrictions.
                int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
                // Paging values are reset to 0 only when non-zero, so an absent FROM or SIZE stays
                // absent.
                int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(0));
                if (from != 0) restrictions.replace(RestrictionType.FROM, 0);
                if (size != 0) restrictions.replace(RestrictionType.SIZE, 0);
                @SuppressWarnings("unchecked")
				EnumSet<TreeOperatorEnum> treeOp = (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP, null);
                // EnumSet keeps TREEOP unordered; the restriction is removed only when present.
                if (treeOp != null) restrictions.remove(RestrictionType.TREEOP);
            }
            // For the default hierarchy LEVEL_NUMBER is already 1 here, so the MA adjustment
            // leaves the restrictions unchanged; for another hierarchy it may set level 0 and drop
            // TREEOP.
            modifyRestrictionForMARequest(restrictions, connection);
        }
        else 
        {
            // Variable lookups need both a dimension and a hierarchy name; if either is missing
            // the method fails with ERR_RESTRICTION.
            throw new SBWODPException(SBWODPMessageKeys.ERR_RESTRICTION);
        }
    }

    /**
     * Rewrites a request into the form the member call supports: applies only when no level
     * number, a dimension, a hierarchy and no member name are given. Example: dimension [D] with
     * hierarchy [D] gets LEVEL_NUMBER 1, while hierarchy [H] under [D] gets 0; in both cases
     * TREEOP is removed. Any other combination is left as it is.
     */
    private void modifyRestrictionForMARequest(IRestrictions restrictions, SBWODPConnection connection) throws SBWODPException
    {
        String dimUName = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        String memUName = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
        // A missing LEVEL_NUMBER reads as -1, which is what marks the request for rewriting.
        int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));
        
        //We support MA requests with the combination: dimension, hierarchy and level number.
        if (levelNumber == -1 && dimUName != null && hierUName != null && memUName == null)
        {
            // A hierarchy named like its dimension is the default hierarchy, whose members start
            // at level 1 rather than 0.
            if (dimUName.equals(hierUName))
            {
                restrictions.replace(RestrictionType.LEVEL_NUMBER, 1);
                levelNumber = 1;
            }
            else 
            {
                restrictions.replace(RestrictionType.LEVEL_NUMBER, 0);
                levelNumber = 0;
            }

            //Tree operator are not supported.
            restrictions.remove(RestrictionType.TREEOP);
        }
    }

    /**
     * Turns a member search into one SAPBWGenerateRestriction per search value, all sharing the
     * search condition and property name. Duplicate values produce duplicate restrictions, and an
     * empty value list yields an empty list.
     */
    private List<SAPBWGenerateRestriction> createRestrictionForValues(MASearchCriteria searchCriteria) throws SBWODPException
    {
        MARequestedPropertiesEnum enumProperty = searchCriteria.getProperty();
        //if this is a property search or caption search use
        if (!(searchCriteria instanceof MemberFilterCriteria) && enumProperty != MARequestedPropertiesEnum.CAPTION)
        {
            // Only member filter criteria or caption searches are accepted; searches on any other
            // property fail here.
            throw new SBWODPException(SBWODPMessageKeys.ERR_SEARCH_RESTRICTION);        
        }
        
        List<String> searchValues = searchCriteria.getSearchValues();
        List<SAPBWGenerateRestriction> searchRestrictions = new ArrayList<SAPBWGenerateRestriction>(searchValues.size());
        MASearchCriteria.SearchCondition condition = searchCriteria.getSearchCondition();
        String pUniqueName = null;

        // Dynamic properties are addressed by their plain name and all others by their property
        // unique name.
        if (searchCriteria.isDynamicProperty()) 
        {
            pUniqueName = searchCriteria.getPropertyName();
        } 
        else 
        {
             pUniqueName = searchCriteria.getPropertyUniqueName();
        }

        SAPBWGenerateRestriction sapRestriction;
        for (String value : searchValues)
        {
          sapRestriction = new SAPBWGenerateRestriction(value, condition, pUniqueName);
          searchRestrictions.add(sapRestriction);
        }
        return searchRestrictions;
    }

    /**
     * Always throws an XQERuntimeException naming the missing restriction type; callers still need
     * their own flow after it because the compiler treats the call as returning.
     */
    protected static void throwRestrictionMissing(RestrictionType restrictionType)
        throws XQERuntimeException
    {
        throw new XQERuntimeException(
        		XQEMessageKeys.MD_RestrictionMissing, restrictionType.toString());            
    }

    /**
     * Decides whether fastGetMemberMetadata can serve the request. It needs a non-empty dimension
     * enabled in the configuration, FROM and SIZE both explicitly 0, the default hierarchy (same
     * name as the dimension), non-empty cube and catalog names, and either level number 1 or a
     * single CHILDREN operator on a named member. Every other combination returns false.
     */
    private boolean canUseFastGetMemberMetadata(IRestrictions restrictions)
    {
        boolean result = false;

        // Following check specifies that we use
        // fastGetMemberMetadata() function only if this dimension
        // is supported by the fast member retrievals.
        String dimUname = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        if( null == dimUname || dimUname.length() == 0 )
        {
            return result; // false
        }

        if( !getUseFastGetMembers(dimUname) )
        {
            return result; // false
        }

        // We can only use fastGetMemberMetadata() function if
        // from and size are both 0.
        int from = restrictions.getValueOf(RestrictionType.FROM, Integer.valueOf(0));
        // An absent SIZE defaults to a non-zero value, so only an explicit SIZE of 0 passes the
        // following check.
        int size = restrictions.getValueOf(RestrictionType.SIZE, Integer.valueOf(Integer.MAX_VALUE-1));
        if( from != 0 || size != 0 )
        {
            return result; // false
        }

        String hirUname = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);

        // A non-default hierarchy, including a missing hierarchy name, rules out the fast path.
        if( !dimUname.equals(hirUname))
        {
            result = false; // not going to use fast members for hierarchy.
            return result; // false
        }
        
        int levelNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));
        String memUname =  (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME);
        @SuppressWarnings("unchecked")
		EnumSet<TreeOperatorEnum> treeOpSet = (EnumSet<TreeOperatorEnum>)restrictions.getValueOf(RestrictionType.TREEOP, null);
                
        //This logic should match the logic in the method fastGetMemberMetadata() 
        //and it is used to select between the old implementation and the fast orphaned parent logic
        if (levelNumber != -1)
        {
            // With a level number only level 1 qualifies; without one, exactly one tree operator,
            // CHILDREN, on a non-empty member name qualifies. Example: TREEOP {CHILDREN} on a
            // member passes, while {CHILDREN, SELF} fails.
            if (levelNumber != 1)
            {
                return result; // false
            }
        }
        else
        {
            // No level number and no single-operator member request means there is nothing the
            // fast path can answer.
            if (treeOpSet != null && treeOpSet.size() == 1 && null != memUname && memUname.length() != 0)
            {
                if( !treeOpSet.contains(TreeOperatorEnum.CHILDREN) )
                {
                    return result; // false
                }
            }
            else
            {
                return result; // false
            }
        }
                
        // fastGetMemberMetadata() requires that cube and catalog name
        // parameters are not null.
        String cubeName = (String)restrictions.getValueOf(RestrictionType.CUBE);
        String catalogName = (String)restrictions.getValueOf(RestrictionType.CATALOG);
        // The fast path needs both names, so an empty string fails just like null.
        if( null == cubeName || cubeName.length() == 0 ||
            null == catalogName || catalogName.length() == 0 )
        {
            return result; // false
        }
        
        result = true;
        return result;
    }

    /**
     * Checks whether fast member retrieval is configured for the given dimension.
     * It applies to all dimensions when enabled without a dimension list,
     * otherwise only to the listed dimensions.
     * @param dimName 
     * @return boolean True if SBWODPMetadataHandler.fastGetMemberMetadata() should be used otherwise False.
     */
    public boolean getUseFastGetMembers(String dimName)
    {
    	//get the list of dimensions for which we want to use SBWODPMetadataHandler.fastGetMemberMetadata().
    	SBWODPConfig config = SBWODPConfig.instance();
        // The on/off switch and the optional dimension list are both read from the shared
        // configuration on every call.
        boolean fastGetMembers = config.getUseFastGetMembers();
        List<String> dimList = config.getUseFastGetMembersFor();

        // With the feature on and no dimension list, every dimension qualifies; the list is
        // consulted only when it is non-empty, so contains never runs on null.
        if (fastGetMembers && (dimList == null || dimList.size() == 0)) 
        {
            return true;
        }
        
        // Names must match the dimension unique name exactly as stored in the list.
        if (fastGetMembers && dimList.contains(dimName))
        {
            return true;
        }   

        return false;
    }

    /**
     * Finds root members by adding the hierarchy's first loaded level as LEVEL_UNIQUE_NAME and
     * passing the restrictions to the single-argument getMembers overload; with no levels loaded
     * the restrictions are passed on unchanged. The hierarchy name is compared directly, so the
     * HIERARCHY_UNIQUE_NAME restriction is required.
     */
    @Override
    public List<MemberRecord> getHierarchyRootMembers(ExecutionEnvironment executionEnvironment,
                                      SBWODPConnection connection,
                                      IRestrictions restrictions)
    {
        String resCube = (String)restrictions.getValueOf(RestrictionType.CUBE);
        String resDUN  = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME);
        String resHUN  = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME);
                
        if (SBWODPLog.isOn("Metadata", LogLevel.INFO)) 
        {
            SBWODPLog.getLogger("Metadata").log(LogLevel.INFO, 
                    "SBWODPMetadataProvider.getHierarchyRootMembers restrictions: " + restrictions.toString());

        }
        
        //If the hier name is [Measures], we'll just return an empty list of members.
        if(resHUN.equals(MEASURES_STRING))
        {
            // [Measures] has no member hierarchy to walk, so no back-end call is made for it.
            return Collections.emptyList();
        }

        SBWODPMetadataHandler metadataHandler = null;
        // The key date is aligned before loadLevels runs on a GET_MEMBERS handler, which is
        // unregistered and released right after, before the members call.
        resolveEffectiveDate(restrictions, connection, executionEnvironment);
        metadataHandler = new SBWODPMetadataHandler(this, connection, 
                        "BAPI_MDPROVIDER_GET_MEMBERS");
        addCancelListener(metadataHandler, executionEnvironment);
        List<LevelRecord> levels = metadataHandler.loadLevels(
                                                resCube, resDUN, 
                                                resHUN, executionEnvironment);
        
        removeCancelListener(metadataHandler, executionEnvironment);
        metadataHandler.release();

        if (!levels.isEmpty())
        {
            // add is used rather than replace, so the level name is added to the caller's
            // restriction set.
            restrictions.add(
                        RestrictionType.LEVEL_UNIQUE_NAME, 
                        levels.get(0).getUniqueName()
                    );
        }
        
        // The level lookup runs first, so the delegated members call sees the root level name
        // among its restrictions.
        return getMembers(restrictions);
    }
    
    /**
     * Calculated members are not supported; returns the immutable empty list.
     */
    public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions restrictions)
    {
        return Collections.emptyList();
    }
    
    /**
     * True only when the given hierarchy is the dimension's default hierarchy, that default has at
     * most two levels and a single root, and the dimension's cardinality is above the configured
     * MDX member limit. Example: with a limit of 1000 and cardinality 5000 on such a default
     * hierarchy the result is true.
     */
    private boolean isMembersExceedLimit(IHierarchy hierarchy){
    	IDimension dim = hierarchy.getDimension();
    	IHierarchy defaultHierarchy = dim.getDefaultHierarchy();
    	int cardinality = dim.getCardinality();
    	// Deep or multi-root default hierarchies never count as exceeding the limit.
    	if (defaultHierarchy.getLevels().size() > 2 || defaultHierarchy.isMultiRoot()) {
    		return false;
    	}
        return hierarchy.getUniqueName().equals(defaultHierarchy.getUniqueName()) && 
        	   SBWODPConfig.instance().getMDXToRetrieveMembersLimit() < cardinality;
    }

	/**
	 * Decides whether members should come from an MDX query instead of the metadata call. It
	 * requires a cube object, metadata-only mode off, null suppression on, and a non-measures
	 * dimension. Tree operators SELF alone or any ANCESTORS, mandatory variables without values,
	 * and root-level requests on non-date dimensions all keep the metadata call. Otherwise MDX is
	 * chosen for date-type dimensions, default hierarchies above the member limit, or names listed
	 * in the MDX configuration.
	 */
	private boolean isMDXQuery(IRestrictions restrictions, SBWODPConnection connection,
			ExecutionEnvironment executionEnvironment) {
		boolean answer = false;
		ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
		Boolean useMetadatCallOnly = 
			restrictions.getValueOf(RestrictionType.USE_METADATA_CALL_ONLY, Boolean.FALSE);
        Boolean supressNulls = restrictions.getValueOf(RestrictionType.SUPRESS_NULLS, Boolean.TRUE);
		// Unboxing both flags means an explicit null value in either restriction would fail here;
		// absent restrictions take the defaults instead.
		if (cube != null && !useMetadatCallOnly && supressNulls) {
			String dimUName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
			 IDimension dimension = cube.getDimension(dimUName);
			// don't perform MDX query for measures, allow get member metadata call 
			if (dimension == null || dimension.isMeasuresDimension()) {
				// An unknown dimension name is treated like the measures dimension and stays on
				// the metadata call.
				return false;
			}
			@SuppressWarnings("unchecked")
			EnumSet<TreeOperatorEnum> treeOpSet = 
				(EnumSet<TreeOperatorEnum>) restrictions.getValueOf(RestrictionType.TREEOP, null);
			if (treeOpSet != null) {
     	            boolean containsSelf = treeOpSet.contains(TreeOperatorEnum.SELF);
     	            boolean containsAncestors = treeOpSet.contains(TreeOperatorEnum.ANCESTORS);
     	            // Example: {SELF} or {CHILDREN, ANCESTORS} stays on the metadata call, while
     	            // {SELF, CHILDREN} continues to the checks below.
     	            if ((containsSelf && treeOpSet.size() ==  1) || containsAncestors) {
     	            	// code base can successfully process the 'self' and 'ancestors' tree operator only  
     	        	    return answer;
     	            }
			}
			String variables = 
				(String) restrictions.getValueOf(RestrictionType.VARIABLES_VALUE, null);
			String hierUName = 
				(String) restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
			// The cube's variable list is scanned on every call; a null list counts as having no
			// mandatory variable.
			boolean hasMandatoryVariables = hasMandatoryVariables(cube.getVariables());
			IHierarchy hierarchy = dimension.getHierarchy(hierUName);
			// When the cube has a mandatory variable, MDX is considered only if variable values
			// are supplied; otherwise the answer stays false.
			if (!hasMandatoryVariables || 
				(hasMandatoryVariables && variables != null && variables.length() != 0)) {
	        	SBWODPInfoObjectCache iObjCache; 
		        // The info object cache supplies the date-type flag for the dimension, looked up
		        // by its bracket-free name; a missing entry counts as not date type.
		        iObjCache = SBWODPInfoObjectCache.getInstance(this);
		        String cubeName = (String) restrictions.getValueOf(RestrictionType.CUBE, null);
		    	boolean isDateType = false;
				// get information about whether the info object is date type
		        String dName = SBWODPUtility.SBWODPNameUtils.removeBrackets(dimUName);
		        SBWODPInfoObjDetails details = iObjCache.getDimensionDetails(connection, 
		                connection.getSystemKey(), cubeName, dName, executionEnvironment);
		        if (details != null) {
		        	isDateType = details.isDateType();
		        }
		    	String memUName = (String)restrictions.getValueOf(RestrictionType.MEMBER_UNIQUE_NAME, null);
		    	int levNumber = restrictions.getValueOf(RestrictionType.LEVEL_NUMBER, Integer.valueOf(-1));
		    	// perform MDX query when members are retrieved by calling get members or level members functions
		    	// or it is explicitly requested, else by members function
		    	// check if it is the root member
		    	if (!isDateType && memUName == null) {
		        	// Level 0 is the root level, so for non-date dimensions without a member name
		        	// it stays on the metadata call.
		        	if (levNumber == 0) {
		        		return answer;
		        	}
		        	// Without a level number the level unique name decides; isRootLevel returns
		        	// false when the level or hierarchy name is missing, so such requests go on to
		        	// the checks below.
		        	if (levNumber == -1) {
		        		// check if level is root level, if yes don't use MDX
		    			String levelUName = (String) restrictions.getValueOf(RestrictionType.LEVEL_UNIQUE_NAME, null);
		    	        String effectiveDate = (String) restrictions.getValueOf(RestrictionType.KEY_DATE, null);
		    			if (isRootLevel(cube, dimUName, hierUName, levelUName, effectiveDate)) {
		    				return answer; 
		    			}
		        	}
		    	}
		        // Date-type dimensions always use MDX once this point is reached; other dimensions
		        // use it only when the member limit is exceeded or a name is listed in the
		        // configuration.
		        answer = isDateType || this.isMembersExceedLimit(hierarchy);
	    		if (!answer) {
	    			// info objects added to use MDX have higher priority than limit specified for MDX data retrieval
	    			if (this.isInfoObjectIncludedInUseMDX(dimUName) ||
	    				this.isInfoObjectIncludedInUseMDX(hierUName) ||
	    				this.isInfoObjectIncludedInUseMDX(memUName)) {
	    				answer = true;
	    			}
	    		}
			}
		}
		return answer;
	}
	
	/**
	 * Matches the cube name, or the cube and dimension name built by makeCubeDimensionName when a
	 * dimension restriction exists, against the configured replacement-variable list. Returns
	 * false when the list is null or empty or there is no cube object.
	 */
	public boolean isReplacementVariableUsedFor(IRestrictions restrictions) {
		boolean answer = false;
		if (isReplacementVariableSpecified()) {
			ICube cube = (ICube) restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
			if (cube != null) {
				String cubeDimName = cube.getName();
				String dimUName = (String) restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
				if (dimUName != null) {
					// With a dimension restriction only the combined name is checked; the plain
					// cube name is then not matched.
					cubeDimName = SBWODPUtility.SBWODPNameUtils.makeCubeDimensionName(cubeDimName, dimUName);
				}
				// The list is non-null here because isReplacementVariableSpecified has already
				// checked it.
				if (SBWODPConfig.instance().getUseReplacementVariablesFor().contains(cubeDimName)) {
					answer = true;
				}
			}
		}
		return answer; 
	} 

	/**
	 * True only for a non-null, non-empty configured list; isReplacementVariableUsedFor relies on
	 * this before calling contains.
	 */
	public boolean isReplacementVariableSpecified() {
		List<String> useReplacementVariablesFor = SBWODPConfig.instance().getUseReplacementVariablesFor();
		return (useReplacementVariablesFor != null && !useReplacementVariablesFor.isEmpty()) ? true : false;
	} 

	/**
	 * True only when a non-empty name appears exactly in the configured MDX member list; null or
	 * empty names and an empty list give false.
	 */
	private boolean isInfoObjectIncludedInUseMDX(String name) {
		if (name != null && name.length() != 0) {
	        List<String> mdxList = SBWODPConfig.instance().getMDXToRetrieveMembersFor();
			if (mdxList != null && mdxList.size() != 0) {
				if (mdxList.contains(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Reads tuples until next returns null, taking the member in position 0 of each, and converts
	 * each into a MemberRecord in result order. The set of properties missing from the MDX result
	 * is shared by all conversions of one call; an empty axis yields an empty list.
	 */
	private List<MemberRecord> getMemberRecords(XIterator membersIterator, String cubeName, Set<String> dimProperties) {
		ITuple aTuple = (ITuple) membersIterator.next();
		List<MemberRecord> result = new ArrayList<MemberRecord>();
		Set<String> propsMissingInMDXResult = new HashSet<String>();
		Boolean hasMissingPropsInMDXResult = null;
		// The first next call happens before the loop, so the end test is the same for the first
		// and later tuples.
		while (aTuple != null) {
			IMember member = aTuple.getMember(0);
			result.add(convertMetadatMember(member, cubeName, dimProperties, propsMissingInMDXResult,
					hasMissingPropsInMDXResult));
			aTuple = (ITuple) membersIterator.next();
		}
		return result;
	}
	
    /**
     * Copies identity, caption, description, parent and rollup data from an MDX member into a
     * MemberRecord and adds one dynamic field per property name. Properties requested in
     * dimProperties but absent from the member are added as fields too, except parent unique name
     * and parent level number.
     */
    private MemberRecord convertMetadatMember(IMember member, String cubeName, Set<String> dimProperties,
    		                                  Set<String> propsMissingInMDXResult, Boolean hasMissingPropsInMDXResult) {
        MemberRecord memberRecord = new MemberRecord();
        memberRecord.setName(member.getName());
        memberRecord.setCubeName(cubeName);
        memberRecord.setUniqueName(member.getUniqueName());
        memberRecord.setCaption(member.getCaptionValue().toString());
        memberRecord.setChildCardinality(member.getChildrenCardinality());
        memberRecord.setDescription(member.getDescription());
        memberRecord.setParentUniqueName(member.getParentUniqueName());
        memberRecord.setParentLevelNumber(member.getParentLevelNumber());
        memberRecord.setUniqueId(member.getUniqueName());
        memberRecord.setRollupType(member.getRollupType());
        memberRecord.setParentUniqueName(member.getParentUniqueName());
        memberRecord.setParentLevelNumber(member.getParentLevelNumber());
        ILevel level = member.getLevel();
        // The level's index becomes the level number, and the level's unique name is filled
        // directly, unlike the handler route.
        memberRecord.setLevelNumber(level.getIndex());
        memberRecord.setLevelUniqueName(level.getUniqueName());
        // Level index 0 is treated as a root: parent level number -1 and parent count 0; every
        // deeper member gets parent count 1.
        if (memberRecord.getLevelNumber() == 0) {
            memberRecord.setParentLevelNumber(-1);
            memberRecord.setParentCount(0);
        } else {
        	memberRecord.setParentCount(1);
        }
        String dimName = member.getDimension().getUniqueName();
        memberRecord.setHierarchyUniqueName(member.getHierarchy().getUniqueName());
        memberRecord.setDimensionUniqueName(dimName);
        memberRecord.setCubeName(cubeName);
    	// The names added below go into the set returned by getAvailableProperties, and every name
    	// in it becomes a dynamic field.
    	Set<String> propertyNames = member.getAvailableProperties();
        // set property values for member record
    	// in case some properties are missing in result of MDX query they should be added
        if (hasMissingPropsInMDXResult == Boolean.TRUE) {
        	// if there are properties which are missing in MDX result were added in previous loop add the same
           	for (String propertyName : propsMissingInMDXResult) {
           		propertyNames.add(propertyName);
           	}
        }
        else if (hasMissingPropsInMDXResult == null) {
    		// if it is first member record check if there are missing properties and save results
           	for (String propertyName : dimProperties) {
           		// check if the property is missing in the MDX result
           		if (!propertyNames.contains(propertyName)) {
           			// if it is not PUN or PLN these properties are not added to the result by default
           			if (!propertyName.equals( RoleTypeEnum.PARENT_UNIQUE_NAME.toMDXKeyword() ) &&
           			    !propertyName.equals( RoleTypeEnum.PARENT_LEVEL_NUMBER.toMDXKeyword() ) ) {
           			    // add property name to the collection with names of properties missing in MDX result
           				propsMissingInMDXResult.add(propertyName);
           				// add property name to property names collection in order to add it into member
           				propertyNames.add(propertyName); 
           			}
           		}
           	}
           	if (propsMissingInMDXResult.isEmpty()) {
           		hasMissingPropsInMDXResult = Boolean.FALSE;
           	}
           	else {
           		hasMissingPropsInMDXResult = Boolean.TRUE;
           	}
    	}
        // Each field takes the member's own property value, so a requested property missing from
        // the MDX result is still written under its name.
        Iterator<String> propertyIt = propertyNames.iterator();
        while (propertyIt.hasNext()) {
            String field = propertyIt.next();
            memberRecord.setDynamicField(field, member.getProperty(field));
        }
        return memberRecord;	
    }
	
	/**
	 * Finds the level of a member from the handler route by taking the hierarchy unique name from
	 * the member unique name, up to and including the first closing bracket that precedes ".[".
	 * Example: "[D].[M]" gives "[D]", which is looked up at the given key date, and the level is
	 * then taken by number from that hierarchy.
	 */
	private ILevel determineLevel(ICube cube, int levelNumber, String dimUName, String memberUName, String keyDate) {

        // The dimension comes from the record's dimension unique name, not from the restrictions.
        IDimension aDimension = cube.getDimension(dimUName);
        IHierarchy aHierarchy = null;
        // take hierarchy name from member name since the properties of the hierarchy specified only by its name 
        String hierUName = memberUName.substring(0, memberUName.indexOf("].[") + 1);
        // create custom hierarchy based on above unique name 
        aHierarchy = aDimension.getHierarchy(hierUName, keyDate, null, null);
        // get level by number and then its name
        ILevel level = aHierarchy.getLevel(levelNumber);

        if (SBWODPLog.isOn("Function", LogLevel.TRACE))
        {
            SBWODPLog.getLogger("Function").log(LogLevel.TRACE,
            	    "Level " + level.getUniqueName() + " found in dimension " + aDimension.getUniqueName()
        	        + " at level number " + levelNumber);
        }

        return level;
	}
	
	// check if level is the root level of the hierarchy
	private boolean isRootLevel(ICube cube, String dimUName, String hierUName, String levelUName, String keyDate) {
		// False unless both a level and a hierarchy name are given. When the dimension has no
		// hierarchy of that name at the key date, its default hierarchy stands in if it is not in
		// the model and its unique name matches.
		if (levelUName != null && levelUName.length() != 0) {
	        IDimension aDimension = cube.getDimension(dimUName);
	        if (hierUName != null && hierUName.length() != 0) {
		        IHierarchy aHierarchy = aDimension.getHierarchy(hierUName, keyDate, null, null);
		        // check if hierarchy doesn't exist in model but specified as default
		        // hierarchy set this hierarchy as one with index zero
		        if (aHierarchy == null) {
		        	// The default hierarchy is used only when it is absent from the model; a
		        	// modelled default with a different name is not substituted.
		        	if (!aDimension.isDefaultHierarchyExistInModel()) {
		        		IHierarchy hier = aDimension.getDefaultHierarchy();
		        		if (hier.getUniqueName().equals(hierUName)) {
		        			aHierarchy = hier;
		        		}
		        	}
		        }
		        // The level is looked up by unique name, and its own root-level flag gives the
		        // answer.
		        ILevel level = aHierarchy.getLevel(levelUName);
		        return level.isRootLevel();
	        }
		}
		return false;
	}
	
	/**
	 * checks if the passed variable collection contains mandatory variable
	 * @param variables variable collection
	 * @return true, if a mandatory variable exists, false otherwise
	 */
	public boolean hasMandatoryVariables(List<IVariable> variables)
	{
		boolean hasMandatoryVariable = false;
		if (variables != null) {
			// Stops at the first MANDATORY entry; a null or empty list yields false.
			for (IVariable variable : variables) {
				if (variable.getEntryType() == VariableEntryTypeEnum.MANDATORY) {
					hasMandatoryVariable = true;
					break;
				}
			}
		}
		return hasMandatoryVariable;
	}	
	/**
	 * Prefix placed before non-empty variable values on the MDX member query in getMembers.
	 */
	private static final String SAP_VARIABLES = "SAP VARIABLES "; 
	
	/**
	 * Turns a key date into a validity range for member requests. Versioned hierarchies, where the
	 * last caption word is "v" plus digits on the requested hierarchy or on any hierarchy of the
	 * dimension when no validity properties exist, get a range starting and ending at the key
	 * date. Otherwise the Valid_From and Valid_To properties form a range when the key date falls
	 * inside, with an open side when one is missing. If none applies, or there is no cube object,
	 * the plain key date is returned.
	 */
	private String getEffectiveKeyDateRange(IRestrictions restrictions) {
		final String space = " ";
		ICube cube = (ICube)restrictions.getValueOf(RestrictionType.CUBE_OBJECT, null);
        String dimUname = (String)restrictions.getValueOf(RestrictionType.DIMENSION_UNIQUE_NAME, null);
        String hierUName = (String)restrictions.getValueOf(RestrictionType.HIERARCHY_UNIQUE_NAME, null);
        String effectiveDate = (String)restrictions.getValueOf(RestrictionType.KEY_DATE, null);
        String result = effectiveDate;
        if (cube != null && effectiveDate != null) {
            IDimension dim = cube.getDimension(dimUname);
        	// get the hierarchy with name specified in the restrictions
            IHierarchy hierarchy = dim.getHierarchy(hierUName, effectiveDate, null, null);
            // Matches a whole word made of a lower-case v followed by one or more digits; the
            // possessive ++ does not backtrack.
            String rx ="[v]([0-9]++)";
            Pattern pattern = Pattern.compile(rx);
        	//Check if the validity range is available in the properties
        	String validFrom = (String)hierarchy.getProperty("Valid_From");
        	// Both properties are read as strings; a missing one becomes an empty string below so
        	// the later checks can test length instead of null.
        	String validTo = (String)hierarchy.getProperty("Valid_To");

        	if (validFrom != null) {
        		// keep the date part only
        		validFrom = validFrom.substring(0, 10);
        	}
        	else {
        		validFrom = "";
        	}
        	if (validTo != null) {
        		// keep the date part only
        		validTo = validTo.substring(0, 10);
        	}
        	else {
        		validTo = "";
        	}
        	
            // Example: caption "Sales v2" has its last space at index 5, which is before the last
            // character, so "v2" is tested and matches, giving a range from the key date to
            // itself. A caption ending in a space is skipped by the index check.
            String caption = hierarchy.getCaption();
            int index = caption.lastIndexOf(space);
            // if version name is available in caption and there are no missing valid date properties create key date range with effective date
            if (index != -1 && index < caption.length()-1 && validFrom.length() == 0 && validTo.length() == 0) {
    	        // Only the word after the last space is tested, so a version marker earlier in the
    	        // caption is not recognised.
    	        caption = caption.substring(index + 1);
    		    Matcher m = pattern.matcher(caption);
    	        if (m.matches()) {
    		    	return SBWODPUtility.makeEffectiveKeyDateRange(effectiveDate, effectiveDate);
    	        }
            }
        	// no validity range: check whether any hierarchy of the dimension is versioned
        	if (validFrom.length() == 0 && validTo.length() == 0) {
	            // get all hierarchies including treated as default
	            List<IHierarchy> hierarchySet = dim.getHierarchies();
	            // Any versioned hierarchy in the dimension is enough to return the single-day
	            // range, even when the requested hierarchy itself is not versioned.
	            for (IHierarchy hier : hierarchySet) {
	            	caption = hier.getCaption();
	            	index = caption.lastIndexOf(space);
	            	if (index != -1 && index < caption.length()-1) {
		            	caption = caption.substring(index + 1);
					    Matcher m = pattern.matcher(caption);
				        if (m.matches()) {
	    			    	return SBWODPUtility.makeEffectiveKeyDateRange(effectiveDate, effectiveDate);
	    		        }
	            	}
	            }
        	}
        	if (validFrom.length() == 0) {
        		// no validFrom: get time interval beginning in past to validTo
        		if (SBWODPUtility.DateUtils.compareDates(effectiveDate, validTo) <= 0) {
    	        	// Only a key date on or before validTo gets this open-start range; a later one
    	        	// falls through.
    	        	return SBWODPUtility.makeEffectiveKeyDateRange("10000101", validTo);
        		}
        	}
        	// Mirror of the previous case: only a key date on or after validFrom gets a range open
        	// into the future.
        	if (validTo.length() == 0) {
        		// no validTo: get time interval from validFrom into the future
        		if (SBWODPUtility.DateUtils.compareDates(effectiveDate, validFrom) >= 0) {
    	        	return SBWODPUtility.makeEffectiveKeyDateRange(validFrom, "99991231");
        		}
        	}
        	// With both bounds set, the range applies only when the key date lies between them
        	// inclusively.
        	if (SBWODPUtility.DateUtils.compareDates(effectiveDate, validFrom) >= 0 &&
        		SBWODPUtility.DateUtils.compareDates(effectiveDate, validTo) <= 0) { 
	        	return SBWODPUtility.makeEffectiveKeyDateRange(validFrom, validTo);
        	}
        }
		// Falls back to the plain key date when no range applies, for example a key date outside
		// both validity bounds.
		return result;
	}
}

/*
 * Base implementation of IOLAPMetadataProvider that holds the OLAP data provider it was built with
 * and gives subclasses default behaviour: an empty SAL context, no replacement variables, cache
 * clearing through the metadata cache service, and a release step that never lets a failure
 * escape. The static validateRequiredRestrictions pair maps each metadata operation to its
 * required restriction set and rejects a request that lacks any of them. Subclasses supply
 * releaseImpl and the remaining IOLAPMetadataProvider methods.
 */
package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.olap.cache.OlapMetadataCacheService;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;

import java.util.EnumSet;

/**
 * 
 * abstract class for IOLAPMetadataProvider
 *
 */
public abstract class MetadataProviderBase implements IOLAPMetadataProvider
{

    /**
     * Set once by the constructor and only handed back by getDataProvider.
     */
    private final OLAPDataProviderBase mDataProvider;
    /**
     * Used only by release, to record anything thrown by releaseImpl.
     */
    private final XQELogger mLogger = XQELog.getLogger(ServiceEnumeration.XQEODP, "XQEODP",
                                                      "Resources", LogLevel.ERROR);

    public MetadataProviderBase(OLAPDataProviderBase provider)
    {
        mDataProvider = provider;
    }
    
    @Override
    public void invalidateCaches(IRestrictions restrictions){    
        // Clears the cache service instance for the parameters getCacheParameters builds from
        // these restrictions.
        OlapMetadataCacheService.getInstance().clearCache(getCacheParameters(restrictions));            
    }
    
    /**
     * Get the SAL context for the metadata query  
     * @param userId user id
     * @param opType the metadata operation type
     * @param securityContextMode the security context mode
     * @param restrictions request restrictions
     * @return SAL context for the request metadata info
     */       
    @Override
    public SALContext getMetadataQueryContext(String userId, 
                                              MetadataOperation opType, 
                                              short securityContextMode,
                                              IRestrictions restrictions)
    {
        // base class will do nothing. subclasses need to provide more
        // appropriate context, if needed. 
        return new SALContext(null,null,null);
    }

    /**
     * Returns false for any restrictions, including null, since the argument is never read.
     */
    @Override
    public boolean isReplacementVariableUsedFor(IRestrictions restrictions)
    {
        // default: no replacement variables are used
        return false; 
    }
    
    @Override
    public boolean isReplacementVariableSpecified()
    {
        return false; 
    }
    
    
    /**
     * Declared final so every release goes through the catch below.
     */
    @Override
    public final void release() 
    {
        try
        {
            // Catching Throwable also stops Errors: anything releaseImpl throws is logged and
            // dropped, so callers of release never see a failure.
            releaseImpl();
        }
        catch (Throwable e)
        {
            mLogger.log(e);
        }
    } 

    /**
     * this is where the actual work for the release() method will happen.
     */
    public abstract void releaseImpl();

    public OLAPDataProviderBase getDataProvider()
    {
        return mDataProvider;     
    }
    
    
    /**
     * Operations without a case here (CATALOGS, HIERARCHYCALCULATEDMEMBERS, DATASOURCELOCALES and
     * CUBEDEFAULTMEASURE) reach the default and pass unchecked. A null mdOperation fails with a
     * NullPointerException from the enum switch. For example, DIMENSIONS checks restrictions
     * against DIMENSIONS_RESTRICTIONS and throws on the first type missing from it.
     */
    public static void validateRequiredRestrictions(MetadataOperation mdOperation, IRestrictions restrictions)
    {
        switch(mdOperation)
        {
            case ACTIONS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.ACTIONS_RESTRICTIONS);
                break;
            case ALIASES: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.ALIASES_RESTRICTIONS);
                break;
            case CUBES: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.CUBES_RESTRICTIONS);
                break;
            case DIMENSIONS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.DIMENSIONS_RESTRICTIONS);
                break;
            case HIERARCHIES: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.HIERARCHIES_RESTRICTIONS);
                break;
            case HIERARCHYROOTMEMBERS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.HIERARCHY_ROOT_MEMBERS_RESTRICTIONS);
            	break;
            case LEVELS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.LEVELS_RESTRICTIONS);
                break;
            case MACROS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.MACROS_RESTRICTIONS);
                break;
            case MEASURES: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.MEASURES_RESTRICTIONS);
                break;
            case MEMBERS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.MEMBERS_RESTRICTIONS);
                break;
            case NAMEDSETMEMBERS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.NAMEDSETMEMBERS_RESTRICTIONS);
                break;
            case NAMEDSETLEVELUNIQUENAMES: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.NAMEDSETLEVELUNIQUENAMES_RESTRICTIONS);
                break;
            case NAMEDSETS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.NAMEDSETS_RESTRICTIONS);
                break;
            case HIERARCHYNAMEDSETS: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.HIERARCHY_NAMEDSETS_RESTRICTIONS);
                break;
            case PROPERTIES: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.PROPERTIES_RESTRICTIONS);
                break;
            case VARIABLES: validateRequiredRestrictions(restrictions, IOLAPMetadataProvider.VARIABLES_RESTRICTIONS);
                break;
            // Empty default: no required restrictions for the remaining operations.
            default:;
        }
    }
    
    private static void validateRequiredRestrictions(IRestrictions restrictions, EnumSet<RestrictionType> requiredRestrictions)
    {
        // EnumSet iterates in declaration order, so when several types are missing, only the first
        // by ordinal is reported. An empty set never reads restrictions, so a null restrictions
        // passes in that case.
        for (RestrictionType type: requiredRestrictions)
        {
            if (!restrictions.contains(type)) {
                // The message carries the missing RestrictionType's toString value.
                throw new XQERuntimeException(XQEMessageKeys.MD_RestrictionMissing,
                                              type.toString());            
            }
        }
    }
}

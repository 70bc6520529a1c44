package com.norbevia.xqe.data.providers.olap;

import com.norbevia.xqe.data.providers.olap.cache.CacheParameters;
import com.norbevia.xqe.data.providers.olap.securecache.SALContext;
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
import com.norbevia.xqe.util.IReleasable;

import java.util.EnumSet;
import java.util.List;

/**
 * This interface is to be implemented to allow the execution engine to retrieve metadata.
 * This allows each provider to decide how and which metadata is retrieved. The metadata query engine
 * also includes caching. So, the provider should decide each request whether it wants the
 * results to be cached or not.
 *
 */
public interface IOLAPMetadataProvider extends IReleasable
{  
    /**
     * Each set below names the restriction types a given metadata request is filtered by. Actions
     * add a coordinate and its coordinate type to catalog and cube.
     */
    public static final EnumSet<RestrictionType> ACTIONS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE,
                   RestrictionType.COORDINATE,
                   RestrictionType.COORDINATE_TYPE);
    
    /**
     * Aliases are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> ALIASES_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Cubes are filtered by catalog only, since the cube is what is being listed.
     */
    public static final EnumSet<RestrictionType> CUBES_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG);

    /**
     * Dimensions are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> DIMENSIONS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Hierarchies are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> HIERARCHIES_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Root members also need the hierarchy unique name, because root members belong to a single
     * hierarchy.
     */
    public static final EnumSet<RestrictionType> HIERARCHY_ROOT_MEMBERS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE,
                   RestrictionType.HIERARCHY_UNIQUE_NAME);
    
    /**
     * Levels are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> LEVELS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Macros are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> MACROS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Measures are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> MEASURES_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Members are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> MEMBERS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Hierarchy named sets are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> HIERARCHY_NAMEDSETS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Named sets are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> NAMEDSETS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);
    
    /**
     * Named set members also need the set, because they belong to one instantiated named set.
     */
    public static final EnumSet<RestrictionType> NAMEDSETMEMBERS_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE,
                   RestrictionType.SET);
    
    /**
     * Level unique names of a named set likewise need the set restriction.
     */
    public static final EnumSet<RestrictionType> NAMEDSETLEVELUNIQUENAMES_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE,
                   RestrictionType.SET);

    /**
     * Properties are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> PROPERTIES_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);

    /**
     * Variables are filtered by catalog and cube.
     */
    public static final EnumSet<RestrictionType> VARIABLES_RESTRICTIONS =
        EnumSet.of(RestrictionType.CATALOG,
                   RestrictionType.CUBE);
    
    /**
     * gets a set of descriptors which describes how to cache the metadata.
     * 
     * @param parms set of parameters which may effect the cache parameters.
     * @return a set of cache parameters
     */
     CacheParameters getCacheParameters(IRestrictions parms);

     /**
      * invalidates the set of metadata caches related to the supplied request parameters.
      */
     void invalidateCaches(IRestrictions parms);

     /**
      * Accepts the request parameters from the metadata system and reconstructs the required
      * metadata query context.
      * 
      * @param returnName
      * @param operation
      * @param options
      * @param parms
      * @return the metadata query context
      */
     SALContext getMetadataQueryContext (String returnName, MetadataOperation operation, short options, IRestrictions parms);

     /**
      * does this query use a replacement variable
      *
      * @param parms the query parms of the type being searched
      * @return boolean
      */
     boolean isReplacementVariableUsedFor (IRestrictions parms);

     /**
      * is a replacement variable specified
      *
      * @return boolean
      */
     boolean isReplacementVariableSpecified ();

     
    /**
     * Get the available catalogs
     * @return a list of CatalogRecord objects
     */
   public List<CatalogRecord> getCatalogs(IRestrictions parms);
    
    /**
     * Get the names of the available cubes
     * @return a list of CubeRecord objects
     */
    public List<CubeRecord> getCubes(IRestrictions parms);

    /**
     * Get the locales supported by this data source
     * @return a list of locale names
     */
    public List <String> getDatasourceLocales (IRestrictions parms);

    /**
     * Get the dimensions available in a cube
     * 
     * @return a list of DimensionRecord objects
     * @param parms query parameters
     */
    public List<DimensionRecord> getDimensions (IRestrictions parms);

    /**
     * Get the hirearchies which are available in a given cube, for a particular dimension
     * @return a list of HierarchyRecord objects
     * @param parms query parameters
     */
    public List<HierarchyRecord> getHierarchies (IRestrictions parms);

    /**
     * Get the levels which are available for a hierarchy
     * @return a list of LevelRecord objects
     * @param parms query parameters
     */
    public List<LevelRecord> getLevels (IRestrictions parms);

    /**
     * Get the members present, which are in the same dimension
     * as the hierarchy passed as an argument
     * @return a list of MemberRecord objects
     * @param parms query parameters
     */
    public List<MemberRecord> getMembers (IRestrictions parms);

    /**
     * Get the namedSets for a cube
     * @return a list of NamedSetRecord objects
     * @param parms query parameters
     */
    public List<NamedSetRecord> getNamedSets (IRestrictions parms);

    /**
     * these are the namedsets that are semantically included in the data model
     * @return a list of HierarchyNamedSetRecord objects
     * @param parms query parameters
     */
    public List<HierarchyNamedSetRecord> getHierarchyNamedSets (IRestrictions parms);

    /**
     * Get the members for an instantiated named set
     * @return a list of MemberRecord objects
     * @param parms query parameters
     */
    public List<MemberRecord> getNamedSetMembers (IRestrictions parms);

    /**
     * Get the levels for an instantiated named set
     * @return a list of names
     * @param parms query parameters
     */
    public List<String> getNamedSetLevelUniqueNames (IRestrictions parms);

    /**
     * Get the properties for a given cube
     * @return a list of PropertyRecord objects
     * @param parms query parameters
     */
    public List<PropertyRecord> getProperties (IRestrictions parms);

    /**
     * Get the measures for a given cube
     * @return a list of MeasureRecord objects
     * @param parms query parameters
     */
    public List<MeasureRecord> getMeasures (IRestrictions parms);

    /**
     * Get the actions for a given cube
     * @return a list of ActionRecord objects
     * @param parms query parameters
     */
    public List<ActionRecord> getActions (IRestrictions parms);

    /**
     * Get the macros for a given cube
     * @return a list of MacroRecord objects
     * @param parms query parameters
     */
    public List<MacroRecord> getMacros (IRestrictions parms);
    
    /**
     * Get the vars for a given cube
     * @return a list of VariableRecord objects
     * @param parms query parameters
     */
    public List<VariableRecord> getVariables (IRestrictions parms);
    
    /**
     * Get the aliases for a given cube
     * @return a list of AliasRecord objects
     * @param parms query parameters
     */
    public List<AliasRecord> getAliases (IRestrictions parms);
    
    /**
     * Get the root members of the hierarchy named in the restrictions.
     */
    public List<MemberRecord> getHierarchyRootMembers (IRestrictions parms);
 
    /**
     * Get the default measure of the cube selected by the restrictions.
     */
    public String getCubeDefaultMeasure(IRestrictions restrictions);
    
    /**
     * Get the calculated members of the hierarchy named in the restrictions.
     */
    public List<MemberRecord> getHierarchyCalculatedMembers(IRestrictions parms);
}

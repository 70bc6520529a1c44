/*
 * Wraps a model cube as a DMR cube for MDX execution. The constructors build one DMR dimension per
 * model dimension and copy the model's detail filters. A two-way map between model metadata and
 * DMR metadata is kept under one fair read/write lock: getWrapper fills it lazily by recursing
 * through owning dimensions and levels, and getWrapped reads it backwards. Callers set query-time
 * state such as projected level info, referenced measures, level properties, thresholds and
 * optimization info before the lookups that read it (getLowestProjectedLevel,
 * getNextNLevelMembers, getMeasureInfo). Cell data arrives through loadFromTabularStream, and
 * close runs its cleanup at most once.
 */
package com.norbevia.xqe.runtree.olap.mdx.dmrprovider;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.cache.CacheException;
import com.norbevia.xqe.cache.ICacheEngine;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.olap.IRestrictions;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICatalog;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IVariable;
import com.norbevia.xqe.metadata.MetadataType;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IContextable;
import com.norbevia.xqe.query.engine.MultiRequestReference;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.data.cache.ICubeResultSetCache;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.LoadDMRCubeSingleV5Query;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.LoadDMRCubeV5Query;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.PreciseCubeLoadInfo;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.interpreter.TupleValue;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CubeReuseLogger;
import com.norbevia.xqe.runtree.olap.mdx.metadata.IMemberCubics;
import com.norbevia.xqe.runtree.olap.mdx.metadata.MetadataException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.ProviderException;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.CubeContext;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.DimensionCacheManager;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.AdaptiveCubeletStorageManager;
import com.norbevia.xqe.util.UniqueNameParser;
import com.norbevia.xqe.util.UniqueNameParserException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Implements IContextable through lock and unlock, and reports itself as a DMR cube through isDMR
 * and getType.
 */
public class DMRCube
    extends Cube
    implements IContextable
{
    /**
     * Same value as the initial maxMembersInSubQueryDetailFilter.
     */
    public static final int NUMBER_2K = 2000;
    /**
     * The model cube this DMR cube wraps. getWrapped returns it for cube-type metadata. When it is
     * null, initialiseDimensions builds no dimensions.
     */
    protected final ICube modelCube;
    private String modelName = null;
    private IRestrictions cubeRestrictions = null;
    /**
     * Seeded from the model cube when that cube is a CubeWrapper and extended by addDetailFilter.
     * getDetailFilters hands out this same list, so callers that add to it change the cube's
     * filters.
     */
    private final List<CogMDXDetailFilter> detailFilters = new ArrayList<CogMDXDetailFilter>();
    private List<IMeasure> referencedMeasures = null;
    private Map<IXQEQueryNode, MDXLevelInfo> aggregationLevelInfo = null;
    private MDXLevelInfo queryLevelInformation = null;
    private Map<IMetadata, List<String>> levelPropertiesLoadedWithMembers = null;
    private Map<IMetadata, List<String>> projectedLevelProperties = null;
    /**
     * Replaced with a fresh empty map each time lock moves the cube from unlocked to locked.
     * unlock leaves the contents in place.
     */
    private Map<HashSet<IMember>[], List<TupleValue>> selectionsToResults = new HashMap<HashSet<IMember>[], List<TupleValue>>();
    /**
     * Maps each model metadata object to its DMR counterpart. Filled by initialiseDimensions and
     * by getWrapper as it resolves hierarchies, levels and measures.
     */
    private Map<IMetadata, IMetadata> wrappedToDMRMetadataMap;
    /**
     * Inverse of the map above. Both are written in the same locked step so they stay in step.
     * getWrapped reads this one.
     */
    private Map<IMetadata, IMetadata> wrappedToDMRMetadataMapReverseLookup;
    /**
     * Both locks come from one fair ReentrantReadWriteLock created in the constructor.
     */
    private Lock wrappedToDMRMetadataReadLock;
    private Lock wrappedToDMRMetadataWriteLock;
    private boolean locked = false;
    private boolean isQueryListReport = false;
    private String dataSourceType;
    /**
     * Flipped once by close, so cleanup runs only on the first call, even with concurrent callers.
     */
    protected final AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * Created lazily by getLocalCubelet.
     */
    private AdaptiveCubeletStorageManager localCubelet = null;
    /**
     * Left null by the constructors that take a DimensionCacheManager, in which case
     * getGlobalCubelet returns null.
     */
    protected CubeContext cubeContext = null;
    private boolean isReusableCube = false;
    /**
     * Read and written only through getOptimizationInfo and setOptimizationInfo.
     */
    private final MultiRequestReference<DMRQueryOptimizationInfo> optimizationInfo =
        new MultiRequestReference<DMRQueryOptimizationInfo>();
    public static final int DEFAULT_LEVELS_THRESHOLD = 3;
    public static final int DEFAULT_RESTRICTION_MEMBERS_COUNT_THRESHOLD = 1000;
    /**
     * Starts at 0, not DEFAULT_LEVELS_THRESHOLD, until setLevelCountThreshold is called. A value
     * of 0 or less turns off the level look-ahead in getNextNLevelMembers.
     */
    private int levelCountThreshold;
    private int restrictionMembersCountThreshold;

    /**
     * Number of parts a unique name must parse into for getWrapper(String): dimension, then
     * hierarchy, then level or measure.
     */
    private static final int LENGTH = 3;

    /**
     * Chosen by setIncrementalMemberLoadingFromSetting from a data source capability.
     */
    public static enum IncrementalMemberLoading
    {
        NONE,
        SQL_SORT,
        TREE_MERGE;
    };
    private IncrementalMemberLoading incrementalMemberLoading = IncrementalMemberLoading.NONE;

    private boolean resultSetCacheEnabled = false;
    private boolean blockingSameCellsFetching = false;
    private boolean blockingSameMDXExecution = false;
    private boolean bExecuteForValidate = false;
    private int nPreLoadCellCountThreshold = 0;
    private DMRQueryStrategyPreCellLoading.LoadType loadTypeAfterPreLoading = DMRQueryStrategyPreCellLoading.LoadType.OVERLOAD;

    /**
     * Set by setPreciseLoadInfo. When non-empty, loadFromTabularStream runs one load query per
     * entry instead of a single query.
     */
    private List<PreciseCubeLoadInfo> preciseFactDrivenLoadInfo = null;
    /**
     * Set to true only after the per-entry load path in loadFromTabularStream has run.
     */
    private boolean bPreciseLoaded = false;
    private int maxMembersInSubQueryDetailFilter = 2000;
    private boolean bDecomposeCalculatedMeasure = false;

    /**
     * Order matters here: the maps and locks are created before initialiseDimensions. That method
     * registers each dimension through addDMRMetadataObject, which takes the write lock and writes
     * both maps.
     */
    protected DMRCube(String theName, String theCatalogName, String theModelName, MetadataConnection theConnection,
        ICube theModelCube, CubeContext cContext)
        throws ProviderException
    {

        super(theName, theCatalogName, System.currentTimeMillis()); // $originalName, originalCatalogName, timeStamp;
        setConnection(theConnection);
        this.modelName = theModelName;
        this.modelCube = theModelCube;
        this.cubeContext = cContext;

        wrappedToDMRMetadataMap = new HashMap<IMetadata, IMetadata>();
        wrappedToDMRMetadataMapReverseLookup = new HashMap<IMetadata, IMetadata>();
        // The fair flag makes waiting threads acquire the lock roughly in arrival order, so a
        // writer caching a new mapping is not starved by a stream of readers.
        ReadWriteLock lock = new ReentrantReadWriteLock(true);
        wrappedToDMRMetadataReadLock = lock.readLock();
        wrappedToDMRMetadataWriteLock = lock.writeLock();

        initialiseDimensions();
        initialiseDetailFilter();
    }

    /**
     * Uses the catalog name as both the catalog name and the model name, and takes the connection
     * from the model cube.
     */
    public DMRCube(ICatalog theCatalog, ICube theModelCube, CubeContext cContext)
        throws ProviderException
    {
        this(theModelCube.getName(), theCatalog.getName(), theCatalog.getName(), theModelCube.getConnection(),
            theModelCube, cContext);
    }

    /**
     * Leaves cubeContext null, unlike the other protected constructor. It passes the
     * DimensionCacheManager to initialiseDimensions so cached DMR dimensions are reused before new
     * ones are built.
     */
    protected DMRCube(String theName, String theCatalogName, String theModelName, MetadataConnection theConnection,
        DimensionCacheManager cContext, ICube theModelCube, ExecutionEnvironment exeEnvironment)
        throws ProviderException
    {

        super(theName, theCatalogName, System.currentTimeMillis()); // $originalName, originalCatalogName, timeStamp;
        setConnection(theConnection);
        this.modelName = theModelName;
        this.modelCube = theModelCube;
        this.cubeContext = null;

        wrappedToDMRMetadataMap = new HashMap<IMetadata, IMetadata>();
        wrappedToDMRMetadataMapReverseLookup = new HashMap<IMetadata, IMetadata>();
        ReadWriteLock lock = new ReentrantReadWriteLock(true);
        wrappedToDMRMetadataReadLock = lock.readLock();
        wrappedToDMRMetadataWriteLock = lock.writeLock();

        initialiseDimensions(cContext, exeEnvironment);
        initialiseDetailFilter();
    }

    public DMRCube(ICatalog theCatalog, DimensionCacheManager cContext, ICube theModelCube,
        ExecutionEnvironment exeEnvironment)
        throws ProviderException
    {
        this(theModelCube.getName(), theCatalog.getName(), theCatalog.getName(), theModelCube.getConnection(),
            cContext, theModelCube, exeEnvironment);
    }

    /**
     * Only the first call after construction or after unlock swaps in an empty selection map.
     * Repeated calls while locked keep whatever has been stored.
     */
    @Override
    public void lock()
    {
        if (false == locked)
        {
            selectionsToResults = new HashMap<HashSet<IMember>[], List<TupleValue>>();
            locked = true;
        }
    }

    @Override
    public void unlock()
    {
        locked = false;
    }

    public Map<HashSet<IMember>[], List<TupleValue>> getSelectionsToResults()
    {
        return selectionsToResults;
    }

    protected void initialiseDimensions()
    {
        initialiseDimensions(null, null);
    }

    /**
     * For each model dimension, asks the dimension cache (when one is given) for a DMR dimension.
     * It falls back to a new DMRDimension when there is no cache or the cache returns null, then
     * registers the pair in both lookup maps.
     */
    protected void initialiseDimensions(DimensionCacheManager dimCache, ExecutionEnvironment exeEnvironment)
    {
        if (modelCube != null)
        {
            List<IDimension> otherDims = modelCube.getDimensions();
            for (int i = 0; i < otherDims.size(); i++)
            {
                IDimension dim = otherDims.get(i);
                DMRDimension d = null;
                if (dimCache != null)
                {
                    d = dimCache.getDimension(this, dim, exeEnvironment);
                }
                if (d == null)
                {
                    d = new DMRDimension(dim.getName(), this, dim);
                }
                this.addDMRMetadataObject(dim, d);
            }
        }
    }

    /**
     * Only a CubeWrapper model cube carries detail filters; any other model cube leaves the list
     * empty.
     */
    protected void initialiseDetailFilter()
    {
        if ((modelCube instanceof CubeWrapper) == false)
        {
            return;
        }

        for (CogMDXDetailFilter filter : ((CubeWrapper)modelCube).getDetailFilters())
        {
            this.detailFilters.add(filter);
        }
    }

    @Override
    public long getCacheUpdateInterval()
    {
        long result = -1L;

        // cacheOn is fixed to "true", so the method returns -1. The 0 result is reached only when
        // the string equals "false".
        String cacheOn = "true";

        if (cacheOn != null && cacheOn.equals("false"))
        {
            result = 0L;
        }

        return result;
    }

    protected TupleStorage createTupleStorage()
        throws ProviderException
    {
        return null;
    }

    @Override
    protected IBlockTupleStorage createBlockTupleStorage()
        throws ProviderException
    {
        return null;
    }

    @Override
    public void addMeasuresDimension()
        throws ProviderException
    {
    }

    /**
     * Scans getMeasures in order using exact, case-sensitive name equality. The first match wins,
     * and null is returned when no name matches.
     */
    @Override
    public IMember getMeasure(String measureName)
        throws MetadataException
    {
        IMember[] measures = getMeasures();
        for (IMember m : measures)
        {
            if (m.getName().equals(measureName))
            {
                return m;
            }
        }
        return null;
    }

    /**
     * Requires the member to implement IMemberCubics; any other member type fails the cast with
     * ClassCastException.
     */
    @Override
    public int getMemberIndex(IMember member)
    {
        return ((IMemberCubics)member).getIndex();
    }

    @Override
    public List<IVariable> getVariables()
    {
        return null;
    }

    /**
     * Read by the level lookups below. While it is unset, getLowestProjectedLevel(DMRLevel) and
     * getNLevelsFromHierarchy return null.
     */
    public void setMDXQueryInfo(MDXLevelInfo levelInfo)
    {
        this.queryLevelInformation = levelInfo;
    }

    /**
     * Stores the caller's map as given, so later removals through
     * removeLevelPropertiesLoadedWithMembers change that same map.
     */
    public void setLevelPropertiesLoadedWithMembers(Map<IMetadata, List<String>> levelProperties)
    {
        levelPropertiesLoadedWithMembers = levelProperties;
    }

    /**
     * Returns null both when no map is set and when the level has no entry.
     */
    public List<String> getLevelPropertiesLoadedWithMembers(IMetadata dmrLevel)
    {
        if (levelPropertiesLoadedWithMembers != null && levelPropertiesLoadedWithMembers.containsKey(dmrLevel))
            return levelPropertiesLoadedWithMembers.get(dmrLevel);
        else
            return null;
    }

    /**
     * Once the last entry is removed the field is reset to null, so later lookups return null
     * without consulting a map.
     */
    public void removeLevelPropertiesLoadedWithMembers(IMetadata dmrLevel)
    {
        if (levelPropertiesLoadedWithMembers != null && levelPropertiesLoadedWithMembers.containsKey(dmrLevel))
        {
            levelPropertiesLoadedWithMembers.remove(dmrLevel);
            if (levelPropertiesLoadedWithMembers.isEmpty())
                levelPropertiesLoadedWithMembers = null;
        }
    }

    public void setMeasureInfo(List<IMeasure> measures)
    {
        referencedMeasures = measures;
    }

    /**
     * Requires setMeasureInfo to have been called with a non-null list. Each referenced measure is
     * resolved by name in the measures hierarchy and cast to DMRMeasure, so the result has one
     * entry per referenced measure, in the same order.
     */
    public List<DMRMeasure> getMeasureInfo()
    {
        List<DMRMeasure> dmrMeasures = new ArrayList<DMRMeasure>();
        List<IMeasure> measuresInfo = referencedMeasures;
        for (IMeasure measure : measuresInfo)
        {
            DMRMeasure dmrMeasure = (DMRMeasure) getMeasuresHierarchy().getMember(measure.getName());
            dmrMeasures.add(dmrMeasure);
        }
        return dmrMeasures;
    }


    public void setAggregationLevelInfo(Map<IXQEQueryNode, MDXLevelInfo> mapLevelInfo)
    {
        this.aggregationLevelInfo = mapLevelInfo;
    }

    /**
     * Never returns null: when no map has been set, an empty immutable map comes back.
     */
    public Map<IXQEQueryNode, MDXLevelInfo> getAggregationLevelInfo()
    {
        if (aggregationLevelInfo != null)
        {
            return aggregationLevelInfo;
        }

        return java.util.Collections.emptyMap();
    }

    public DMRQueryOptimizationInfo getOptimizationInfo()
    {
        return optimizationInfo.get();
    }

    public void setOptimizationInfo(DMRQueryOptimizationInfo info)
    {
        optimizationInfo.set(info);
    }

    /**
     * Returns the lowest projected level for given DMRLevel from AST/MDXLevelInfo
     */
    public DMRLevel getLowestProjectedLevel(DMRLevel dmrLevel)
    {

        // Hierarchies are matched by unique name because the query level info holds its own
        // hierarchy objects. Only the first matching projected hierarchy is used.
        IHierarchy hierarchy = dmrLevel.getHierarchy();
        ILevel lowestLevel = null;
        if (queryLevelInformation != null)
        {
            Iterator iterator = queryLevelInformation.getHierarchyInfo().getProjectedHierarchies().iterator();
            while (iterator.hasNext())
            {
                IHierarchy infoHierarchy = (IHierarchy) iterator.next();
                if (infoHierarchy.getUniqueName().compareTo(hierarchy.getUniqueName()) == 0)
                {
                    lowestLevel = queryLevelInformation.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
                    break;
                }
            }
        }
        if (lowestLevel == null)
        {
            return null;
        }

        // A projected level may come back wrapped in MDXLevelInfo.LevelInfo, so the underlying
        // level is taken before its DMR wrapper is looked up.
        if (lowestLevel instanceof MDXLevelInfo.LevelInfo)
            lowestLevel = ((MDXLevelInfo.LevelInfo)lowestLevel).getLevel();

        DMRLevel queryDmrLevel = (DMRLevel) getWrapper(lowestLevel);
        if (queryDmrLevel == null)
            return null;
        // Returns null when the lowest projected level has a smaller index than the requested
        // level. For example, a requested level at index 2 with the projected level at index 1
        // gives null, while a projected level at index 3 is returned.
        int queryLowestLevelIdx = hierarchy.getLevelIndex(queryDmrLevel);
        int requestedLevelIdx = hierarchy.getLevelIndex(dmrLevel);
        if (queryLowestLevelIdx < requestedLevelIdx)
            return null;

        return queryDmrLevel;
    }

    /**
     * To return nth level from the given hierarchy. This level will be same as @param levelNumber if
     * @param levelThreshold= 1 or there are less than @param levelNumber+@param levelThreshold - 1 levels in the hierarchy.
     *  This function is created to retrieve the drill down member queries to consider
     *  the projected levels which is helpful if the projected level is removed
     *  due to duplicate level removal for the more deeper drill down.
     *
     * @param hierarchy - This is the hierarchy to which the given level belongs.
     * @param levelNumber - The level number of the level whose nth level has to be retrieved.
     * @param levelThreshold - The threshold to get the level number from the given level which is lower than
     *                         the projected level.
     * @param lowestProjLevel - The lowest projected level for the hierarchy which can be null
     * @return ILevel - the nth Level which should be below the latest projected level.
     */
     public ILevel getNthLevelFromGivenHierarchy(IHierarchy hierarchy, int levelNumber, int levelThreshold,
        ILevel lowestProjLevel)
    {
        // levelCnt is the offset below levelNumber. With levelThreshold 1 it is 0, so the target
        // position is levelNumber itself.
        int levelCnt = levelThreshold -1;
        int maxProjectedLevel = 0;
        ILevel retLevel = null;
        List<ILevel> levels = hierarchy.getLevels();
        if (levels.isEmpty())
            return null;

        // Worked example with six levels at positions 0 to 5, levelThreshold 3 (so levelCnt 2) and
        // levelNumber 1, giving a target position of 3. A projected level at index 4 returns level
        // 3. A projected level at index 2 returns level 2, because the target has passed it. With
        // levelNumber 4 the target is 6, beyond position 5, so the projected level is returned.
        // The projected level's getIndex is used directly as a position in the levels list.
        if (lowestProjLevel != null)
        {
            maxProjectedLevel = lowestProjLevel.getIndex();

            if (levels.size() - 1 >= (levelNumber + levelCnt)) {
                if (levelNumber + levelCnt >= maxProjectedLevel)
                        retLevel = levels.get(maxProjectedLevel);// gets latest projected level
                else
                        retLevel = levels.get(levelNumber + levelCnt);
            } else
                retLevel = levels.get(maxProjectedLevel);
        } else
        {
            return null; // no projected level so no need to execute this call
        }

        return retLevel;
    }

    /**
     * To return nth level from the given dmrlevel's hierarchy. This level will be same as @param dmrLevel if
     * @param levelThreshold= 1 or there are less than @param dmrLevel+@param levelThreshold - 1 levels in the hierarchy.
     *  This function is created to retrieve the drill down member queries to consider
     *  the projected levels which is helpful if the projected level is removed
     *  due to duplicate level removal for the more deeper drill down.
     *
     * @param dmrLevel - The level whose nth level has to be retrieved.
     * @param levelThreshold - The threshold to get the level number from the given dmrlevel which is lower than
     *                         the projected level.
     * @return DMRLevel - the nth level which should be below the latest projected level.
     */
    public DMRLevel getNLevelsFromHierarchy(DMRLevel dmrLevel, int levelThreshold)
    {

        // Follows the same flow as getLowestProjectedLevel(DMRLevel). The difference is that the
        // level chosen for the matching hierarchy comes from getNthLevelFromGivenHierarchy, using
        // the requested level's index, the threshold and the lowest projected level.
        IHierarchy hierarchy = dmrLevel.getHierarchy();
        ILevel lowestLevel = null;
        if (queryLevelInformation != null)
        {
            Iterator iterator = queryLevelInformation.getHierarchyInfo().getProjectedHierarchies().iterator();
            while (iterator.hasNext())
            {
                IHierarchy infoHierarchy = (IHierarchy) iterator.next();
                if (infoHierarchy.getUniqueName().compareTo(hierarchy.getUniqueName()) == 0)
                {
                    // Find the latest projected level for the hierarchy we are looking at.
                    int levelNumber = infoHierarchy.getLevel(dmrLevel.getUniqueName()).getIndex();
                    ILevel lowestProjLevel = queryLevelInformation.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
                    lowestLevel = getNthLevelFromGivenHierarchy(infoHierarchy, levelNumber, levelThreshold, lowestProjLevel);
                    break;
                }
            }
        }

        if (lowestLevel == null)
        {
            return null;
        }

        if (lowestLevel instanceof MDXLevelInfo.LevelInfo)
            lowestLevel = ((MDXLevelInfo.LevelInfo)lowestLevel).getLevel();

        DMRLevel queryDmrLevel = (DMRLevel) getWrapper(lowestLevel);
        if (queryDmrLevel == null)
            return null;
        // Same guard as in getLowestProjectedLevel: null when the chosen level's index is smaller
        // than the requested level's.
        int queryLowestLevelIdx = hierarchy.getLevelIndex(queryDmrLevel);
        int requestedLevelIdx = hierarchy.getLevelIndex(dmrLevel);
        if (queryLowestLevelIdx < requestedLevelIdx)
            return null;

        return queryDmrLevel;
    }

    /**
     * Returns the lowest projected level for given hierarchy from AST
     */
    public DMRLevel getLowestProjectedLevel(IHierarchy hierarchy)
    {
        // Unlike the DMRLevel overload, this one requires queryLevelInformation to be set. It
        // returns null when no projected hierarchy shares the unique name, or when getWrapper
        // cannot resolve the level.
        ILevel lowestLevel = null;
        Iterator iterator = queryLevelInformation.getHierarchyInfo().getProjectedHierarchies().iterator();
        while (iterator.hasNext())
        {
            IHierarchy infoHierarchy = (IHierarchy) iterator.next();
            if (infoHierarchy.getUniqueName().compareTo(hierarchy.getUniqueName()) == 0)
            {
                lowestLevel = queryLevelInformation.getLowestProjectedLevelsSkipCalculation(infoHierarchy);
                if (lowestLevel instanceof MDXLevelInfo.LevelInfo)
                {
                    lowestLevel = ((MDXLevelInfo.LevelInfo)lowestLevel).getLevel();
                }
                return (DMRLevel) getWrapper(lowestLevel);
            }
        }
        return null;
    }

    public List<CogMDXDetailFilter> getDetailFilters()
    {
        return detailFilters;
    }

    /**
     * Adds to the shared list that getDetailFilters returns and dimensionHasEmbeddedFilter scans.
     */
    public void addDetailFilter(CogMDXDetailFilter theDetailFilter)
    {
        this.detailFilters.add(theDetailFilter);
    }

    /**
     * Writes both directions under the write lock, so a reader never sees one map updated without
     * the other. A second put for the same model object replaces the earlier mapping in the
     * forward map.
     */
    protected void addDMRMetadataObject(IMetadata wrapped, IMetadata dmrMetadata)
    {
        wrappedToDMRMetadataWriteLock.lock();
        try
        {
            wrappedToDMRMetadataMap.put(wrapped, dmrMetadata);
            wrappedToDMRMetadataMapReverseLookup.put(dmrMetadata, wrapped);
        } finally
        {
            wrappedToDMRMetadataWriteLock.unlock();
        }
    }

    /**
     * A cache hit is returned directly. Otherwise, a hierarchy or level is found by unique name in
     * the DMR dimension that wraps its model dimension, and a measure among the children of the
     * DMR level that wraps its model level. Each resolved pair is cached; any other type or
     * unmatched name gives null.
     */
    public IMetadata getWrapper(IMetadata wrapped)
    {
        IMetadata wrapper = null;
        wrappedToDMRMetadataReadLock.lock();
        try
        {
            wrapper = wrappedToDMRMetadataMap.get(wrapped);
        } finally
        {
            wrappedToDMRMetadataReadLock.unlock();
        }
        // The read lock is already released at this point because the branches below call
        // addDMRMetadataObject, which takes the write lock. A ReentrantReadWriteLock cannot
        // upgrade a held read lock, so holding it here would block that call.
        if (wrapper != null)
        {
            return wrapper;
        }
        MetadataType type = wrapped.getObjectType();
        switch (type)
        {
        case MEMBER:
            // Only measures are resolved in the MEMBER case; other members fall through to null.
            if (wrapped instanceof IMeasure)
            {
                IMeasure meausre = (IMeasure) wrapped;
                // Recursion resolves the measure's level first, and that call in turn resolves
                // through the level's dimension.
                DMRLevel dmrMeasureLevel = (DMRLevel) getWrapper(meausre.getLevel());
                if (dmrMeasureLevel == null)
                    return null;
                for (IMetadata dmrChild : dmrMeasureLevel.getChildMetadataObjects())
                {
                    if (dmrChild instanceof IMeasure)
                    {
                        if (dmrChild.getUniqueName().equals(wrapped.getUniqueName()))
                        {
                            addDMRMetadataObject(wrapped, dmrChild);
                            return dmrChild;
                        }
                    }
                }
            }
            break;
        case HIERARCHY:
            IHierarchy hierarchy = (IHierarchy) wrapped;
            // Dimensions are registered by initialiseDimensions. If this dimension has no DMR
            // counterpart, the hierarchy cannot be resolved and null is returned.
            DMRDimension dmrDim = (DMRDimension) getWrapper(hierarchy.getDimension());
            if (dmrDim == null)
                return null;
            for (IHierarchy dmrHier : dmrDim.getHierarchies())
            {
                if (dmrHier.getUniqueName().equals(hierarchy.getUniqueName()))
                {
                    addDMRMetadataObject(wrapped, dmrHier);
                    return dmrHier;
                }
            }
            break;
        case LEVEL:
            ILevel level = (ILevel) wrapped;
            DMRDimension dmrDimension = (DMRDimension) getWrapper(level.getDimension());
            if (dmrDimension == null)
                return null;
            for (ILevel dmrLevel : dmrDimension.getLevels())
            {
                if (dmrLevel.getUniqueName().equals(level.getUniqueName()))
                {
                    addDMRMetadataObject(wrapped, dmrLevel);
                    return dmrLevel;
                }
            }
            break;
        default:
            break;
        }
        return null;
    }

    /**
     * Expects a three-part unique name. A name with any other part count, or one that fails to
     * parse, gives null.
     */
    public IMetadata getWrapper(String wrapperName)
    {

        try
        {
            String[] parts = UniqueNameParser.parse(wrapperName);

            if (parts.length != LENGTH)
                return null;
    
            IDimension dimension = getDimension(parts[0]);
            IHierarchy hierarchy = dimension.getHierarchy(parts[1]);
    
            IMetadata level = null;
    
            // For the measures dimension, the third part names a measure, looked up as a member of
            // the hierarchy's first level. For any other dimension, it names a level of the
            // hierarchy.
            if (dimension.isMeasuresDimension())
            {
                level = (IMetadata) hierarchy.getLevels().get(0);
                return ((DMRLevel) level).getMember(parts[2]);
            } else
            {
                level = (IMetadata) hierarchy.getLevel(parts[2]);
                return level;
            }
        }
        catch (UniqueNameParserException e)
        {
            return null;
        }
    }

    /**
     * Two-part variant for hierarchy names: dimension, then hierarchy. Other part counts or parse
     * failures give null.
     */
    public IHierarchy getDMRHierarchy(String hierUName)
    {
        try
        {
            String[] parts = UniqueNameParser.parse(hierUName);
    
            if (parts.length != 2)
                return null;
    
            IDimension dimension = getDimension(parts[0]);
            return dimension.getHierarchy(parts[1]);
        }
        catch (UniqueNameParserException e)
        {
            return null;
        }
    }

    public IMetadata getWrapped(IMetadata dmrMetadata)
    {
        // Cube-type metadata maps straight to modelCube because the cube itself is never put in
        // the reverse map. Everything else is looked up under the read lock and yields null when
        // unregistered.
        if (dmrMetadata.getObjectType() == MetadataType.CUBE)
        {
            return modelCube;
        }
        wrappedToDMRMetadataReadLock.lock();
        try
        {
            return wrappedToDMRMetadataMapReverseLookup.get(dmrMetadata);
        } finally
        {
            wrappedToDMRMetadataReadLock.unlock();
        }
    }

    public void setQueryListReport(boolean isListReport)
    {
        isQueryListReport = isListReport;
    }

    public boolean isQueryListReport()
    {
        return isQueryListReport;
    }

    public String getModelName()
    {
        return modelName;
    }

    public String getDatasourceType()
    {
        return dataSourceType;
    }

    public void setDatasourceType(String dsType)
    {
        dataSourceType = dsType;
    }

    /**
     * Adds the dimension only to the inherited dimensions collection. It is not registered in the
     * model-to-DMR maps, so getWrapper cannot find it through its model dimension.
     */
    @Override
    public void addDimension(IDimension dim)
    {
        dimensions.put(dim);
    }


    @Override
    public void close()
        throws CacheException
    {
        // compareAndSet lets only the first call do the work; every later call returns at once.
        // That first call clears the metadata storage when present and deletes the file at
        // getCubePath.
        if (isClosed.compareAndSet(false, true))
        {
            ICacheEngine cacheEngine = getMetadataStorage();
            if (cacheEngine != null)
                cacheEngine.clear();

            // Remove the cube file
            File f = new File(getCubePath());
            f.delete();
        }
    }

    public CubeWrapper getModelCube()
    {
        // Relies on getWrapped returning modelCube when given metadata of type CUBE. The cast
        // needs modelCube to be a CubeWrapper or null.
        return (CubeWrapper) getWrapped(this);
    }

    @Override
    public boolean isDMR()
    {
        return true;
    }

    /**
     * synchronized, with the null check inside, so concurrent first callers build only one
     * restriction set. The set names this cube as the CUBE_OBJECT restriction.
     */
    private synchronized void initCubeRestrictions()
    {
        if (cubeRestrictions == null)
        {
            IRestrictions restrictions = new MetadataRestriction();
            restrictions.add(RestrictionType.CUBE_OBJECT, this);
            cubeRestrictions = restrictions;
        }
    }

    protected IRestrictions getCubeRestrictions()
    {
        if (cubeRestrictions == null)
        {
            initCubeRestrictions();
        }
        return cubeRestrictions;
    }

    public boolean memberStorageEnabled()
    {
        return false;
    }

    @Override
    public void release()
    {
        try {
            // Converts the checked CacheException from close into an unchecked
            // XQERuntimeException, since release does not declare it.
            close();
        } catch (Exception e) {
            throw XQERuntimeException.wrap(e);
        }
    }

    @Override
    public boolean isSessionScope()
    {
        return false;
    }

    public AdaptiveCubeletStorageManager getLocalCubelet()
    {
        // Built on first use, then reused for as long as the cube lives.
        if (localCubelet == null)
            localCubelet = new AdaptiveCubeletStorageManager(this);

        return localCubelet;
    }

    public AdaptiveCubeletStorageManager getGlobalCubelet()
    {
        if (getCubeContext() != null)
        {
            return getCubeContext().getCubeletStorageManager();
        }
        return null;
    }

    /**
     * A reusable cube must use the shared cubelet storage from its cube context, and fails with an
     * internal error when there is none. A non-reusable cube always gets its own local storage.
     */
    public AdaptiveCubeletStorageManager getCubeletStorage()
    {
        if (isReusableCube)
        {
            AdaptiveCubeletStorageManager globalCubelet = getGlobalCubelet();
            if (globalCubelet != null)
            {
                CubeReuseLogger.getLogger().getCubeContextLogger()
                    .log("getCubeletStorage returns global cubelet storage because the DMRCube is set to be reused.");
                return globalCubelet;
            }
            throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                "Can't locate global cubelet storage for reused DMRCube.");
        } else
        {
            CubeReuseLogger.getLogger().getCubeContextLogger()
                .log("getCubeletStorage returns local cubelet storage because the DMRCube is set not to be reused.");
            return getLocalCubelet();
        }
    }

    public CubeContext getCubeContext()
    {
        return cubeContext;
    }

    public boolean isReusedCube()
    {
        return isReusableCube;
    }

    public void setReusableCube(boolean bValue)
    {
        this.isReusableCube = bValue;
    }

    public IncrementalMemberLoading getIncrementalMemberLoading()
    {
        return incrementalMemberLoading;
    }

    public void setIncrementalMemberLoading(IncrementalMemberLoading value)
    {
        incrementalMemberLoading = value;
    }

    public boolean isResultSetCacheEnabled()
    {
        return resultSetCacheEnabled;
    }

    public void setResultSetCacheEnabled(boolean value)
    {
        resultSetCacheEnabled = value;
    }

    /**
     * Returns the constant only; the value actually used is the separate levelCountThreshold
     * field.
     */
    public int getDefaultCubeLevelThreshold()
    {
        return DEFAULT_LEVELS_THRESHOLD;
    }

    public int getDefaultRestrictionMembersCountThreshold()
    {
        return DEFAULT_RESTRICTION_MEMBERS_COUNT_THRESHOLD;
    }

    public void setLevelCountThreshold(int levelCount)
    {
        this.levelCountThreshold = levelCount;
    }

    public int getLevelCountThreshold()
    {
        return levelCountThreshold;
    }

    public void setRestrictionMembersCountThreshold(int memberCountPerLevel)
    {
        this.restrictionMembersCountThreshold = memberCountPerLevel;
    }

    public int getRestrictionMembersCountThreshold()
    {
        return restrictionMembersCountThreshold;
    }

    /**
     * A level restriction on the child's hierarchy, at or below the child level, takes precedence.
     * For example, a child at index 2 and a restriction level at index 3 return the restriction
     * level's wrapper. Without such a restriction, a positive level threshold picks the load level
     * through getNLevelsFromHierarchy; a threshold of 0 or less returns null.
     */
    public DMRLevel getNextNLevelMembers(DMRLevel currentLevel, DMRLevel childLevel)
    {
        Map.Entry<ILevel, List<BaseMember>> restriction = getRestrictionMembersForHierarchy(childLevel.getHierarchy());
        if (restriction != null && restriction.getKey().getIndex() >= childLevel.getIndex())
        {
            return (DMRLevel) getWrapper(restriction.getKey());
        }

        int levelThreshold = this.getLevelCountThreshold();
        if (levelThreshold > 0)
        {
            DMRLevel loadLevel = getNLevelsFromHierarchy(childLevel, levelThreshold);
            return loadLevel;
        }

        return null;
    }


    public Map.Entry<ILevel, List<BaseMember>> getRestrictionMembersForHierarchy(IHierarchy hierarchy) {

        // Requires optimization info to be set. Returns the first entry whose level belongs to the
        // given hierarchy, in the iteration order of the restrictions map, or null when there is
        // none.
        Map<ILevel, List<BaseMember>> restrictions = this.getOptimizationInfo().getLevelRestrictions();
        for (Map.Entry<ILevel, List<BaseMember>> entry : restrictions.entrySet())
        {
            if (entry.getKey().getHierarchy().equals(hierarchy))
            {
                return entry;
            }
        }
        return null;
    }

    public List<BaseMember> getProjectedMembers()
    {
        return getOptimizationInfo().getProjectedMembers();
    }

    /**
     * Nothing is loaded unless checkLoadCubeFromSingleV5Query accepts this cube. With precise load
     * info, one LoadDMRCubeV5Query runs per entry; otherwise a single LoadDMRCubeSingleV5Query
     * loads the whole cube.
     */
    public void loadFromTabularStream(XMdxLocal xmdxlocal)
    {
        // Load cell data from V5 interface if possible and in a complex DMR cube selection scenario.
        if (LoadDMRCubeSingleV5Query.checkLoadCubeFromSingleV5Query(this))
        {
            if (preciseFactDrivenLoadInfo != null && preciseFactDrivenLoadInfo.isEmpty() == false)
            {
                List<LoadDMRCubeV5Query> allQueries = new ArrayList<LoadDMRCubeV5Query>();
                ArrayList<DMRLevel> allLevels = new ArrayList<DMRLevel>();
                int sz = preciseFactDrivenLoadInfo.size();
                // Each query sorts its own results only when there is exactly one entry. With
                // several entries, every loader adds its levels to allLevels and the members of
                // all of them are sorted together after the last load. For example, three entries
                // give bNeedSort false: sorting happens after the third load, and then all three
                // queries fill missing cells with NULLs.
                boolean bNeedSort = true;
                if (sz > 1)
                {
                    bNeedSort = false;
                }
                for (int i=0; i<sz; i++)
                {
                    LoadDMRCubeV5Query loader = new LoadDMRCubeV5Query(this, preciseFactDrivenLoadInfo.get(i), bNeedSort);
                    loader.loadCube();
                    loader.updateAllLevels(allLevels);
                    // On the last entry the accumulated levels are finished. When several queries
                    // ran, their members are sorted across all queries; when only one ran, they
                    // are marked as having all their members.
                    if (i==sz-1)
                    {
                        if (!bNeedSort)
                        {
                            loader.sortAllLevelMembers(allLevels, null);
                        } else {
                            this.setLevelsGotAllMembers(allLevels);
                        }
                    }
                    allQueries.add(loader);
                }
                // Gap filling runs after the whole loop, once every query has loaded. With a
                // single entry it is skipped.
                if (sz>1)
                {
                    for (LoadDMRCubeV5Query aQuery : allQueries)
                    {
                        aQuery.fillMissingCellsWithNULLs();
                    }
                }

                bPreciseLoaded = true;
            } else {
                LoadDMRCubeSingleV5Query loader = new LoadDMRCubeSingleV5Query(this);
                loader.loadCube();
            }
        }
    }

    /**
     * Null entries are skipped. For each remaining level, the list from getParentLevelToQueryWith
     * is reversed in place, and every level in it is marked as having all its members.
     */
    protected void setLevelsGotAllMembers(ArrayList<DMRLevel> allLevels)
    {
        for (int i = 0; i < allLevels.size(); i++)
        {
            if (allLevels.get(i) != null)
            {
                DMRLevel aLevel = allLevels.get(i);
                List<DMRLevel> levels = aLevel.getParentLevelToQueryWith();
                Collections.reverse(levels);
                for (ILevel level : levels)
                {
                    ((DMRLevel)level).setGotAllMembers();
                }
            }
        }
    }

    /**
     * Returns null both when no map is set and when the level has no entry.
     */
    public List<String> getProjectedLevelProperties(IMetadata dmrLevel)
    {
        if (projectedLevelProperties != null && projectedLevelProperties.containsKey(dmrLevel))
            return projectedLevelProperties.get(dmrLevel);
        else
            return null;
    }

    public void setProjectedLevelProperties(Map<IMetadata, List<String>> levelProperties)
    {
        this.projectedLevelProperties = levelProperties;
    }

    public ICubeResultSetCache getResultSetCache()
    {
        return null;
    }

    /**
     * @param blockingFetching
     *            the blockingFetching to set
     */
    public void setBlockingFetchingSameCells(boolean blockingFetching)
    {
        blockingSameCellsFetching = blockingFetching;
    }

    /**
     *
     * @return the blockingSameCellsFetching
     */
    public boolean getBlockingFetchingSameCells()
    {
        return blockingSameCellsFetching;
    }

    /**
     * @return the blockingMDXExecution
     */
    public boolean getBlockingSameMDXExecution()
    {

        return blockingSameMDXExecution;
    }

    /**
     * @param blockingMDXExecution the blockingMDXExecution to set
     */
    public void setBlockingSameMDXExecution(boolean blockingMDXExecution)
    {

        blockingSameMDXExecution = blockingMDXExecution;
    }

    /**
     * Reads the enableIncrementalMemberLoading capability, compared case-insensitively. Empty or
     * "false" gives NONE and "true" gives SQL_SORT. "merge" gives TREE_MERGE for a reusable cube
     * and SQL_SORT otherwise, so setReusableCube must be called before this. Any other value
     * leaves the current mode unchanged.
     */
    public void setIncrementalMemberLoadingFromSetting(IDataSource dataSource)
    {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        String incrementalMemberLoadingSetting =
            capabilities.getStringValue("enableIncrementalMemberLoading", "");

        if (incrementalMemberLoadingSetting.isEmpty()
            || "false".equalsIgnoreCase(incrementalMemberLoadingSetting))
        {
            incrementalMemberLoading = IncrementalMemberLoading.NONE;
        } else if ("merge".equalsIgnoreCase(incrementalMemberLoadingSetting))
        {
            if (!this.isReusableCube) {
                incrementalMemberLoading = IncrementalMemberLoading.SQL_SORT;
            }
            else {
                incrementalMemberLoading = IncrementalMemberLoading.TREE_MERGE;
            }
        } else if ("true".equalsIgnoreCase(incrementalMemberLoadingSetting))
        {
            incrementalMemberLoading = IncrementalMemberLoading.SQL_SORT;
        }
    }

    public void setExecuteForValidate(boolean b)
    {
        bExecuteForValidate = b;
    }

    public boolean getExecuteForValidate()
    {
        return bExecuteForValidate;
    }

    public void setPreLoadCellCountThreshold(int preLoadCellThreshold)
    {
        nPreLoadCellCountThreshold = preLoadCellThreshold;
    }

    public int getPreLoadCellCountThreshold()
    {
        return nPreLoadCellCountThreshold;
    }

    public void setLoadingTypeAfterPreLoading(DMRQueryStrategyPreCellLoading.LoadType ltp)
    {
        loadTypeAfterPreLoading = ltp;
    }

    public DMRQueryStrategyPreCellLoading.LoadType getLoadingTypeAfterPreLoading()
    {
        return loadTypeAfterPreLoading;
    }

    @Override
    public CubeTypeEnum getType()
    {
        return CubeTypeEnum.DMR;
    }

    public void setPreciseLoadInfo(List<PreciseCubeLoadInfo> preciseLoadInfo)
    {
        preciseFactDrivenLoadInfo = preciseLoadInfo;
    }

    /**
     * True only after the precise, per-entry path of loadFromTabularStream has run.
     */
    public boolean cellPreciselyLoaded()
    {
        return bPreciseLoaded;
    }

    /**
     * A measures dimension never counts. A detail filter counts when its model dimension is
     * non-null and not a measures dimension, its owner is null or is that same dimension object,
     * and its V5 unique name equals the given dimension's. Filters owned by other metadata are
     * skipped.
     */
    public boolean dimensionHasEmbeddedFilter(IDimension dim)
    {
        if (dim.isMeasuresDimension())
        {
            return false;
        }

        for (CogMDXDetailFilter astDetailFilter : this.getDetailFilters())
        {
            IDimension dimension = astDetailFilter.getDimensionFromModel();
            if (dimension == null || dimension.isMeasuresDimension())
            {
                continue;
            }

            IMetadata filterOwner = astDetailFilter.getFilterOwner();

            if ((filterOwner==null || dimension == filterOwner) && dimension.getV5UniqueName().equals(dim.getV5UniqueName()))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the threshold for embedded detail filter for sub query.
     */
    public int getMaxMembersInSubQueryDetailFilter()
    {
        return maxMembersInSubQueryDetailFilter;
    }

    /**
     * Sets the threshold for embedded detail filter for sub query.
     */
    public void setMaxMembersInSubQueryDetailFilter(int maxMembers)
    {
        maxMembersInSubQueryDetailFilter = maxMembers;
    }

    public boolean getDecomposeCalculatedMeasure()
    {
        return bDecomposeCalculatedMeasure;
    }

    public void setDecomposeCalculatedMeasure(boolean b)
    {
        bDecomposeCalculatedMeasure = b;
    }

    @Override
    public String getCubeCurrentPeriod()
    {
        return null;
    }
}

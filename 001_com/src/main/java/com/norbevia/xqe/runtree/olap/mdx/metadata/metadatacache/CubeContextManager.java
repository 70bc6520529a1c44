/*
 * Hands out DMR cubes for MDX queries and keeps the shared state that lets later requests reuse
 * them. getCube(IDataSource, ...) either builds a one-off cube for the request, or finds a
 * CubeContext in cubeMap. That lookup uses a CubeContextKey made from the model cube, security
 * context, member storage, locale, model modification time and resolved macros. When no usable
 * context exists, one is created and registered under the write lock, and the cube is then built
 * from it with per-data-source settings applied. Contexts are held by soft references behind one
 * read/write lock and are dropped when their model time or member storage no longer matches. Two
 * LRU maps cache model modification times for five minutes and pre-plan results per key, and one
 * shared instance comes from a singleton helper that release() empties.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.pogo.pdk.BIBusEnvelope;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.macro.MacroExpander;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.ast.rqp.RQPPrePlan;
import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.bibushandler.datasource.ProviderCapabilites;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.model.IDataSourceCapabilities;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.SecuredOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.metadata.IMetadata;
import com.norbevia.xqe.metadata.IQueryItem;
import com.norbevia.xqe.metadata.MetadataUtil;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.metadata.wrapper.LevelWrapper;
import com.norbevia.xqe.metadata.wrapper.tabstreamwrapper.V5DataItemToLevelAttributeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.runtree.XNodeTypeEnum;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.XRelationalCrosstab;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRHierarchy;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRLevel;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRMetadataProvider;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryOptimizationInfo;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRQueryStrategyPreCellLoading;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.RelationalCrosstabCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.PreLoadDMRCubeUtil;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.v5.tabstream.PreciseCubeLoadInfo;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Catalog;
import com.norbevia.xqe.runtree.olap.mdx.metadata.Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.CubeReuseLogger;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanKey;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanResult;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.PrePlanUtilities;
import com.norbevia.xqe.transformation.v5tocogsql.prePlan.SetOfTables;
import com.norbevia.xqe.util.FileHandler;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.Pair;
import com.norbevia.xqe.util.SingletonHelper;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;
import com.norbevia.xqe.util.usage.UsageTrackingService;
import com.norbevia.xqe.util.usage.indicators.IUsageIndicator;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorCategory;
import com.norbevia.xqe.util.usage.indicators.UsageIndicatorType;
import com.norbevia.xqe.util.xml.XMLWriter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CubeContextManager extends AbstractCubeManager<CubeContextKey, CubeContext> {
    /**
     * Capacity, in entries, of both LRU maps, prePlanCache and modelModifyCache.
     */
    private static final int PREPLAN_CACHE_SIZE = 300;
    /**
     * Maximum number of PrePlanResult entries kept per PrePlanKey; getOrCreatePrePlanResult drops
     * the oldest ones once a list reaches this size.
     */
    private static final int PREPLAN_RESULT_LIMIT = 5;
    /**
     * 5 * 60 * 1000 = 300000 milliseconds; a cached model modification time older than this is
     * fetched again.
     */
    private static final long FIVE_MINUTE = 5 * 60 * 1000;
    /**
     * Read and write sides of one ReentrantReadWriteLock made in the constructor; they guard
     * cubeMap, so lookups can run together while adds, removals and key updates run alone.
     */
    protected final Lock readLock;
    protected final Lock writeLock;
    /**
     * Source of the sequence number given to each new CubeContext; getAndIncrement yields 0, 1, 2,
     * ... without needing a lock of its own.
     */
    private AtomicInteger uniqueKey = new AtomicInteger(0);

    /**
     * Lists of pre-plan results per PrePlanKey; each list also serves as its own monitor in
     * getOrCreatePrePlanResult.
     */
    protected final ConcurrentSimpleDLinkLRUMap<PrePlanKey, ArrayList<PrePlanResult>> prePlanCache;
    /**
     * Maps a model name, or the connection's toString() when there is no name, to a Pair of (time
     * fetched, model modification time), both Long.
     */
    protected final ConcurrentSimpleDLinkLRUMap<String, Pair> modelModifyCache;

    /**
     * Usage counters in the DMRPREPLAN category, raised by getOrCreatePrePlanResult on hits and
     * misses.
     */
    private IUsageIndicator preplanCacheHits = null;
    private IUsageIndicator preplanCacheMisses = null;

    /**
     * Sizes both LRU maps at PREPLAN_CACHE_SIZE, splits one reentrant read/write lock into its two
     * sides, and fetches the hit and miss indicators from the usage tracking service.
     */
    public CubeContextManager() {
        prePlanCache = new ConcurrentSimpleDLinkLRUMap<PrePlanKey, ArrayList<PrePlanResult>>(PREPLAN_CACHE_SIZE);
        modelModifyCache = new ConcurrentSimpleDLinkLRUMap<String, Pair>(PREPLAN_CACHE_SIZE);
        ReentrantReadWriteLock reRwLock = new ReentrantReadWriteLock();
        this.readLock = reRwLock.readLock();
        this.writeLock = reRwLock.writeLock();
        preplanCacheHits = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR,
                UsageIndicatorCategory.DMRPREPLAN,
                "cacheHits");
        preplanCacheMisses = UsageTrackingService.getIndicator(UsageIndicatorType.SIMPLE_INDICATOR,
                UsageIndicatorCategory.DMRPREPLAN,
                "cacheMisses");

    }

    /**
     * Returns a DMR cube built from the cached CubeContext for the given key, or null if none is cached.
     */
    public Cube getCube(CubeWrapper cubeWrapper,
                        CubeContextKey key,
                        SecuredOLAPMetadataProvider securedMetadataProvider,
                        boolean memberStorageEnabled,
                        ExecutionEnvironment execEnvironment) {

        // A context with a stale model time or a differing member storage comes back as null here,
        // so the caller gets the same null as on a plain miss.
        CubeContext cubeContext = getCubeContext(key, securedMetadataProvider, memberStorageEnabled);

        //return the cube if there is one
        if (cubeContext == null) {
            return null;
        }
        return cubeContext.buildDMRCube(cubeWrapper, execEnvironment);
    }

    /**
     * Implements the contract defined by AbstractCubeManager.
     */
    @Override
    public Cube getCube(IDataSource dataSource,
                        ExecutionEnvironment exeEnvironment,
                        ICube modelCube,
                        String additionalContext,
                        XMdxLocal xmdxLocal) {

        // These query details are copied onto the cube in both branches below.
        MDXLevelInfo levelInfo = xmdxLocal.getLevelInfoProperty();
        List<IMeasure> cubeMeasures = xmdxLocal.getMDXQuery().getInvolvedMeasuresAndMeasuresFactDrivenCustomValue();
        Map<IXQEQueryNode, MDXLevelInfo> aggregationLevelInfo = xmdxLocal.getMDXQuery().getReportSummaryAggregationLevelInfo();
        DMRQueryOptimizationInfo optimizationInfo = xmdxLocal.getMDXQuery().getOptimizationInfo();

        DMRCube cube = null;
        String passport = exeEnvironment.getRequestEnvironment().getCAMPassport();
        BIBusEnvelope envelope = exeEnvironment.getRequestEnvironment().getRequestEnvelope();
        // preciseLoadInfo and the one-element loadType array are output slots:
        // setSingleQueryLoadingForTemporaryDMRCube fills them, and the non-reusable branch reads
        // them back.
        List<PreciseCubeLoadInfo> preciseLoadInfo = new ArrayList<PreciseCubeLoadInfo>();
        DMRQueryStrategyPreCellLoading.LoadType[] loadType = {null};
        // A non-reusable cube is built when any of these holds: a DMR query that qualifies for
        // single-query loading (this call also marks the wrapper and may throw for bridge
        // queries), a non-DMR query, cube reuse switched off, a model modification time of -1, or
        // a validate run. Because && binds tighter than ||, the single-query check runs only for
        // DMR queries, and the modification time is fetched only when the earlier tests all fail.
        if (xmdxLocal.isDMR() && setSingleQueryLoadingForTemporaryDMRCube(modelCube, xmdxLocal, preciseLoadInfo, loadType) ||
                !xmdxLocal.isDMR() || !xmdxLocal.isDMRCubeReuseEnabled() ||
                getModelModificationTime(modelCube.getConnection(), passport, envelope) == -1l ||
                isExecuteForValidate(xmdxLocal)) {
            // build a non-reusable cube
            Catalog catalog = new Catalog(modelCube.getConnection().getModelName());
            // A relational crosstab parent supplies its own cube over a catalog named after the
            // model; when that returns null, a RelationalCrosstabCube over the model cube is used
            // instead.
            if (xmdxLocal.getParent().getType() == XNodeTypeEnum.XRELATIONALCROSSTAB) {
                cube = ((XRelationalCrosstab) xmdxLocal.getParent()).getCube(exeEnvironment, catalog, modelCube, xmdxLocal);
                if (cube == null) {
                    cube  = new RelationalCrosstabCube(catalog, modelCube, null);
                }
            } else {
                // The wrapper's dimension cache is used only in a normal run without single-query
                // loading; validate runs, single-query loading and a null cache all use the
                // constructor without it.
                DimensionCacheManager dimCache = ((CubeWrapper) modelCube).getDimensionContextManager();

                if (dimCache != null && !isExecuteForValidate(xmdxLocal) && !((CubeWrapper) modelCube).getSingleQueryLoading()) {
                    cube = new DMRCube(catalog, dimCache, modelCube, exeEnvironment);
                } else {
                    cube = new DMRCube(catalog, modelCube, null);
                }

                // Only the DMRCube path sets the validate flag; a crosstab cube is left as it was
                // built.
                cube.setExecuteForValidate(isExecuteForValidate(xmdxLocal));
            }
            // detach the dimension cache from the model cube
            ((CubeWrapper) modelCube).setDimensionContextManager(null);
            // Since the wrapper no longer holds its dimension cache, a later getCube on the same
            // wrapper takes the constructor without one unless something sets the cache again.
            cube.setAggregationLevelInfo(aggregationLevelInfo);
            cube.setMeasureInfo(cubeMeasures);
            cube.setMDXQueryInfo(levelInfo);
            cube.setOptimizationInfo(optimizationInfo);
            cube.setQueryListReport(xmdxLocal.isListReport());
            cube.setDatasourceType(dataSource.getType());
            // set the level threshold from either the backend setting or from code.
            cube.setLevelCountThreshold(getLevelCountThreshold(dataSource, cube));
            // set the level member threshold for getting restriction members from either the backend setting or from code.
            cube.setRestrictionMembersCountThreshold(getRestrictionMembersCountThreshold(dataSource, cube));
            // The reusable branch sets true instead and also wires the result set cache and the
            // blocking flags, which this branch leaves unset.
            cube.setReusableCube(false);
            cube.setIncrementalMemberLoadingFromSetting(dataSource);
            cube.setMaxMembersInSubQueryDetailFilter(getMaxMembersInSubQueryDetailFilter(dataSource));
            cube.setDecomposeCalculatedMeasure(getDecomposeCalculatedMeasure(dataSource));

            // Level property selection and pre-load settings apply only to DMR queries; a non-DMR
            // cube skips them.
            if (xmdxLocal.isDMR()) {
                //set level properties loaded with member
                cube.setLevelPropertiesLoadedWithMembers(collectLevelPropertiesLoadedWithMembers(xmdxLocal, cube));
                // Projected properties cover every level property item whose level maps to a cube
                // level, while the loaded-with-members set is narrower; each is null when nothing
                // qualifies.
                cube.setProjectedLevelProperties(collectProjectedLevelProperties(xmdxLocal, cube));

                // set preload cell count threshold.
                if (!((CubeWrapper) modelCube).getSingleQueryLoading()) {
                    // Without single-query loading, the pre-load cell threshold is set only when
                    // PreLoadDMRCubeUtil reports an embedded filter in a regular dimension;
                    // loadType[0] holds whatever the earlier check left in it, and stays null if
                    // nothing wrote it.
                    if (PreLoadDMRCubeUtil.checkEmbeddedFilterInRegularDimension((CubeWrapper) modelCube)) {
                        cube.setPreLoadCellCountThreshold(getPreLoadCellCountThreshold(dataSource, xmdxLocal, modelCube));
                        cube.setLoadingTypeAfterPreLoading(loadType[0]);
                    }
                } else {
                    // With single-query loading, precise load info and the follow-on load type are
                    // passed on only when the earlier check produced at least one entry.
                    if (!preciseLoadInfo.isEmpty()) {
                        cube.setPreciseLoadInfo(preciseLoadInfo);
                        cube.setLoadingTypeAfterPreLoading(loadType[0]);
                    }
                }
            }

            return cube;
        } else {
            // Reusable path: the locale string, data sources and governors feed a SecurityContext,
            // which with the model path and model data sources forms the key for the member
            // storage provider kept in the multi-request context.
            String localeStr = LocaleConverter.localeToStr(exeEnvironment.getRequestEnvironment().getRunLocale());
            MetadataConnection connection = modelCube.getConnection();
            List<IDataSource> ds = new ArrayList<IDataSource>();
            ds.addAll(exeEnvironment.getDataSources());

            SecurityContext securityContext = new SecurityContext(exeEnvironment.getRequestEnvironment(),
                    connection, ds, exeEnvironment.getGovernors());

            MemberStorage.MemberStorageIdentifier memberProviderMRCKey = getMemberProviderMRCKey(modelCube, localeStr, securityContext);

            SecuredOLAPMetadataProvider securedMetadataProvider =
                    exeEnvironment.getMultiRequestContext().getSecuredOLAPMetadataProvider(memberProviderMRCKey);


            // Member storage depends only on the enableDMRmemberStorage capability of the data
            // source.
            boolean memberStorageEnabled = isMemberStorageEnabled(dataSource);

            // The first request for this key with member storage on creates a secured provider
            // over a new DMRMetadataProvider and stores it in the multi-request context, where
            // later requests that share that context find it. With member storage off,
            // securedMetadataProvider may stay null, and every member storage check below is
            // skipped.
            if (securedMetadataProvider == null && memberStorageEnabled) {

                IOLAPMetadataProvider metadataProvider = new DMRMetadataProvider();
                securedMetadataProvider = new SecuredOLAPMetadataProvider(metadataProvider, dataSource, "");

                //Initializes the metadata provider SAL with the descriptor for the cube being requested.
                securedMetadataProvider.initSAL(modelCube, localeStr, securityContext);
                exeEnvironment.getMultiRequestContext().setSecuredOLAPMetadataProvider(memberProviderMRCKey, securedMetadataProvider);
            }

            // With member storage off, the key carries an empty storage string and the context
            // gets a null storage.
            String memberStorageTS = "";
            DMRMemberStorage requestContextMemberStorage = null;

            if (memberStorageEnabled) {
                // The cast expects the provider's member storage to be a DMRMemberStorage; its
                // toString() text becomes part of the key.
                requestContextMemberStorage = (DMRMemberStorage) securedMetadataProvider.getSAL().getMemberStorage();
                memberStorageTS = requestContextMemberStorage.toString();
            }

            // The key also carries the model modification time, which may come from the
            // five-minute cache, and the request's resolved macros.
            CubeContextKey cubeContextKey = new CubeContextKey((CubeWrapper) modelCube, securityContext, memberStorageTS, localeStr,
                    getModelModificationTime(connection, passport, envelope),
                    exeEnvironment.getRequestEnvironment().getResolvedMacros());


            // First attempt under the read lock only; a hit here never takes the write lock for
            // the lookup.
            CubeContext cubeContext = getCubeContext(cubeContextKey, securedMetadataProvider, memberStorageEnabled);

            int dmrResultSetCacheSize = getResultSetCacheSize(dataSource);

            // On a miss the lookup is repeated under the write lock, since another thread may have
            // added a context after the read-locked attempt; a context is created only if the
            // repeat also misses, so two racing threads with matching storage end up sharing one
            // registered context.
            if (cubeContext == null) {
                writeLock.lock();
                try {
                    // This repeat discards only a context whose member storage differs; it does
                    // not compare model modification times the way getCubeContext does.
                    SoftReference<CubeContext> softRef = cubeMap.get(cubeContextKey);

                    if (softRef != null) {
                        cubeContext = softRef.get();
                        //null cube context if member storage is different than the cube context.
                        if (null != cubeContext && memberStorageEnabled &&
                                isDMRMemberStorageDifferent(securedMetadataProvider, cubeContext)) {
                            cubeContext = null;
                        }
                    }

                    if (cubeContext == null) {
                        // A new context takes the key, the request's member storage (null when
                        // disabled), the result set cache size and the next sequence number. It is
                        // stored behind a soft reference, so the garbage collector may reclaim it
                        // under memory pressure.
                        cubeContext = new CubeContext(cubeContextKey, requestContextMemberStorage, dmrResultSetCacheSize, uniqueKey.getAndIncrement());
                        addContext(cubeContextKey, cubeContext);
                        CubeReuseLogger.getLogger().createCubeContext(cubeContextKey.toString());
                    } else {
                        CubeReuseLogger.getLogger().reuseCubeContext(cubeContextKey.toString());
                    }
                } finally {
                    writeLock.unlock();
                }
            } else {
                CubeReuseLogger.getLogger().reuseCubeContext(cubeContextKey.toString());
            }

            // From here the cube is set up like the one-off cube, plus reuse-only settings: the
            // result set cache and the two blocking flags read from the data source capabilities.
            cube = cubeContext.buildDMRCube((CubeWrapper) modelCube, exeEnvironment);

            cube.setAggregationLevelInfo(aggregationLevelInfo);
            cube.setMeasureInfo(cubeMeasures);
            cube.setMDXQueryInfo(levelInfo);
            cube.setOptimizationInfo(optimizationInfo);
            cube.setQueryListReport(xmdxLocal.isListReport());
            cube.setDatasourceType(dataSource.getType());
            // Unlike the one-off path, projected level properties and pre-load settings are not
            // set here.
            cube.setLevelPropertiesLoadedWithMembers(collectLevelPropertiesLoadedWithMembers(xmdxLocal, cube));
            cube.setReusableCube(true);
            // set the level threshold from either the backend setting or from code.
            cube.setLevelCountThreshold(getLevelCountThreshold(dataSource, cube));
            // set the level member threshold for getting restriction members from either the backend setting or from code.
            cube.setRestrictionMembersCountThreshold(getRestrictionMembersCountThreshold(dataSource, cube));
            cube.setIncrementalMemberLoadingFromSetting(dataSource);
            // For example, a dmrResultSetCacheSize of 0, the default, turns the cache off, while
            // 50 turns it on.
            cube.setResultSetCacheEnabled(dmrResultSetCacheSize > 0);
            cube.setBlockingFetchingSameCells(isBlockingFetchingSameCellsEnabled(dataSource));
            cube.setBlockingSameMDXExecution(isBlockingSameMDXExecutionEnabled(dataSource));
            cube.setMaxMembersInSubQueryDetailFilter(getMaxMembersInSubQueryDetailFilter(dataSource));
            cube.setDecomposeCalculatedMeasure(getDecomposeCalculatedMeasure(dataSource));

            return cube;
        }
    }

    /**
     * Asks PreLoadDMRCubeUtil whether a temporary DMR cube can load through one tabular query. If
     * it can, the wrapper is marked for single-query loading and true is returned, with
     * preciseLoadInfo and rtLoadType[0] filled by that call. Otherwise a bridge pre-plan is
     * refused with an XQERuntimeException carrying the query's reference property, and any other
     * cube returns false. A true result makes getCube build a non-reusable cube.
     */
    protected boolean setSingleQueryLoadingForTemporaryDMRCube(ICube modelCube,
                                                               XMdxLocal mdxLocal,
                                                               List<PreciseCubeLoadInfo> preciseLoadInfo,
                                                               DMRQueryStrategyPreCellLoading.LoadType[] rtLoadType) {
        boolean usesBridge = isBridgeQuery((CubeWrapper) modelCube);
        if (PreLoadDMRCubeUtil.useSingleTabularQueryForTemporaryDMRCube(modelCube, mdxLocal, usesBridge, preciseLoadInfo, rtLoadType)) {
            ((CubeWrapper) modelCube).setSingleQueryLoading(Boolean.TRUE);
            return true;
        } else {
            if (usesBridge) {
                throw new XQERuntimeException(XQEMessageKeys.PLN_NonSupportedDMROverBridgeQuery, mdxLocal.getMDXQuery().getRefQueryProperty());
            }
            return false;
        }
    }

    /**
     * A wrapper with no RQP pre-plan is never treated as a bridge query.
     */
    private static boolean isBridgeQuery(CubeWrapper cubeWrapper) {
        RQPPrePlan prePlan = cubeWrapper.getRQPPrePlanQuery();
        if (prePlan != null) {
            return PrePlanUtilities.isBridgeQuery(prePlan);
        }
        return false;
    }

    /**
     * Builds the key under which the multi-request context stores secured metadata providers, from
     * the model path, locale, the wrapper's model data sources and the security context.
     */
    private MemberStorage.MemberStorageIdentifier getMemberProviderMRCKey(ICube modelCube, String localeStr, SecurityContext securityContext) {
        String modelPath = modelCube.getConnection().getModelPath();
        MemberStorage.MemberStorageIdentifier memberProviderMRCKey = new DMRMemberStorage.DMRMemberStorageIdentifier(modelPath, localeStr, ((CubeWrapper) modelCube).getModelDatasources(), securityContext);

        return memberProviderMRCKey;
    }

    /**
     * Groups the names of level property items by the cube's own DMR level for each item's level.
     * Items with no level, or with no matching cube level, are dropped, and each name is listed
     * once per level. Returns null for a missing query, an empty item list, or no item that
     * mapped, so callers never get an empty map. For example, two items named Population on the
     * same level give one entry with one name.
     */
    private Map<IMetadata, List<String>> collectProjectedLevelProperties(XMdxLocal xmdxLocal, DMRCube cube) {
        MDXQuery mdxQuery = xmdxLocal.getMDXQuery();
        if (mdxQuery == null) {
            return null;
        }
        List<IQueryItem> items = mdxQuery.getInvolvedLevelPropertyQueryItems();
        if (items.isEmpty()) {
            return null;
        }
        HashMap<IMetadata, List<String>> rt = new HashMap<IMetadata, List<String>>();
        for (IQueryItem item : items) {
            IMetadata level = item.getLevel();
            if (level == null) {
                continue;
            }
            // cube.getWrapper maps the model level to the cube's own level object, which then
            // serves as the map key.
            DMRLevel dmrLevel = (DMRLevel) cube.getWrapper(level);
            if (dmrLevel == null) {
                continue;
            }
            List<String> propList = null;
            if (rt.containsKey(dmrLevel)) {
                propList = rt.get(dmrLevel);
            } else {
                propList = new ArrayList<String>();
                rt.put(dmrLevel, propList);
            }
            String propName = item.getName();
            if (!propList.contains(propName)) {
                propList.add(propName);
            }
        }
        if (rt.isEmpty()) {
            return null;
        }
        return rt;
    }

    /**
     * Picks the level properties to fetch together with their members, grouped by cube level as in
     * collectProjectedLevelProperties. Dynamic properties are skipped and V5 data-item attributes
     * are always taken. Any other item is skipped when its expression equals the level's business
     * key or caption expression. Otherwise it is taken when the DMR capability
     * loadLevelPropertyWithMember is true, or when the property and the business key draw on
     * equal, non-empty table sets.
     */
    private Map<IMetadata, List<String>> collectLevelPropertiesLoadedWithMembers(XMdxLocal xmdxLocal, DMRCube cube) {
        // The capability set is looked up, or added, under the provider name DMR;
        // loadLevelPropertyWithMember defaults to false.
        IDataSourceCapabilities providerCapabilities = ProviderCapabilites.getInstance().getOrAddProviderCapabilities("DMR");
        boolean bForceLoadPropertyWithMember = providerCapabilities.getBooleanValue("loadLevelPropertyWithMember", false);

        MDXQuery mdxQuery = xmdxLocal.getMDXQuery();
        if (mdxQuery == null) {
            return null;
        }
        List<IQueryItem> items = mdxQuery.getInvolvedLevelPropertyQueryItems();
        if (items.isEmpty()) {
            return null;
        }
        HashMap<IMetadata, List<String>> rt = new HashMap<IMetadata, List<String>>();
        for (IQueryItem item : items) {
            if (item instanceof LevelWrapper.DynamicPropertyWrapper) {
                continue;
            }
            IMetadata level = item.getLevel();
            if (level == null) {
                continue;
            }
            DMRLevel dmrLevel = (DMRLevel) cube.getWrapper(level);
            if (dmrLevel == null) {
                continue;
            }
            // Data items mapped onto level attributes are taken before any expression or table
            // test is applied.
            if (item instanceof V5DataItemToLevelAttributeWrapper) {
                List<String> propList = null;
                if (rt.containsKey(dmrLevel)) {
                    propList = rt.get(dmrLevel);
                } else {
                    propList = new ArrayList<String>();
                    rt.put(dmrLevel, propList);
                }
                String propName = item.getName();
                if (!propList.contains(propName)) {
                    propList.add(propName);
                }
                continue;
            }
            // When the item has no expression, its ID property is used; what
            // extractExpressionFromModelString returns is then compared with the level's key and
            // caption expressions.
            String propExpr = item.getExpression();
            if (propExpr == null) {
                propExpr = (String) item.getProperty("ID");
            }
            propExpr = MetadataUtil.extractExpressionFromModelString(propExpr);
            String businessKeyExpr = dmrLevel.getQueryItemExpressionForKey();
            if (propExpr.equals(businessKeyExpr)) {
                continue;
            }
            String captionExpr = dmrLevel.getQueryItemExpressionForCaption();
            if (propExpr.equals(captionExpr)) {
                continue;
            }
            boolean bLoadWithMember = bForceLoadPropertyWithMember;
            if (!bLoadWithMember) {
                // load with the member only when the property comes from the same tables as the business key
                IQueryItem keyItem = dmrLevel.getBusinessKeyQueryItem();
                // Table sets are compared only when both are non-empty; if either set is empty,
                // the property is left out unless the capability forced it in. For example, key
                // and property both from table A give true, while a key from A and a property from
                // A and B give false.
                SetOfTables tabKey = dmrLevel.getInvolvedTablesForItem(keyItem.getV5UniqueName());
                SetOfTables tabProp = dmrLevel.getInvolvedTablesForItem(item.getV5UniqueName());
                if (tabKey.size() != 0 && tabProp.size() != 0) {
                    bLoadWithMember = tabKey.equals(tabProp);
                }
            }
            if (bLoadWithMember) {
                List<String> propList = null;
                if (rt.containsKey(dmrLevel)) {
                    propList = rt.get(dmrLevel);
                } else {
                    propList = new ArrayList<String>();
                    rt.put(dmrLevel, propList);
                }
                String propName = item.getName();
                if (!propList.contains(propName)) {
                    propList.add(propName);
                }
            }
        }
        // As with projected properties, an empty result is returned as null.
        if (rt.isEmpty()) {
            return null;
        }
        return rt;
    }

    /**
     * Its only caller holds the write lock. Once the garbage collector clears the soft reference,
     * lookups see null and treat it as a miss.
     */
    private void addContext(CubeContextKey key, CubeContext cubeContext) {
        cubeMap.put(key, new SoftReference<CubeContext>(cubeContext));
    }

    /**
     * Returns the usable context for key, or null. Under the read lock it resolves the soft
     * reference and, when member storage is on, rejects a context whose storage differs from the
     * provider's. After the read lock is released, a context whose model modification time differs
     * from the key's is closed and removed under the write lock. A matching context instead has
     * its stored key updated to this key under the write lock.
     */
    private CubeContext getCubeContext(CubeContextKey key, SecuredOLAPMetadataProvider securedMetadataProvider, boolean memberStorageEnabled) {
        readLock.lock();
        CubeContext cubeContext = null;
        try {
            SoftReference<CubeContext> softRef = cubeMap.get(key);
            if (softRef != null) {
                cubeContext = softRef.get();
            }
            //null cube context if member storage is different than the cube context.
            if (null != cubeContext && memberStorageEnabled &&
                    isDMRMemberStorageDifferent(securedMetadataProvider, cubeContext)) {
                cubeContext = null;
            }
        } finally {
            readLock.unlock();
        }
        if (cubeContext != null) {
            // a context built for an older model version is discarded
            if (cubeContext.getModelModificationTime() != key.getModelModificationTime()) {
                cubeContext.close();
                writeLock.lock();
                try {
                    cubeMap.remove(key);
                } finally {
                    writeLock.unlock();
                }
                return null;
            }
            writeLock.lock();
            try {
                cubeContext.updateCubeContextKey(key);
            } finally {
                writeLock.unlock();
            }
        }
        return cubeContext;
    }

    /**
     * Supplies the shared instance; initializeImpl does nothing, and releaseImpl runs release() on
     * the instance.
     */
    protected static SingletonHelper<CubeContextManager> singletonHelper =
            new SingletonHelper<CubeContextManager>() {
                @Override
                protected CubeContextManager newInstance() {
                    return new CubeContextManager();
                }

                @Override
                protected void initializeImpl(CubeContextManager theInstance) {
                }

                @Override
                protected void releaseImpl(CubeContextManager theInstance) {
                    theInstance.release();
                }
            };

    /**
     * Closes each context still reachable through its soft reference, then empties cubeMap and
     * both LRU maps under the write lock, and finally closes errorLogger outside the lock.
     * Contexts already collected are skipped rather than closed.
     */
    @Override
    protected void release() {
        writeLock.lock();
        try {
            for (SoftReference<CubeContext> reference : cubeMap.values())
                if (reference != null) {
                    CubeContext context = reference.get();
                    if (context != null)
                        context.close();
                }
            cubeMap.clear();
            prePlanCache.clear();
            modelModifyCache.clear();
        } finally {
            writeLock.unlock();
        }
        errorLogger.close();
    }

    /**
     * Hands teardown to the singleton helper, whose releaseImpl calls release() on the instance.
     */
    public static void releaseInstance() {
        singletonHelper.releaseInstance();
    }

    public static CubeContextManager getCubeContextManager() {
        return singletonHelper.getInstance();
    }

    /**
     * True only when the data source capabilities support enableDMRmemberStorage.
     */
    private boolean isMemberStorageEnabled(IDataSource dataSource) {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        if (capabilities.isSupported("enableDMRmemberStorage")) {
            return true;
        }
        return false;
    }

    /**
     * The two blocking flags are read only when building reusable cubes.
     */
    private boolean isBlockingFetchingSameCellsEnabled(IDataSource dataSource) {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        return capabilities.isSupported("blockingFetchingSameCells");
    }

    private boolean isBlockingSameMDXExecutionEnabled(IDataSource dataSource) {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        return capabilities.isSupported("blockingSameMDXExecution");
    }

    /**
     * Falls back to the cube's own default when the data source sets no
     * restrictionMembersCountThreshold.
     */
    private int getRestrictionMembersCountThreshold(IDataSource dataSource, DMRCube cube) {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        int levelMemberCountThreshold = capabilities.getIntegerValue("restrictionMembersCountThreshold", cube.getDefaultRestrictionMembersCountThreshold());
        return levelMemberCountThreshold;
    }

    /**
     * Defaults to 0, which getCube reads as the result set cache being off; the same value is
     * passed to each new CubeContext.
     */
    public static int getResultSetCacheSize(IDataSource dataSource) {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        int dmrResultSetCacheSize = capabilities.getIntegerValue("dmrResultSetCacheSize", 0);
        return dmrResultSetCacheSize;
    }

    private int getLevelCountThreshold(IDataSource dataSource, DMRCube cube) {

        IDataSourceCapabilities capabilities = dataSource.getCapabilities();

        // level threshold from the data source settings, or the cube default
        int levelThreshold = capabilities.getIntegerValue("dmrNumberOfLevelsToIncludeInMultipleLevelFetch", cube.getDefaultCubeLevelThreshold());
        return levelThreshold;
    }

    /**
     * Defaults to 2000 members when the data source sets no value; decomposition of calculated
     * measures below defaults to false.
     */
    private static int getMaxMembersInSubQueryDetailFilter(IDataSource dataSource) {

        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        return capabilities.getIntegerValue("maxMembersInSubQueryDetailFilter", 2000);
    }

    private static boolean getDecomposeCalculatedMeasure(IDataSource dataSource) {
        IDataSourceCapabilities capabilities = dataSource.getCapabilities();
        return capabilities.getBooleanValue("decomposeDMRCalculatedMeasure", false);
    }

    /**
     * Delegates to DMRQueryStrategyPreCellLoading with the same arguments.
     */
    private int getPreLoadCellCountThreshold(IDataSource dataSource,
                                             XMdxLocal xmdxLocal,
                                             ICube modelCube) {
        return DMRQueryStrategyPreCellLoading.getPreLoadCellCountThreshold(dataSource, xmdxLocal, modelCube);
    }

    /**
     * Compares, with equals, the member storage held by the request's provider and the one the
     * context was built with; true means the context is not reused for this request.
     */
    private static boolean isDMRMemberStorageDifferent(
            SecuredOLAPMetadataProvider securedMetadataProvider, CubeContext dmrCubeContext) {
        boolean result = false;

        MemberStorage requestContextMemberStorage = securedMetadataProvider.getSAL().getMemberStorage();

        MemberStorage cubeMemberStorage = dmrCubeContext.getMemberStorage();

        if (!requestContextMemberStorage.equals(cubeMemberStorage)) {
            result = true;
        }

        return result;
    }

    /**
     * Remove any cubes using the given member storage and clear the pre-plan and model modification caches.
     *
     * @param memberStorage
     */
    public void removeMemberStorageCubes(MemberStorage memberStorage) {
        // Keys are collected first and removed after the loop, so cubeMap is not changed while its
        // entry iterator is open. A context whose close throws is logged and stays in the map.
        // Entries whose soft reference is already cleared are skipped and also stay. Both LRU maps
        // are cleared whether or not any context matched.
        writeLock.lock();
        try {
            List<CubeContextKey> entriesToRemove = new ArrayList<CubeContextKey>();

            Iterator<Map.Entry<CubeContextKey, SoftReference<CubeContext>>> it = cubeMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<CubeContextKey, SoftReference<CubeContext>> entry = it.next();
                SoftReference<CubeContext> cubeRef = entry.getValue();
                if (cubeRef == null) {
                    continue;
                }
                CubeContext cubeContext = cubeRef.get();
                //if the cube references an member storage that matches the one being removed
                if (cubeContext == null || !cubeContext.getMemberStorage().equals(memberStorage)) {
                    continue;
                }

                try {
                    cubeContext.close();
                    entriesToRemove.add(entry.getKey());
                } catch (Throwable e) {
                    errorLogger.log("Unable to close DMR cube context.", e);
                }
            }

            for (CubeContextKey cubeMapKey : entriesToRemove) {
                cubeMap.remove(cubeMapKey);
            }

            prePlanCache.clear();
            modelModifyCache.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Returns the model modification time for the connection, keyed by model name or, when that is
     * null, the connection's toString(). A fetched value is reused for up to five minutes, so a
     * model change can take that long to appear. For example, a value fetched at t=0 is reused at
     * 299999 ms and fetched again at 300001 ms. getCube treats -1 as a model whose cubes cannot be
     * reused.
     */
    public long getModelModificationTime(MetadataConnection connection, String passport, BIBusEnvelope envelope) {
        String key = connection.getModelName();
        if (key == null) {
            key = connection.toString();
        }

        Pair p = modelModifyCache.get(key);
        if (p == null || System.currentTimeMillis() - (Long) p.getFirst() > FIVE_MINUTE) {
            p = new Pair(new Long(System.currentTimeMillis()), new Long(connection.getModelModificationTime(passport, envelope)));
            modelModifyCache.put(key, p);
        }

        return (Long) p.getSecond();
    }

    /**
     * Returns the PrePlanResult to use for this key and planning environment. putIfAbsent gives
     * each key one shared list, and that list's monitor serialises the choice. First choice is a
     * cached result whose macros resolve to the same values in env, counted as a hit. Next is the
     * first result that is planning, uninitialized or invalid, counted as a miss only when
     * invalid. Otherwise a new result is appended after trimming, counted as a miss.
     */
    public PrePlanResult getOrCreatePrePlanResult(IPlanningEnvironment env, PrePlanKey key) {
        ArrayList<PrePlanResult> r = new ArrayList<PrePlanResult>();
        ArrayList<PrePlanResult> pre = prePlanCache.putIfAbsent(key, r);
        if (pre != null) {
            r = pre;
        }

        synchronized (r) {
            // use a cached result whose macros resolve to the same values
            for (PrePlanResult ppr : r) {
                if (ppr.getState() == PrePlanResult.PrePlanResultState.PREPLAN_STATE_CACHED && MacroExpander.macrosResolveToSameValues(ppr.getMacros(), env)) {
                    incrementPreplanCacheHits();
                    return ppr;
                }
            }

            // otherwise use one that is being planned, uninitialized or marked invalid
            for (PrePlanResult ppr : r) {
                PrePlanResult.PrePlanResultState state = ppr.getState();
                if (state == PrePlanResult.PrePlanResultState.PREPLAN_STATE_PLANNING_INPROGRESS || state == PrePlanResult.PrePlanResultState.PREPLAN_STATE_UNINITIALIZED) {
                    return ppr;
                }
                if (state == PrePlanResult.PrePlanResultState.PREPLAN_STATE_INVALID) {
                    incrementPreplanCacheMisses();
                    return ppr;
                }
            }

            // otherwise create a new one
            while (r.size() == PREPLAN_RESULT_LIMIT) {
                r.remove(0);
            }
            PrePlanResult ppr = new PrePlanResult();
            r.add(ppr);
            incrementPreplanCacheMisses();
            return ppr;
        }
    }

    /**
     * Writes one cube element per live context, named by its model path and holding each
     * hierarchy's members, through FileHandler.createOrAppendXMLWriterToFile. The read lock keeps
     * contexts from being added or removed during the dump. Each hierarchy is cast to
     * DMRHierarchy.
     */
    public void dumpCachedCubes(String filename) {
        readLock.lock();
        try {
            XMLWriter xmlWriter = FileHandler.createOrAppendXMLWriterToFile(filename);

            xmlWriter.beginElement("cubes", -1);
            Iterator<Map.Entry<CubeContextKey, SoftReference<CubeContext>>> it = cubeMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<CubeContextKey, SoftReference<CubeContext>> entry = it.next();
                SoftReference<CubeContext> cubeRef = entry.getValue();
                if (cubeRef == null) {
                    continue;
                }
                CubeContext cubeContext = cubeRef.get();
                if (cubeContext == null) {
                    continue;
                }

                xmlWriter.beginElement("cube", -1);
                xmlWriter.attribute("name", cubeContext.getKey().getModelPath());
                List<IHierarchy> hiers = cubeContext.getHierarchies(false);
                for (IHierarchy h : hiers) {
                    ((DMRHierarchy) h).dumpMembers(xmlWriter);
                }

                xmlWriter.endElement();
            }
            xmlWriter.endElement();
            xmlWriter.flush();
            xmlWriter.close();

        } finally {
            readLock.unlock();
        }
    }

    /**
     * Only DMR queries can be validate runs; the flag on a non-DMR query is ignored.
     */
    protected boolean isExecuteForValidate(XMdxLocal xmdxLocal) {
        return xmdxLocal.isDMR() && (xmdxLocal.getExecuteForValidate());
    }

    /**
     * Both counters feed the usage tracking indicators fetched in the constructor.
     */
    public void incrementPreplanCacheMisses() {
        preplanCacheMisses.increment();
    }

    public void incrementPreplanCacheHits() {
        preplanCacheHits.increment();
    }

}

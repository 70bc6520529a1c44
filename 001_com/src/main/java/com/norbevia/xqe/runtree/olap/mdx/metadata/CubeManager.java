/*
 * Keeps one process-wide cache of reusable OLAP cubes in the inherited cubeMap, keyed by
 * CubeCacheKey and held through soft references, so the garbage collector may drop idle cubes.
 * getCube finds or creates a secured metadata provider that is shared on the multi-request
 * context, and derives a cube context id from it. It then looks the key up under the read lock; on
 * a miss or a member-storage mismatch it checks again and builds a TM1, SAP BW or Essbase cube
 * under the write lock. maintain runs block-tuple storage upkeep on live cubes,
 * removeMemberStorageCubes closes and drops the cubes tied to one member storage, and release
 * closes everything when the singleton is released.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata;

import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.config.XQEConfiguration;
import com.norbevia.xqe.config.XQEConfigurationManager;
import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.DataSourceTypeEnum;
import com.norbevia.xqe.data.providers.ProviderManager;
import com.norbevia.xqe.data.providers.olap.IOLAPDataProvider;
import com.norbevia.xqe.data.providers.olap.IOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.MetadataQueryArguments;
import com.norbevia.xqe.data.providers.olap.MetadataRestriction;
import com.norbevia.xqe.data.providers.olap.RestrictionType;
import com.norbevia.xqe.data.providers.olap.SecuredOLAPMetadataProvider;
import com.norbevia.xqe.data.providers.olap.securecache.MemberStorage;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.metadata.ICube;
import com.norbevia.xqe.metadata.IMeasure;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.runtree.olap.XMdxLocal;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.LOLAPEssbaseCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.sapbw.LOLAPSAPCube;
import com.norbevia.xqe.runtree.olap.mdx.lolapprovider.tm1.LOLAPTM1Cube;
import com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache.AbstractCubeManager;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.IBlockTupleStorage;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQEDebugLog;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.util.LocaleConverter;
import com.norbevia.xqe.util.SingletonHelper;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class CubeManager extends AbstractCubeManager<CubeCacheKey, Cube> {

    /**
     * Seconds that release waits for the write lock. If the lock is not obtained in time, the
     * cubes stay open and the map is not cleared.
     */
    private static final int LOCK_WAIT_DELAY = 10;

    /**
     * Creates the single instance. Releasing it through releaseInstance calls release, which
     * closes the cached cubes.
     */
    private static SingletonHelper<CubeManager> singletonHelper =
            new SingletonHelper<CubeManager>() {
                @Override
                protected CubeManager newInstance() {
                    return new CubeManager();
                }

                @Override
                protected void initializeImpl(CubeManager theInstance) {
                    // nothing to do
                }

                @Override
                protected void releaseImpl(CubeManager theInstance) {
                    theInstance.release();
                }
            };

    /**
     * Read and write views of one ReentrantReadWriteLock that guards cubeMap. Lookups share the
     * read lock; creation, removal and release take the write lock.
     */
    protected final Lock readLock;
    protected final Lock writeLock;

    public static CubeManager getCubeManager() {
        return singletonHelper.getInstance();
    }

    public static void releaseInstance() {
        singletonHelper.releaseInstance();
    }

    /**
     * Scratch list that maintain reuses to hold strong references to live cubes. It is emptied at
     * the end of each maintain call.
     */
    private List<Cube> cubeList = new ArrayList<Cube>();

    public CubeManager() {
        ReentrantReadWriteLock reRwLock = new ReentrantReadWriteLock();
        readLock = reRwLock.readLock();
        writeLock = reRwLock.writeLock();
    }

    /**
     * Copies the live cubes under the read lock, then runs storage maintenance after the lock is
     * released, so lookups and cube creation are not held up by that work. The list's strong
     * references keep those cubes from being collected during the pass.
     */
    public void maintain() {
        readLock.lock();
        try {
            Iterator<SoftReference<Cube>> cubeIterator = cubeMap.values().iterator();
            while (cubeIterator.hasNext()) {
                SoftReference<Cube> cubeRef = cubeIterator.next();
                // A soft reference whose cube has been collected returns null, and that cube is
                // skipped.
                if (cubeRef != null) {
                    Cube aCube = cubeRef.get();
                    if (aCube != null) {
                        cubeList.add(aCube);
                    }
                }
            }
        } finally {
            readLock.unlock();
        }
        Iterator<Cube> iter = cubeList.iterator();
        while (iter.hasNext()) {
            Cube cube = iter.next();
            IBlockTupleStorage storage = cube.getBlockTupleStorage();
            if (storage != null) {
                storage.maintain(0.0);
            }
        }
        cubeList.clear();
    }


    @Override
    protected void release() {
        try {
            // tryLock with a timeout can be interrupted. An InterruptedException skips the closing
            // loop and goes straight to closing errorLogger.
            if (writeLock.tryLock(LOCK_WAIT_DELAY, TimeUnit.SECONDS)) {
                try {
                    XQEDebugLog.out
                            .println("Number of reusable cubes created & managed by CubeManager = "
                                    + cubeMap.size());
                    for (SoftReference<Cube> cubeRef : cubeMap.values()) {
                        if (cubeRef != null) {
                            Cube cube = cubeRef.get();
                            if (cube != null) {
                                // Close all the cube to release the resource.
                                try {
                                    cube.close();
                                } catch (Throwable e) {
                                    XQELog.getLogger(
                                            ServiceEnumeration.XQE,
                                            "XQE",
                                            "CubeReuse", LogLevel.WARN).log(e);
                                }
                            }
                        }
                    }
                    cubeMap.clear();
                } finally {
                    writeLock.unlock();
                }
            }
        } catch (InterruptedException e) {
            // do nothing
        }
        // The inherited error logger is closed whether or not the lock was obtained.
        errorLogger.close();
    }

    /**
     * Returns a cached cube for the request, or builds and caches a new one. Everything that sets
     * cubes apart goes into the key: member storage, names, context id, additional context and the
     * suppress-hint setting. Requests that differ in any of these get separate cubes.
     */
    @Override
    public Cube getCube(IDataSource dataSource, ExecutionEnvironment exeEnvironment, ICube modelCube,
            String additionalContext, XMdxLocal xmdxLocal) {

        XQEConfiguration configuration =
                XQEConfigurationManager.getInstance().getConfiguration(ServiceEnumeration.XQE);

        String datasourceType = dataSource.getType();
        // Brackets are stripped from the model cube's unique name, and the stripped name is used
        // in the key, the storage identifier and the metadata restrictions.
        String cubeName = LOLAPCube.removeBrackets(modelCube.getUniqueName());
        String catalogName = (String) dataSource.getMetadataProperties().get("catalog");

        MDXQuery mdxQuery = xmdxLocal.getMDXQuery();

        String keyDate = getKeyDate(dataSource, mdxQuery, exeEnvironment);

        // May be null. getLOLAPCubeContext then adds no UMCO marker to the context id.
        Boolean useMetadataCallOnly =
                mdxQuery.getBooleanPropertyValue("useMetadataCallOnly");

        Boolean supressNulls = mdxQuery.getSuppressNulls();

        String suppressQueryhint = mdxQuery.getSuppressNullsQueryHint();

        // Read from configuration with a default of false. Here it only feeds the cache key, so
        // cubes built with and without this setting are kept apart.
        Boolean checkQueryHintSuppress =
                configuration.getBooleanProperty(
                        "queryExecution.checkSuppressQueryHintForTMR[@enabled]", false);

        List<IMeasure> mdxQueryReferencedMeasures = mdxQuery.getInvolvedMeasures();

        // Null suppression defaults to true before it reaches getLOLAPCubeContext, which unboxes
        // it.
        if (supressNulls == null) {
            supressNulls = Boolean.TRUE;
        }

        String localeStr =
                LocaleConverter.localeToStr(exeEnvironment.getRequestEnvironment().getRunLocale());

        // Got securedMetadataProvider stored on MultiRequestContext
        MemberStorage.MemberStorageIdentifier memberProviderMRCKey =
                MemberStorage.buildMemberStorageIdentifier(datasourceType,
                        getDataSourceName(dataSource), catalogName, cubeName, modelCube
                                .getConnection().getModelName(), true, localeStr);
        // The secured provider is shared across requests through the multi-request context, under
        // an identifier built from type, data source name, catalog, cube, model and locale. Only a
        // request that finds no provider for that identifier creates and initializes one.
        SecuredOLAPMetadataProvider securedMetadataProvider =
                exeEnvironment.getMultiRequestContext().getSecuredOLAPMetadataProvider(
                        memberProviderMRCKey);

        if (securedMetadataProvider == null) {
            IOLAPDataProvider dataProvider =
                    ProviderManager.getInstance().getOLAPProvider(dataSource.getType());
            MetadataQueryArguments metadataArgs =
                    new MetadataQueryArguments(dataSource, exeEnvironment, null);
            IOLAPMetadataProvider metadataProvider =
                    dataProvider.getMetadataProvider(metadataArgs);
            securedMetadataProvider =
                    new SecuredOLAPMetadataProvider(metadataProvider, metadataArgs);
            // The provider is initialized before it is stored on the multi-request context, so
            // other requests that share it find it already initialized.
            securedMetadataProvider.initSAL(catalogName, cubeName, modelCube, localeStr);
            // Store secured metadata provider on MultiRequestContext so it can be shared between
            // requests
            exeEnvironment.getMultiRequestContext().setSecuredOLAPMetadataProvider(
                    memberProviderMRCKey, securedMetadataProvider);
        }

        // For TMR the metadata cube timestamps are refreshed before the cube context is built
        if (datasourceType.equals("TMR")) {
            // For TMR the timestamps are refreshed on every call, even when the provider was
            // reused, and always before the context id is computed from it.
            securedMetadataProvider.setMetadataCubeTimestaps(exeEnvironment);
        }

        String cubeContextId =
                getLOLAPCubeContext(securedMetadataProvider, catalogName, cubeName, modelCube,
                        keyDate, useMetadataCallOnly, supressNulls);

        // Find cube
        MemberStorage requestContextMemberStorage =
                securedMetadataProvider.getSAL().getMemberStorage();
        // The key's member storage comes from the provider's SAL, so a different storage gives a
        // different key and a fresh cube.
        CubeCacheKey key =
                CubeCacheKey.buildCubeCacheKey(requestContextMemberStorage, cubeName, catalogName,
                        modelCube.getConnection().getModelName(), datasourceType, cubeContextId,
                        additionalContext, checkQueryHintSuppress);

        Cube cube = null;
        // First pass under the shared read lock. A hit needs a cube that has not been collected
        // and whose member storage equals the request's.
        readLock.lock();
        try {
            // A missing entry and a cleared soft reference both count as a miss.
            SoftReference<Cube> cubeRef = cubeMap.get(key);
            if (cubeRef != null) {
                // On a hit, a LOLAPCube first gets this query's referenced measures, when there
                // are any. It is then treated as a miss if its member storage no longer matches
                // the provider's.
                cube = cubeRef.get();
            }
            // Cube found in cubeMap.
            if (null != cube) {
                /*
                 * Reset the measure list with the measures referenced by this query
                 */
                if (cube instanceof LOLAPCube && !mdxQueryReferencedMeasures.isEmpty()) {
                    ((LOLAPCube) cube).setMeasureInfo(mdxQueryReferencedMeasures);
                }
                /*
                 * The cached cube's member storage differs from the request's, so the cube
                 * should be created again
                 */
                if (isLOLAPMemberStorageDifferent(securedMetadataProvider, cube)) {
                    /*
                     * Set cube as null so that new cube will be created instead of reusing
                     */
                    cube = null;
                } 
            }            

        } finally {
            readLock.unlock();
        }

        // Cube not found in cubeMap.
        if (cube == null) {
            // The second pass under the exclusive lock repeats the lookup, because another thread
            // may have stored a cube for this key after the read lock was released. Without it,
            // two cubes could be built for one key.
            writeLock.lock();
            try {
                // check for cube again as cube might have got added between the read lock release and this write lock
                SoftReference<Cube> cubeRef = cubeMap.get(key);
                if (cubeRef != null) {
                    cube = cubeRef.get();
                    // Found cube. Return from here.
                    if ((null != cube)
                            && !isLOLAPMemberStorageDifferent(securedMetadataProvider, cube)) {
                        if (cube instanceof LOLAPCube && !mdxQueryReferencedMeasures.isEmpty()) {
                            ((LOLAPCube) cube).setMeasureInfo(mdxQueryReferencedMeasures);
                        }
                        // Returning inside try still runs the finally block, so the write lock is
                        // released.
                        return cube;
                    }
                }
                

                // Each new cube gets its own Catalog, named after the data source's catalog
                // property.
                Catalog catalog = new Catalog(catalogName);

                // "TM" and "TMR" build a TM1 cube that also takes the suppress-nulls query hint,
                // and "BW" builds an SAP cube. Essbase types build a cube with no key date and no
                // suppress-nulls setting. Any other type throws; finally still releases the write
                // lock, and nothing is cached.
                if (datasourceType.equals("TM")
                        || datasourceType.equals("TMR")) {
                    cube =
                            new LOLAPTM1Cube(catalog, modelCube, dataSource, keyDate,
                                    requestContextMemberStorage, mdxQueryReferencedMeasures, suppressQueryhint);
                    ((LOLAPCube) cube).setUseMetadataCallOnly(useMetadataCallOnly);
                    ((LOLAPCube) cube).setSupressNulls(supressNulls);
                } else if (datasourceType.equals("BW")) {
                    cube =
                            new LOLAPSAPCube(catalog, modelCube, dataSource, keyDate,
                                    requestContextMemberStorage, mdxQueryReferencedMeasures);
                    ((LOLAPCube) cube).setUseMetadataCallOnly(useMetadataCallOnly);
                    ((LOLAPCube) cube).setSupressNulls(supressNulls);
                } else if (DataSourceTypeEnum.isEssbase(datasourceType)) {
                    cube =
                            new LOLAPEssbaseCube(catalog, modelCube, dataSource,
                                    requestContextMemberStorage, mdxQueryReferencedMeasures);
                    ((LOLAPCube) cube).setUseMetadataCallOnly(useMetadataCallOnly);
                } else {
                    throw new XQERuntimeException(
                            XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                            "CubeManager.addCube - unsupported provider");
                }


                ((IReusableCube) cube).setContextId(cubeContextId);
                ((IReusableCube) cube).setAdditionalContext(additionalContext);

                // The cube is added to its catalog before initialize runs.
                catalog.addCube(cube);
                // If initialize throws, nothing is put in the map and the write lock is still
                // released.
                cube.initialize();

                // caching for restrictions is enabled only after the cube is initialized
                ((LOLAPCube) cube).setCachingCubeRestrictionsIsAllowed();
                // Storing under the same key replaces any entry whose cube was collected or had a
                // stale member storage.
                cubeRef = new SoftReference<Cube>(cube);
                cubeMap.put(key, cubeRef);
            } finally {
                writeLock.unlock();
            }
            return cube;
        }
        return cube;
    }

    /**
     * Compares only LOLAPCube instances, using MemberStorage.equals. Any other Cube is treated as
     * matching, so it is never rebuilt because of a storage change.
     */
    private static boolean isLOLAPMemberStorageDifferent(
            SecuredOLAPMetadataProvider securedMetadataProvider, Cube cube) {
        boolean result = false;
        if (cube instanceof LOLAPCube) {
            MemberStorage requestContextMemberStorage =
                    securedMetadataProvider.getSAL().getMemberStorage();
            MemberStorage cubeMemberStorage = ((LOLAPCube) cube).getMemberStorage();
            if (!requestContextMemberStorage.equals(cubeMemberStorage)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Under the write lock, closes and removes every cached LOLAPCube whose member storage equals
     * the given one.
     */
    public void removeMemberStorageCubes(MemberStorage memberStorage) {

        writeLock.lock();
        try {
            // Keys are collected first and removed after the loop, so the entry set is not changed
            // while it is being iterated.
            List<CubeCacheKey> entriesToRemove = new ArrayList<CubeCacheKey>();
            // remove all entries of the same member storage
            Set<Map.Entry<CubeCacheKey, SoftReference<Cube>>> entries = cubeMap.entrySet();
            Iterator<Map.Entry<CubeCacheKey, SoftReference<Cube>>> it = entries.iterator();
            while (it.hasNext()) {
                Map.Entry<CubeCacheKey, SoftReference<Cube>> entry = it.next();
                SoftReference<Cube> cubeRef = entry.getValue();
                if (cubeRef != null) {
                    Cube cube = cubeRef.get();
                    if (cube != null) {
                        if (cube instanceof LOLAPCube) {
                            if (((LOLAPCube) cube).getMemberStorage().equals(memberStorage)) {
                                // Close all the cube to release the resource.
                                try {
                                    cube.close();
                                    // The key is recorded only after close succeeds, so a cube
                                    // whose close throws stays in the map. Entries whose cubes
                                    // were already collected are also left in place.
                                    entriesToRemove.add(entry.getKey());
                                } catch (Throwable e) {
                                    errorLogger.log("Unable to close LOLAP cube.", e);
                                }
                            }
                        }
                    }
                }
            }
            // Remove cube map entries.
            for (CubeCacheKey cubeMapKey : entriesToRemove) {
                cubeMap.remove(cubeMapKey);
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Builds the cube context id. The provider returns an id for the catalog, cube, model cube,
     * suppression and optional key-date restrictions, and this method appends markers for the two
     * flags. Example: a provider id "ctx" with useMetadataCallOnly true and supressNulls false
     * gives "ctx UMCO=1 SNULLS=0"; with useMetadataCallOnly null it gives "ctx SNULLS=0".
     */
    private String getLOLAPCubeContext(
            SecuredOLAPMetadataProvider securedMetadataProvider,
            String catalogName,
            String cubeName,
            ICube modelCube,
            String keyDate, Boolean useMetadataCallOnly, Boolean supressNulls) {

        String contextId = null;
        MetadataRestriction restrictions = new MetadataRestriction();
        restrictions.add(RestrictionType.CATALOG, catalogName);
        restrictions.add(RestrictionType.CUBE, cubeName);
        restrictions.add(RestrictionType.CUBE_OBJECT, modelCube);
        restrictions.add(RestrictionType.SUPRESS_NULLS, supressNulls);
        // KEY_DATE is added only when getCube found a key date.
        if (keyDate != null) {
            restrictions.add(RestrictionType.KEY_DATE, keyDate);
        }
        contextId = securedMetadataProvider.getCubeContext(restrictions);
        if (useMetadataCallOnly != null) {
            if (useMetadataCallOnly) {
                contextId += " UMCO=1";
            } else {
                contextId += " UMCO=0";
            }
        }
        // supressNulls must be non-null here; getCube guarantees this by defaulting it to true.
        if (supressNulls.booleanValue()) {
            contextId += " SNULLS=1";
        } else {
            contextId += " SNULLS=0";
        }
        return contextId;
    }

    /**
     * Picks the first non-null of the CM data source name, the plain name and the connection
     * string, for use in the member storage identifier.
     */
    private static String getDataSourceName(IDataSource dataSource) {
        String dataSourceName = dataSource.getCMDataSourceName();
        if (null == dataSourceName) {
            dataSourceName = dataSource.getName();
            if (null == dataSourceName) {
                dataSourceName = dataSource.getDataSourceConnection().getConnectionString();
            }
        }
        return dataSourceName;
    }
}

/*
 * Caches one dimension context per dimension unique name in an LRU map of soft references, so
 * contexts that are not in use can be reclaimed under memory pressure. initialize must run first:
 * it creates the map and, when asked, a shared member storage that every context registered
 * afterwards receives. registerDimension builds and stores a context unless a live one already
 * exists. getDimension looks the context up and returns null when the dimension was never
 * registered or its context has been collected.
 */
package com.norbevia.xqe.runtree.olap.mdx.metadata.metadatacache;

import com.norbevia.xqe.data.model.IDataSource;
import com.norbevia.xqe.data.providers.olap.securecache.DMRMemberStorage;
import com.norbevia.xqe.metadata.IDimension;
import com.norbevia.xqe.metadata.provider.MetadataConnection;
import com.norbevia.xqe.metadata.wrapper.CubeWrapper;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRCube;
import com.norbevia.xqe.runtree.olap.mdx.dmrprovider.DMRDimension;
import com.norbevia.xqe.util.eviction.ConcurrentSimpleDLinkLRUMap;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DimensionCacheManager {

    /**
     * A present entry can still hold a cleared soft reference, so both the key and the referent
     * must be checked.
     */
    protected volatile ConcurrentSimpleDLinkLRUMap<CubeContextKey, SoftReference<DimensionContext>> cache;
    private final AtomicBoolean bInitialized;
    private AtomicInteger uniqueKey; // The numbers start at MIN_VALUE and increment.

    protected volatile DMRMemberStorage localStorage; // where we are storing the cached members

    public DimensionCacheManager() {
        bInitialized = new AtomicBoolean(false);
        uniqueKey = new AtomicInteger(Integer.MIN_VALUE);
        localStorage = null;
    }

    public synchronized void initialize(int nDims, boolean useLocalMemberStorage, String localeStr, CubeWrapper modelCube, PlanningEnvironment environment) {
        // Later calls do nothing whatever their arguments, so the first call fixes the cache size
        // and the storage.
        if (bInitialized.get()) {
            return; // initialize only once
        }
        bInitialized.set(true);

        cache = new ConcurrentSimpleDLinkLRUMap<CubeContextKey, SoftReference<DimensionContext>>(nDims);
        if (useLocalMemberStorage) {
            String modelId = "";
            String packageName = "";
            // Model id and package name fall back to empty strings when they are absent.
            if (modelCube != null) {
                MetadataConnection conn = modelCube.getConnection();
                modelId = conn.getModelPath();
                if (modelId == null) {
                    modelId = "";
                }
                packageName = conn.getPackageName();
                if (packageName == null) {
                    packageName = "";
                }
            }

            List<IDataSource> ds = new ArrayList<IDataSource>();
            ds.addAll(environment.getExecutionEnvironment().getDataSources());
            // The storage gets its own security context, built from the planning environment's
            // request and the execution environment's data sources.
            SecurityContext securityContext =
                    new SecurityContext(environment.getRequestEnvironment(), modelCube.getConnection(), ds, modelCube.getGovernors());
            localStorage = new DMRMemberStorage(modelCube.getModelDatasources(), localeStr, modelId, packageName, securityContext);

        }
    }

    public void registerDimension(CubeWrapper modelCube, IDimension dim, int dmrResultSetCacheSize, ExecutionEnvironment execEnvironment) {
        String v5UName = dim.getV5UniqueName();
        // Only the unique name varies between dimension keys, because the other fields are
        // constants, so two dimensions with the same unique name share one entry.
        CubeContextKey key = new CubeContextKey(v5UName, false, null, "", "", 0);
        SoftReference<DimensionContext> existing = cache.get(key);
        // A cleared soft reference counts as missing, so the dimension is rebuilt.
        if (existing != null && existing.get() != null) {
            return;
        }

        // Ids come from a counter starting at Integer.MIN_VALUE, so the first context gets
        // MIN_VALUE and the next MIN_VALUE+1.
        DimensionContext context = new DimensionContext(key, localStorage, dmrResultSetCacheSize, uniqueKey.getAndIncrement());
        cache.put(key, new SoftReference<DimensionContext>(context));
        context.buildDMRCube(modelCube, dim, execEnvironment);
    }

    public DMRDimension getDimension(DMRCube cube, IDimension dim, ExecutionEnvironment execEnvironment) {
        String v5UName = dim.getV5UniqueName();
        CubeContextKey key = new CubeContextKey(v5UName, false, null, "", "", 0);
        // A missing key and a cleared reference both give null, so callers cannot tell the two
        // cases apart from the result.
        if (!cache.containsKey(key)) {
            // dimension not registered
            return null;
        }

        DimensionContext context = null;
        SoftReference<DimensionContext> softRef = cache.get(key);
        if (softRef != null) {
            context = softRef.get();
            if (context != null) {
                return context.getDimension(cube, dim, execEnvironment);
            } // else the context has been garbage collected
        }
        return null;
    }
}

package com.norbevia.xqe.data.providers.olap.tm1rest.metadata;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTConnection;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTLog;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTODPException;
import com.norbevia.xqe.data.providers.olap.tm1rest.TM1RESTServerSecurity;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A cache which contains TM1Cube objects keyed for a specific connection object.  Cube metadata is considered stale
 * when the cube timestamps on the server are newer than the cached ones.
 */
public class TM1RESTCubeCache {
    /**
     * Milliseconds; with 5000, checks run at most once every five seconds per cache.
     */
    private static final long DEFAULT_STALE_CHECK_INTERVAL = 5000;
    private static final String KEY_SEPARATOR = ":";

    private final TM1RESTConnection mConnection;
    /**
     * The cube cache that keeps track of all existing cube objects until there are some cube objects detected as stale.
     */
    private final Map<String, TM1Cube> mCubesByKey = new HashMap<String, TM1Cube>();

    /**
     * The cube cache that keeps track of all stale or replaced cube objects.
     */
    private final Map<String, TM1Cube> mStaleCubesByKey = new HashMap<String, TM1Cube>();

    /**
     * The interval in milliseconds used to determine how often a staleness check is done on the cube metadata cache of
     * the current TM1 connection.
     */
    private long mStaleCheckInterval = DEFAULT_STALE_CHECK_INTERVAL;

    /**
     * The last time a stale cube cache check was initiated for this connection.
     */
    private volatile long mLastStaleCheckTime = 0;

    /**
     * One cache per connection; the connection's identity hash is the ID that appears in the log
     * lines.
     */
    public TM1RESTCubeCache(TM1RESTConnection connection) {
        mConnection = connection;
    }

    /**
     * @return the staleCheckInterval
     */
    public long getStaleCheckInterval() {
        return mStaleCheckInterval;
    }

    /**
     * @param staleCheckInterval the staleCheckInterval to set
     */
    public void setStaleCheckInterval(long staleCheckInterval) {
        this.mStaleCheckInterval = staleCheckInterval;
    }

    /**
     * @return the lastStaleCheckTime
     */
    public long getLastStaleCheckTime() {
        return mLastStaleCheckTime;
    }

    /**
     * Indicates whether the cube cache contains a cube.
     * @return true, if the cube cache is not empty
     *         false, if the cube cache is completely empty.
     */
    public synchronized boolean containsCube() {
        return !mCubesByKey.isEmpty();
    }

    /**
     * Indicates whether the cube cache contains the cube by the specified cube cache key.
     * @return true, if the cube is found
     *         false, otherwise
     */
    public synchronized boolean containsCube(String cubeKey) {
        return mCubesByKey.containsKey(cubeKey);
    }

    /**
     * Performs a check for any stale cube in the cube cache.
     * @param execEnv the execution environment that receives the timestamps of stale cubes
     * @return a list of cube keys which correspond to stale cubes in the cube cache.
     */
    public List<String> checkStaleCubes(ExecutionEnvironment execEnv) {
        // The interval test runs without the lock, so two threads that arrive together can both
        // pass it and both run a check.
        long currentTime = System.currentTimeMillis();
        if (currentTime - mLastStaleCheckTime < mStaleCheckInterval) {
            // Skip the check until the stale check interval has been exceeded.
            return Collections.emptyList();
        }

        Integer connectionID = System.identityHashCode(mConnection);
        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_CACHE, LogLevel.TRACE, "Running a staleness check on cube cache for connection ID %d.",
                                                          connectionID);

        // to get metadata from admin server of the cube
        RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
        // The session is built before taking the lock, so the lock is not held during its setup;
        // the per-cube server lookups below do run under the lock.
        TM1RESTMetadataSession session = new TM1RESTMetadataSession(mConnection, reqEnv.getRunLocale(), execEnv);

        List<String> staleCubeKeys = new LinkedList<String>();
        // The time is recorded before the check itself, so a slow or failing check still holds
        // back the next one for a full interval.
        mLastStaleCheckTime = currentTime;

        synchronized (this) {
            for (Map.Entry<String, TM1Cube> entry : mCubesByKey.entrySet()) {
                String cachedCubeKey = entry.getKey();
                TM1Cube cachedCube = entry.getValue();
                try {
                    TM1CubeTimestamps cachedCubeTimestamps = cachedCube.getTimestamps();
                    String adminHostCubeKey = session.getConnection().getAdminServerKey(cachedCube.getName(),
                                                                                        cachedCube.getPackageLocaleTags());

                    TM1CubeSnapshot cubeSnapshot = TM1RESTServerSecurity.getCubeSnapshot(adminHostCubeKey);
                    TM1CubeTimestamps cachedTimeStamps = cubeSnapshot.getCubeTimestamps();
                    // Timestamps are handed to the execution environment under "TMR:" plus the
                    // cube unique name, not under the cache key.
                    StringBuilder cubeKey = new StringBuilder("TMR:");
                    cubeKey.append(cachedCube.getUniqueName());
                    // Only a server update newer than the cached one marks the cube stale; equal
                    // or older timestamps keep it.
                    if (cachedTimeStamps.compareLastCubeUpdate(cachedCubeTimestamps) > 0) {
                        staleCubeKeys.add(cachedCubeKey);
                        execEnv.addMetadataCubeTimeStampsForCube(cubeKey.toString(), cachedTimeStamps.clone());
                        TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_CACHE, LogLevel.TRACE, "Flag stale cube metadata: cube %s != cached cube %s [CUBE_NAME=%s] for connection ID %d.",
                                                                cachedTimeStamps.toString(),
                                                                cachedCubeTimestamps.toString(),
                                                                cachedCube.getName(),
                                                                connectionID);
                    }
                } catch (TM1RESTODPException ex) {
                    // Treat the cube as stale if its snapshot can't be obtained
                    staleCubeKeys.add(cachedCubeKey);
                }
            }

            // Move the detected stale cubes from the active cube map to the stale cube map.
            for (String cubeKey : staleCubeKeys) {
                // Both placeholders receive the cache key, which begins with the cube name
                // followed by ":" and the locales.
                TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_CACHE, LogLevel.WARN, "Expunging stale cube metadata [CUBE_NAME=%s] [Key=%s] from cube cache for connection ID %d.", cubeKey, cubeKey, connectionID);
                // Stale cubes go to the stale map instead of being dropped, so holders of the old
                // object are not cut off; a later stale cube with the same key replaces the
                // earlier one there.
                mStaleCubesByKey.put(cubeKey, mCubesByKey.remove(cubeKey));
            }
        }
        return staleCubeKeys;
    }

    /**
     * Removes the cube with the given cache key from the cube cache and logs the expunging.
     */
    public synchronized void expungeCube(String cubeCacheKey) {
        // Removes the cube from the active map, so getCube no longer returns it.
        TM1Cube cube = mCubesByKey.remove(cubeCacheKey);
        if (cube != null) {
            Integer connectionID = System.identityHashCode(mConnection);
            TM1RESTLog.TM1RESTLogWrapper.log(TM1RESTLog.META_CACHE, LogLevel.WARN, "Expunging cube metadata [CUBE_NAME=%s] [Key=%s] from cube cache for connection ID %d.", cube.getName(), cubeCacheKey, connectionID);
        }
    }

    public synchronized TM1Cube getCube(String cubeCacheKey) {
        return mCubesByKey.get(cubeCacheKey);
    }

    /**
     * The first put under a key stores null in the stale map, because HashMap.put returns null
     * when no entry existed.
     */
    public synchronized void putCube(String cubeCacheKey, TM1Cube cube) {
        // Put new cube into active cube map, and move the actively replaced cube to the delayed purge cube map.
        mStaleCubesByKey.put(cubeCacheKey, mCubesByKey.put(cubeCacheKey, cube));
    }

    /**
     * Example: cube "Sales" with locales ["en","fr"] gives "Sales:en:fr"; an empty list gives
     * "Sales:", so order and content of the locales affect the key.
     */
    public static String getCubeCacheKey(String cubeName, List<String> packageLocales) {
        StringBuilder keyBuilder = new StringBuilder(cubeName);
        keyBuilder.append(KEY_SEPARATOR).append(String.join(KEY_SEPARATOR, packageLocales));
        return keyBuilder.toString();
    }


}

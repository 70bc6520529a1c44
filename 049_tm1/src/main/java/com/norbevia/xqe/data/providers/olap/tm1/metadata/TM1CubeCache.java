package com.norbevia.xqe.data.providers.olap.tm1.metadata;

import com.norbevia.xqe.bibushandler.RequestEnvironment;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Connection;
import com.norbevia.xqe.data.providers.olap.tm1.TM1Log;
import com.norbevia.xqe.query.engine.ExecutionEnvironment;
import com.norbevia.xqe.trace.LogLevel;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Instances of this class are used to hold a collection of TM1Cube objects.
 *
 */

public class TM1CubeCache {

	// static fields

	private static final long DEFAULT_STALE_CHECK_INTERVAL = 5000;

	// data fields

	private final TM1Connection mConnection;
	/**
	 * Keys are cube names exactly as getName returns them; putCube with an existing name replaces
	 * the earlier cube.
	 */
	private final Map<String, TM1Cube> mCubesByName = new HashMap<String, TM1Cube>();
	private long mStaleCheckInterval = DEFAULT_STALE_CHECK_INTERVAL;
	/**
	 * Volatile so getLastStaleCheckTime sees the write made outside the synchronized block; zero
	 * makes the first check run at once.
	 */
	private volatile long mLastStaleCheckTime = 0;

	/**
	 * Constructor.
	 * @param connection is the connection asociated with the cube cache.
	 */
	public TM1CubeCache(TM1Connection connection) {
		mConnection = connection;
	}

	/**
	 * Returns the time interval between successive staleness checks.
	 * @return the interval in milliseconds.
	 */
	public long getStaleCheckInterval() {
		return mStaleCheckInterval;
	}

	/**
	 * Sets the time interval between successive staleness checks.
	 * @param staleCheckInterval is the interval in milliseconds.
	 */
	public void setStaleCheckInterval(long staleCheckInterval) {
		mStaleCheckInterval = staleCheckInterval;
	}

	/**
	 * Returns the time of the last staleness check.
	 * @return the number of milliseconds after the epoch when the last
	 * staleness check was completed.
	 */
	public long getLastStaleCheckTime() {
		return mLastStaleCheckTime;
	}


	/**
	 * Determines whether the cache contains any cubes.
	 * @return true if the cache ocntains at least one cube; false otherwise.
	 */
	public synchronized boolean containsCube() {
		return !mCubesByName.isEmpty();
	}

	/**
	 * Determines whether the cache contains a cube given a name.
	 * @param cubeName is the name of a cube.
	 * @return true if the cache contains a cube with the given name; false otherwise.
	 */
	public synchronized boolean containsCube(String cubeName) {
		return mCubesByName.containsKey(cubeName);
	}


	// accessor methods

	/**
	 * Retrieves a cube from the cache given a name.
	 * @param cubeName is the name of a cube.
	 * @return the TM1Cube object with the given name or null if not found.
	 */
	public synchronized TM1Cube getCube(String cubeName) {
		return mCubesByName.get(cubeName);
	}

	/**
	 * Adds a cube to the cache.
	 * @param cube is a reference to a TM1Cube object.
	 */
	public synchronized void putCube(TM1Cube cube) {
		mCubesByName.put(cube.getName(), cube);
	}

	// maintenance methods

	/**
	 * Checks for cube staleness and removes stale cubes from the cache.
	 * @param execEnv is a reference to the execution environment.
	 * @return the list of names of cubes removed from the cache.
	 */
	public List<String> checkStaleCubes(ExecutionEnvironment execEnv) {
		long currentTime = System.currentTimeMillis();
		// A negative elapsed time, from a clock set back, postpones the check until the clock
		// passes the last check time again.
		if (currentTime-mLastStaleCheckTime>=mStaleCheckInterval) {
			// The identity hash only tags log lines so checks on different connections can be told
			// apart; it is not unique and is not used as a key.
			Integer connectionID = System.identityHashCode(mConnection);
			TM1Log.TM1LogWrapper.log(TM1Log.META_CACHE, LogLevel.TRACE,
					"Running a staleness check on cube cache for connection ID %d.",connectionID);
			RequestEnvironment reqEnv = execEnv.getRequestEnvironment();
			TM1MetadataSession session = new TM1MetadataSession(mConnection, reqEnv.getRunLocale(), execEnv);
			List<String> staleCubeNames = new LinkedList<String>();
			// The time is recorded before the scan, so a scan that throws or runs long still waits
			// a full interval before the next one.
			mLastStaleCheckTime = currentTime;
			// The lock covers the remote timestamp lookups, so getCube and putCube calls on this
			// cache block until every cube has been checked.
			synchronized(this) {
				for (TM1Cube cachedCube : mCubesByName.values()) {
					try {
						TM1CubeTimestamps currentTimestamps = session.getCubeTimestamps(cachedCube.getName());
						// Any difference in schema time counts as stale, including an older server
						// time; data update times are ignored.
						if (0!=currentTimestamps.compareLastSchemaUpdate(cachedCube.getTimestamps())) {
							staleCubeNames.add(cachedCube.getName());
						}
					}
					catch(Exception ex) {
						staleCubeNames.add(cachedCube.getName());
					}
				}
				// Removal happens after the scan because removing from the map while iterating its
				// values would throw ConcurrentModificationException.
				for (String cubeName : staleCubeNames) {
					TM1Log.TM1LogWrapper.log(TM1Log.META_CACHE, LogLevel.WARN,
							"Expunging stale cube metadata [CUBE_NAME=%s] from cube cache for connection ID %d.",
							cubeName, connectionID);
					mCubesByName.remove(cubeName);
				}
			}
			return staleCubeNames;
		}
		else {
			return Collections.emptyList();
		}
	}


}

// EOF

/*
 * Keeps loaded cube metadata for one connection, keyed by cube name, and evicts cubes whose schema
 * changed on the server. Lookups and updates are synchronized on the cache. checkStaleCubes is
 * throttled by an interval and an atomic flag, so at most one thread checks at a time. It compares
 * each cached cube's last schema update with the server's value through a new metadata session,
 * and returns the names it evicted.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.metadata;

import com.ibm.cognos.aurora.core.logging.ILogger;
import com.ibm.cognos.aurora.core.logging.LoggerManager;
import com.ibm.cognos.aurora.qls.query.provider.olap.tm1.TM1Connection;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class TM1CubeCache
{
   /**
    * In milliseconds and compared with a monotonic clock reading, giving five seconds between
    * checks.
    */
   private static final long DEFAULT_STALE_CHECK_INTERVAL = 5 * 1000;
   
   private static final ILogger logger = LoggerManager.getLogger("ATHENA.core.qls_providers");

   private final TM1Connection mConnection;
	private final Map<String, TM1Cube> mCubesByName =
			new HashMap<String, TM1Cube>();
	
	private long mStaleCheckInterval = DEFAULT_STALE_CHECK_INTERVAL;
	/**
	 * Volatile so the throttle test, which runs outside the lock, sees the latest check time.
	 */
	private volatile long mLastStaleCheckTime = 0;
	
	/**
	 * True while a check runs; callers that lose the compare-and-set return at once with an empty
	 * list instead of waiting.
	 */
	private final AtomicBoolean mRunningStaleCheck =
	      new AtomicBoolean(false);
	
	public TM1CubeCache(TM1Connection connection)
	{
	   mConnection = connection;
	}
	
	public long getStaleCheckInterval()
	{
	   return mStaleCheckInterval;
	}
	
	public void setStaleCheckInterval(long staleCheckInterval)
	{
	   mStaleCheckInterval = staleCheckInterval;
	}
	
	public long getLastStaleCheckTime()
	{
	   return mLastStaleCheckTime;
	}

	public synchronized boolean containsCube(String cubeName)
	{
		return mCubesByName.containsKey(cubeName);
	}
	
	public synchronized TM1Cube getCube(String cubeName)
	{
		return mCubesByName.get(cubeName);
	}
	
	public synchronized void putCube(TM1Cube cube)
	{
		mCubesByName.put(cube.getName(), cube);
	}
	
	public synchronized void removeCube(String cubeName)
	{
		mCubesByName.remove(cubeName);
	}
	
	public List<String> checkStaleCubes()
   {
       // For example, with the default 5000 ms interval and a last check at 10,000 ms, a call at
       // 12,000 ms sees 2,000 < 5,000 and returns an empty list without contacting the server.
       long currentTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
       if (((currentTime - mLastStaleCheckTime) < mStaleCheckInterval) ||
           !mRunningStaleCheck.compareAndSet(false, true))
       {
           return Collections.emptyList();
       }

       try
       {
           int connectionId = System.identityHashCode(mConnection);
           
           if (logger.isDebugEnabled())
           {
               logger.debug(
                       String.format("Running stale check on cube cache [CONNECTION_ID=%h]",
                               connectionId),
                       this.getClass().getName() + "::checkStaleCubes()");
           }
           
           TM1MetadataSession session = new TM1MetadataSession(mConnection);
           List<String> staleCubeNames = new LinkedList<String>();

           // The check time is recorded before any server call, so a check that fails still delays
           // the next one by a full interval.
           mLastStaleCheckTime = currentTime;
           
           // Holding the same lock as getCube and putCube keeps the map stable while it is
           // iterated. Stale names are collected first and removed after the loop, because
           // removing during iteration over values() would throw.
           synchronized (this)
           {
               for (TM1Cube cachedCube : mCubesByName.values())
               {
                   try
                   {
                       TM1CubeTimestamps currentTimestamps =
                               session.getCubeTimestamps(cachedCube.getName());

                       // Only a differing schema update time marks a cube stale; data-only changes
                       // keep it cached.
                       int result = currentTimestamps.compareLastSchemaUpdate(cachedCube.getTimestamps());
                       if (0 != result)
                       {
                           staleCubeNames.add(cachedCube.getName());
                       }
                   }
                   catch (Exception ex)
                   {
                       staleCubeNames.add(cachedCube.getName());
                   }
               }
               
               for (String cubeName : staleCubeNames)
               {
                   if (logger.isInfoEnabled())
                   {
                       logger.info(
                               String.format("Expunging stale metadata from cube cache [CONNECTION_ID=%h, CUBE=%s]",
                                       connectionId, cubeName),
                               this.getClass().getName() + "::checkStaleCubes");
                   }
                   
                   mCubesByName.remove(cubeName);
               }
           }
           
           return staleCubeNames;
       }
       finally
       {
           // Reset in finally so an exception cannot leave the flag set and block all later
           // checks.
           mRunningStaleCheck.set(false);
       }
   }
}

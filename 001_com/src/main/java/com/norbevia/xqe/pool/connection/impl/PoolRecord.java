/*
 * Wraps one pooled connection object with a use counter, a reusability flag, timestamps and a
 * lock. The counter starts at one, so a new record is already counted as in use. selectConnection
 * increments it when a selector accepts the record, deselectConnection decrements it, and the
 * record is idle at zero. releaseIfIdle marks an idle record not reusable under the lock, then
 * destroys the connection through its factory at most once. Returning the record is delegated to
 * the owning provider pool.
 */
package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.config.ServiceEnumeration;
import com.norbevia.xqe.data.providers.relational.jdbc.JDBCConnection;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.exception.XQERuntimeException;
import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IInstrumentedPooledConnection;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.query.engine.QueryEngine;
import com.norbevia.xqe.trace.LogLevel;
import com.norbevia.xqe.trace.XQELog;
import com.norbevia.xqe.trace.XQELogger;
import com.norbevia.xqe.util.ISizable;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

class PoolRecord
    implements IPooledConnection
{
  /**
   * Milliseconds a blocking lock attempt waits before giving up.
   */
  private static final long DEFAULT_LOCK_PERIOD = 2000;
  private static final XQELogger TRACE_LOGGER =
    XQELog.getLogger(ServiceEnumeration.XQE, "XQE", "CacheManager", LogLevel.INFO);

  private final IProviderConnectionPool mProviderConnectionPool;
  private final Object mConnection;
  private final IConnectionFactory mConnectionFactory;
  private final AtomicInteger mCurrentUseCount;
  /**
   * Volatile because it is read without the lock during selection and expiry scans; nothing in
   * this class sets it back to true once false.
   */
  private volatile boolean mReusable;
  /**
   * Keeps destruction to at most once even when releaseIfIdle runs concurrently.
   */
  private final AtomicBoolean mReleased;
  private final long mCreationTimeMillis;
  private volatile long mLastReturnedTimeMillis;
  private final ReentrantLock mLock;

  PoolRecord(
      final IProviderConnectionPool providerConnectionPool,
      final Object connection,
      final IConnectionFactory connectionFactory)
  {
    mProviderConnectionPool = providerConnectionPool;
    mConnection = connection;
    mConnectionFactory = connectionFactory;
    mCurrentUseCount = new AtomicInteger(1);
    mReusable = true;
    mReleased = new AtomicBoolean(false);
    mCreationTimeMillis = System.currentTimeMillis();
    mLastReturnedTimeMillis = mCreationTimeMillis;
    mLock = new ReentrantLock();
  }

  public Object getConnection()
  {
    return mConnection;
  }

  public int getCurrentUseCount()
  {
    return mCurrentUseCount.get();
  }

  public void returnConnection()
  {
    mProviderConnectionPool.returnConnection(this);
  }

  public void setNotReusable()
  {
    mReusable = false;
  }

  IConnectionSelector.ReturnCode selectConnection(final IConnectionSelector connectionSelector,
                            final ConnectionParameters connectionParameters,
                            final SelectorContext context,
                            final Queue<PoolRecord> skipList,
                            final int maxUseCount)
  {
    if (mReusable)
    {
      //a JDBC connection created before the last cache clear has an out-of-date result set cache and is not reusable
      if (getConnection() instanceof JDBCConnection)
      {
        long lastClearCacheTime = QueryEngine.getInstance().getLastClearCacheTime();
        // A zero time means no cache clear has been recorded. Otherwise a record created at or
        // before the last clear is retired: created at 1000 and cleared at 1500 means retired,
        // while created at 1600 stays eligible.
        if (lastClearCacheTime != 0 && getCreationTime() <= lastClearCacheTime)
        {
          setNotReusable();
          JDBCConnection jdbcConnection = (JDBCConnection)getConnection();
          StringBuilder sb = new StringBuilder(128);
          sb.append("Set connection ");
          sb.append(jdbcConnection.toString());
          sb.append(" of data source ");
          sb.append(jdbcConnection.getDataSource().getName());
          sb.append(" as not reusable because its associated result set cache is out of date");
          TRACE_LOGGER.log(LogLevel.INFO, sb.toString());
          return IConnectionSelector.ReturnCode.NOT_MATCH;
        }
      }
      final int oldCount = mCurrentUseCount.get();
      final int newCount = oldCount + 1;
      
      // Capacity check: with a limit of 3, a record whose count is already 3 is passed over
      // without calling the selector.
      if (oldCount < maxUseCount)
      {
        // A null skip list marks the retry over skipped records. There the lock is waited for up
        // to DEFAULT_LOCK_PERIOD; otherwise it is tried once.
        final boolean blocking = (skipList == null);

        if (doLock(blocking))
        {
          IConnectionSelector.ReturnCode rc = IConnectionSelector.ReturnCode.NOT_MATCH;
          boolean counted = false;

          try
          {
            rc = connectionSelector.selectConnection(connectionParameters, context, this);
            if (rc == IConnectionSelector.ReturnCode.MATCH)
            {
              // The compare-and-set fails if another thread changed the count since oldCount was
              // read. mReusable is checked again because release may have cleared it. In either
              // case the match is not taken.
              counted = mReusable && mCurrentUseCount.compareAndSet(oldCount, newCount);
            }
          }
          finally
          {
            // The lock guards the selector call and the compare-and-set of the use count.
            unlock();
          }
          
          if (rc == IConnectionSelector.ReturnCode.MATCH) 
          {
            if (counted)
            {
              return IConnectionSelector.ReturnCode.MATCH;
            }
            else if (!blocking)
            {
              // In a non-blocking pass, a lost match is deferred to the skip list for a blocking
              // retry; in the blocking retry it simply ends as NOT_MATCH.
              skipList.add(this);
            }
          }                 
          else
          {
            // Other selector codes, such as NEXT_PASS, are passed up unchanged for the list to
            // handle.
            return rc;
          }
        }
        else if (!blocking)
        {
          // The lock was busy in a non-blocking pass, so the record is deferred to the skip list
          // rather than waited on.
          skipList.add(this);
        }
      }
    }


    return IConnectionSelector.ReturnCode.NOT_MATCH;
  }


  int deselectConnection()
  {
    // A negative count means more returns than borrows; the record is retired and an internal
    // error thrown, with the count left at the decremented value.
    final int count = mCurrentUseCount.decrementAndGet();
    if (count < 0) 
    {
      setNotReusable();
      throw new XQERuntimeException(XQEMessageKeys.GEN_FoundInternalErrorParam_INTERNAL,
                                    "mCurrentUseCount (" + mCurrentUseCount + ")<= 0");
    }
    // Only a successful return moves the timestamp that idleSince compares against.
    mLastReturnedTimeMillis = System.currentTimeMillis();
    return count;
  }

  public boolean idleSince(final long timeMillis)
  {
    // Both conditions are needed: a record last returned long ago that is borrowed again is not
    // idle.
    return isIdle() && mLastReturnedTimeMillis < timeMillis;
  }

  public boolean aliveSince(final long timeMillis)
  {
    return mCreationTimeMillis < timeMillis;
  }

  public long getCreationTime()
  {
    return mCreationTimeMillis;
  }
  
  boolean isIdle()
  {
    return mCurrentUseCount.get() <= 0;
  }

  IConnectionFactory getConnectionFactory()
  {
    return mConnectionFactory;
  }

  public long getLastReturnedTimeMillis() {
    return mLastReturnedTimeMillis;
  }

  boolean isReusable() {
    return mReusable;
  }

  /**
   * Returns true only for the call that actually destroyed the connection. It returns false if the
   * lock was not obtained, the record is in use, or the connection was already released.
   */
  boolean releaseIfIdle(final boolean blocking) {
    boolean safeToRelease = false;
    final boolean locked = doLock(blocking);
    if(locked)
    {
      try
      {
        // Idleness is checked and mReusable cleared under the same lock that selectConnection
        // holds around its selector call and count update, so a selection cannot count this record
        // after it has been marked for release.
        if(isIdle())
        {
          setNotReusable();
          safeToRelease = true;
        }
      }
      finally
      {
        unlock();
      }
    }

    // Destruction runs outside the lock, and the flag lets only one caller reach it.
    if(safeToRelease && mReleased.compareAndSet(false, true))
    {
      mConnectionFactory.destroyConnection(this);
      return true;
    }
    return false;
  }

  private boolean doLock(final boolean blocking)
  {
    if (blocking)
    {
      try
      {
        // An interrupt while waiting counts as not locked.
        return mLock.tryLock(DEFAULT_LOCK_PERIOD, TimeUnit.MILLISECONDS);
      }
      catch (InterruptedException e)
      {
        return false;
      }
    }
    return mLock.tryLock();
  }

  private void unlock()
  {
    mLock.unlock();
  }

  public long getSize()
  {
    // Connections that do not report a size count as zero.
    return mConnection instanceof ISizable
      ? ((ISizable)mConnection).getSize()
      : 0;
  }

  public Set<Object> getCachingStatistics()
  {
	Set<Object> result = null;
	// The result is null unless the connection is instrumented.
	if (mConnection instanceof IInstrumentedPooledConnection)
	{
	  final IInstrumentedPooledConnection instrumentedPooledConnection = (IInstrumentedPooledConnection)mConnection;
	  result = instrumentedPooledConnection.getCachingStatistics();
	}
	return result;
  }

  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    buffer.append("{");
    buffer.append("use #: ");
    buffer.append(mCurrentUseCount.get());
    buffer.append(", mReusable: ");
    buffer.append(mReusable);
    buffer.append(", isIdle: ");
    buffer.append(isIdle());
    buffer.append(", last returned: ");
    buffer.append(mLastReturnedTimeMillis);
    buffer.append(": ");
    buffer.append(mConnection.toString());
    buffer.append("}");
    return buffer.toString();
  }
}

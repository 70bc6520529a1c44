/*
 * Keeps one provider pool per provider name, creates each lazily through the injected factory, and
 * forwards borrowing, statistics, bulk return, idle closing and release to those provider pools.
 * The shared state is a single map, and every method that reads or iterates it first synchronizes
 * on the map itself. A provider pool is created outside that lock, so two threads may each create
 * one for the same name. Only the one inserted first is kept, and the other is released. release
 * empties the map, so the next borrow creates fresh provider pools.
 */
package com.norbevia.xqe.pool.connection.impl;

import com.norbevia.xqe.pool.connection.ConnectionParameters;
import com.norbevia.xqe.pool.connection.IConnectionFactory;
import com.norbevia.xqe.pool.connection.IConnectionPool;
import com.norbevia.xqe.pool.connection.IConnectionSelector;
import com.norbevia.xqe.pool.connection.IPooledConnection;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPool;
import com.norbevia.xqe.pool.connection.poolfactory.IProviderConnectionPoolFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ConnectionPool
    implements IConnectionPool
{
  /**
   * Maps each provider name to its pool; every access goes through synchronized blocks on this
   * map.
   */
  private final Map<String, IProviderConnectionPool> mProviderConnectionPoolMap;
  final IProviderConnectionPoolFactory mProviderConnectionPoolFactory;

  public ConnectionPool(IProviderConnectionPoolFactory providerConnectionPoolFactory)
  {
    mProviderConnectionPoolMap = new HashMap<String, IProviderConnectionPool>();
    mProviderConnectionPoolFactory = providerConnectionPoolFactory;
  }

  public IPooledConnection borrowConnection(
             String providerName,
             final ConnectionParameters connectionParameters,
             final IConnectionSelector connectionSelector,
             final IConnectionFactory connectionFactory)
  {
    // The lookup or creation finishes before borrowing, so the borrow itself runs outside the map
    // lock and a slow provider does not block others.
    return getOrCreateProviderConnectionPool(providerName).borrowConnection(
         connectionParameters, connectionSelector, connectionFactory);
  }

  public void release()
  {
    synchronized (mProviderConnectionPoolMap)
    {
      for (final Iterator<IProviderConnectionPool> providerConnectionPoolIterator =
           mProviderConnectionPoolMap.values().iterator(); providerConnectionPoolIterator.hasNext();)
      {
        providerConnectionPoolIterator.next().release();
      }
      // Clearing after releasing means later calls start with no provider pools, and a later
      // borrow builds a new one through the factory.
      mProviderConnectionPoolMap.clear();
    }
  }

  public IProviderConnectionPool getOrCreateProviderConnectionPool(final String providerName)
  {
    IProviderConnectionPool providerConnectionPool = null;
    synchronized (mProviderConnectionPoolMap)
    {
      providerConnectionPool = mProviderConnectionPoolMap.get(providerName);
    }

    // Double-checked creation: the factory call stays out of the lock, and the map is checked
    // again under the lock before anything is inserted.
    if (null == providerConnectionPool)
    {
      // let other threads run before creating a new provider pool outside the lock
      Thread.yield();

      final IProviderConnectionPool newProviderConnectionPool =
           mProviderConnectionPoolFactory.createProviderConnectionPool(providerName);
      IProviderConnectionPool providerConnectionPoolFromMap = null;
      synchronized (mProviderConnectionPoolMap)
      {
        providerConnectionPoolFromMap = mProviderConnectionPoolMap.get(providerName);
        if (null == providerConnectionPoolFromMap)
        {
          providerConnectionPool = newProviderConnectionPool;
          mProviderConnectionPoolMap.put(providerName, newProviderConnectionPool);
        }
        else
        {
          providerConnectionPool = providerConnectionPoolFromMap;
        }
      }

      // If another thread inserted first, the pool created here was never published, so it is
      // released. For example, threads A and B both miss "db1", A inserts, and B returns A's pool
      // and releases its own.
      if (newProviderConnectionPool != providerConnectionPool)
      {
        newProviderConnectionPool.release();
      }
    }

    return providerConnectionPool;
  }

  public Map<String, Integer> getBorrowedConnectionStatistics()
  {
    final Map<String, Integer> result = new TreeMap<String, Integer>();
    synchronized (mProviderConnectionPoolMap)
    {
      for (final Map.Entry<String, IProviderConnectionPool> entry : mProviderConnectionPoolMap.entrySet())
      {
        final int providerNumberOfBorrowedConnections = entry.getValue().getNumberOfBorrowedConnections();
        // Providers with zero borrowed connections are omitted, so an empty result means nothing
        // is borrowed; the TreeMap orders the names.
        if (providerNumberOfBorrowedConnections > 0)
        {
          result.put(entry.getKey(), providerNumberOfBorrowedConnections);
        }
      }
    }
    return result;
  }

  public Map<String, Integer> getIdleConnectionStatistics()
  {
    final Map<String, Integer> result = new TreeMap<String, Integer>();
    synchronized (mProviderConnectionPoolMap)
    {
      for (final Map.Entry<String, IProviderConnectionPool> entry : mProviderConnectionPoolMap.entrySet())
      {
        final int providerNumberOfIdleConnections = entry.getValue().getNumberOfIdleConnections();
        if (providerNumberOfIdleConnections > 0)
        {
          result.put(entry.getKey(), providerNumberOfIdleConnections);
        }
      }
    }
    return result;
  }

  public Map<String, Map<IPooledConnection, Set<Object>>> getCachingStatistics()
  {
    final Map<String, Map<IPooledConnection, Set<Object>>> result = new TreeMap<String, Map<IPooledConnection, Set<Object>>> ();
    synchronized (mProviderConnectionPoolMap)
    {
      for (final Map.Entry<String, IProviderConnectionPool> entry : mProviderConnectionPoolMap.entrySet())
      {
        final Map<IPooledConnection, Set<Object>> providerStatitics = entry.getValue().getCachingStatistics();
        // A provider whose pool reports null caching statistics is left out of the result.
        if (null != providerStatitics)
        {
          result.put(entry.getKey(), providerStatitics);
        }
      }
    }
	return result;
  }

  public void returnAllBorrowedConnections()
  {
    synchronized(mProviderConnectionPoolMap)
    {
      for(final IProviderConnectionPool providerConnectionPool : mProviderConnectionPoolMap.values())
      {
        providerConnectionPool.returnAllBorrowedConnections();
      }
    }
  }

  public void closeAllIdleConnections()
  {
    synchronized(mProviderConnectionPoolMap)
    {
      for(final IProviderConnectionPool providerConnectionPool : mProviderConnectionPoolMap.values())
      {
        providerConnectionPool.closeAllIdleConnections();
      }
    }
  }

  public String toString()
  {
    final StringBuilder buffer = new StringBuilder();
    synchronized (mProviderConnectionPoolMap)
    {
      for (final Iterator<Map.Entry<String, IProviderConnectionPool>> providerConnectionPoolIterator =
           mProviderConnectionPoolMap.entrySet().iterator(); providerConnectionPoolIterator.hasNext();)
      {
        // A newline goes before every entry except the first, giving one "name: pool" line per
        // provider.
        if (buffer.length() != 0)
        {
          buffer.append("\n");
        }
        final Map.Entry<String, IProviderConnectionPool> entry = providerConnectionPoolIterator.next();
        buffer.append(entry.getKey().toString());
        buffer.append(": ");
        buffer.append(entry.getValue().toString());
      }
    }
    return buffer.toString();
  }
}

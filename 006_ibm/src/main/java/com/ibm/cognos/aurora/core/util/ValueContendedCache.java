/*
 * Keeps one Future per key in a concurrent map. getOrCreate races to insert a FutureTask with
 * putIfAbsent, and only the winner runs the factory, in its own thread, while other callers block
 * on the same Future. Whichever caller sees a factory failure removes that entry, so the next
 * getOrCreate tries again. get never creates a value, and values collects finished, successful
 * entries without waiting.
 */
package com.ibm.cognos.aurora.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * A get-or-create container for values that are costly to make: the first thread asking for a key
 * makes the value, the others asking meanwhile wait for it.
 */
public class ValueContendedCache<K, V> implements IAssociativeGetOrCreateContainer<K, V>
{
    private final ConcurrentMap<K, Future<V>> mEntries = new ConcurrentHashMap<K, Future<V>>();

    public V get(K key) throws InterruptedException, ExecutionException
    {
        Future<V> f = mEntries.get(key);
        if (f == null)
        {
            return null;
        }
        try
        {
            return f.get();
        }
        catch (ExecutionException e)
        {
            // The two-argument remove drops only this failed Future, never a newer one another
            // thread has put in its place.
            mEntries.remove(key, f);
            throw e;
        }
    }

    public V getOrCreate(K key, final IFactory<V> factory) throws InterruptedException, ExecutionException
    {
        Future<V> f = mEntries.get(key);
        if (f == null)
        {
            FutureTask<V> task = new FutureTask<V>(new Callable<V>()
            {
                public V call() throws Exception
                {
                    return factory.create();
                }
            });
            // When two threads race here, only one inserts its task; the other gets the winner's
            // Future, and its own task never runs.
            f = mEntries.putIfAbsent(key, task);
            if (f == null)
            {
                f = task;
                // Runs the factory in this thread; anything it throws is kept in the Future and
                // comes out of get below as an ExecutionException.
                task.run();
            }
        }
        try
        {
            return f.get();
        }
        catch (ExecutionException e)
        {
            mEntries.remove(key, f);
            throw e;
        }
    }

    public boolean remove(K key)
    {
        return null != mEntries.remove(key);
    }

    public Collection<V> values()
    {
        Collection<V> result = new ArrayList<V>(mEntries.size());
        for (Future<V> f : mEntries.values())
        {
            // Skipping unfinished entries keeps this call from blocking on a factory that is still
            // running.
            if (f.isDone() && !f.isCancelled())
            {
                try
                {
                    result.add(f.get());
                }
                catch (ExecutionException e)
                {
                    // a failed entry holds no value
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
            }
        }
        return result;
    }

    public void clear()
    {
        mEntries.clear();
    }
}

/*
 * Base class for map eviction queues. It holds a retain size and the eviction target the queue
 * works against, plus an entry type that carries a value. It builds consistency reports by
 * comparing the queue's own size and keys with the target's. Subclasses supply size() and
 * keySet(). getEvictionStatistics starts from getEvictionInconsistency and adds the target's size.
 * Entries compare and hash by value alone.
 */
package com.norbevia.xqe.util.eviction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/* package */abstract class AbstractMapEvictionQueue<K, V> implements IMapEvictionQueue<K,V>
{
    /**
     * Must be at least 1, because the constructor rejects zero or negative values. How it bounds
     * the queue is left to subclasses.
     */
    protected final int mRetainSize;

    /**
     * Receives the queue's requests. Its size() and keySet() are what the consistency checks
     * compare against.
     */
    protected final IEvictionTarget<K, V> mEvictionTarget;

    /**
     * Equality ignores the key. Two entries, even of different IEntry classes, are equal when
     * their values are equal or both null. hashCode matches this by returning 0 for a null value,
     * so a probe entry with any key matches a stored one by value.
     */
    protected static abstract class Entry<K, V> implements IEntry<K, V>
    {

        protected final K mKey;

        protected final V mValue;

        public Entry(K key, V value) {
            super();
            this.mKey = key;
            this.mValue = value;
        }

        public K getKey()
        {
            return mKey;
        }

        public V getValue()
        {
            return mValue;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o)
                return true;

            if (o instanceof IEntry<?, ?>) {
                final IEntry<?, ?> rhs = (IEntry<?, ?>) o;
                if (null == mValue) {
                    return null == rhs.getValue();
                }
                return mValue.equals(rhs.getValue());
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            if (null == mValue) {
                return 0;
            }

            return mValue.hashCode();
        }
    }

    AbstractMapEvictionQueue(int retainSize, IEvictionTarget<K, V> evictionTarget) {
        super();
        if (0 >= retainSize) {
            throw new IllegalArgumentException("0 >= retainSizet");
        }
        if (null == evictionTarget) {
            throw new IllegalArgumentException("null == evictionTarget");
        }
        this.mRetainSize = retainSize;
        this.mEvictionTarget = evictionTarget;
    }

    public abstract int size();

    public Map<String, Object> getEvictionStatistics()
    {
        final Map<String, Object> result = getEvictionInconsistency();
        final int evictionTargetSize = mEvictionTarget.size();
        result.put("evictionTargetSize", new Integer(evictionTargetSize));
        return result;
    }

    /**
     * Returns an empty map when the queue and the target agree. Example: a queue size of 3 and a
     * target size of 4 put size=3 into the result. The key-set differences are added only when
     * they are non-empty.
     */
    public Map<String, Object> getEvictionInconsistency()
    {
        final Map<String, Object> result = new HashMap<String, Object>();
        final int evictionTargetSize = mEvictionTarget.size();
        final int size = size();
        if (size != evictionTargetSize) {
            result.put("size", new Integer(size));
        }
        final Set<K> queueEntriesNotInTheMap = queueEntriesNotInTheMap();
        if (!queueEntriesNotInTheMap.isEmpty()) {
            result.put("queueEntriesNotInTheMap", queueEntriesNotInTheMap);
        }
        final Set<K> mapEntriesNotInTheQueue = mapEntriesNotInTheQueue();
        if (!mapEntriesNotInTheQueue.isEmpty()) {
            result.put("mapEntriesNotInTheQueue", mapEntriesNotInTheQueue);
        }
        return result;
    }

    protected abstract Set<K> keySet();

    /**
     * Starts from a copy of the target's keys and removes the queue's keys, so it yields the keys
     * the target has but keySet() lacks.
     */
    protected Set<K> queueEntriesNotInTheMap()
    {
        final Set<K> result = new HashSet<K>();
        result.addAll(mEvictionTarget.keySet());
        result.removeAll(keySet());
        return result;
    }

    /**
     * Removes the target's keys directly from whatever set keySet() returns, modifying that set in
     * place. What is left is the queue keys the target lacks.
     */
    protected Set<K> mapEntriesNotInTheQueue()
    {
        final Set<K> result = keySet();
        result.removeAll(mEvictionTarget.keySet());
        return result;
    }
}

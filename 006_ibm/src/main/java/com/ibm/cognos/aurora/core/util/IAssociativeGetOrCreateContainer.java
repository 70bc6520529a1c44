package com.ibm.cognos.aurora.core.util;

import java.util.Collection;
import java.util.concurrent.ExecutionException;

/**
 * Holds values by key, each made once by a factory even when several threads ask for it at the
 * same time.
 */
public interface IAssociativeGetOrCreateContainer<K, V>
{
    /**
     * @return the value held for the key (waiting while another thread makes it), or null.
     * @throws ExecutionException when the factory making it failed
     */
    V get(K key) throws InterruptedException, ExecutionException;

    /**
     * @return the value held for the key, made by the factory (in this thread) when there is none.
     * @throws ExecutionException when the factory failed; the key is then free again
     */
    V getOrCreate(K key, IFactory<V> factory) throws InterruptedException, ExecutionException;

    /**
     * @return true when a value was held for the key.
     */
    boolean remove(K key);

    /**
     * @return the values made so far.
     */
    Collection<V> values();

    /**
     * Drops every key; values asked for later are made again by their factories.
     */
    void clear();
}

package com.ibm.cognos.aurora.core.util.collection;

/**
 * Says whether an item passes.
 */
public interface IFilter<T>
{
    /**
     * Filters.and and or stop early, so it may go uncalled.
     */
    boolean passes(T item);
}

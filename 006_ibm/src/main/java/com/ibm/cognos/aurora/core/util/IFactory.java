package com.ibm.cognos.aurora.core.util;

/**
 * Makes an object when it is first needed.
 */
public interface IFactory<T>
{
    /**
     * ValueContendedCache hands what this throws to its callers wrapped in ExecutionException.
     */
    T create() throws Exception;
}

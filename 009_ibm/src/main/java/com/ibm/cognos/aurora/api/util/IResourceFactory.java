package com.ibm.cognos.aurora.api.util;

import com.norbevia.xqe.util.IReleasable;

/**
 * Makes the resource of a class that a resource container holds; released when no longer needed.
 */
public interface IResourceFactory<T> extends IReleasable
{
    T createResource(Class<T> resourceClass);

    boolean isReleased();
}

package com.ibm.cognos.aurora.api.util;

import com.norbevia.xqe.util.IReleasable;

/**
 * Holds at most one resource per class; releasing the container releases them all.
 */
public interface IResourceContainer extends IReleasable
{
    /**
     * @return the resource held for the class before.
     */
    <T extends IReleasable> T setResource(Class<T> clazz, T resource);

    <T extends IReleasable> T getResource(Class<T> clazz);

    /**
     * @return the resource held for the class, made by the factory when there is none yet.
     */
    <T extends IReleasable> T getOrCreateResource(Class<T> clazz, IResourceFactory<T> factory);
}

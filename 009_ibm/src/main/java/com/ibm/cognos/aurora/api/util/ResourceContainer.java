/*
 * Keeps one IReleasable per class in an unsynchronized HashMap. setResource replaces an entry,
 * getOrCreateResource fills an empty slot from a factory, and release empties the map and then
 * releases everything it held.
 */
package com.ibm.cognos.aurora.api.util;

import com.norbevia.xqe.util.IReleasable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A resource container for one thread; {@link ResourceContainerSynchronized} can be shared.
 */
public class ResourceContainer implements IResourceContainer
{
    protected final Map<Class<?>, IReleasable> resources = new HashMap<Class<?>, IReleasable>();

    public <T extends IReleasable> T setResource(Class<T> clazz, T resource)
    {
        // The displaced resource is returned without being released, and the container no longer
        // releases it. Passing null stores a null mapping.
        return clazz.cast(resources.put(clazz, resource));
    }

    public <T extends IReleasable> T getResource(Class<T> clazz)
    {
        return clazz.cast(resources.get(clazz));
    }

    public <T extends IReleasable> T getOrCreateResource(Class<T> clazz, IResourceFactory<T> factory)
    {
        T resource = getResource(clazz);
        // A class mapped to null counts as absent, so the factory is called again and its result
        // replaces the null.
        if (resource == null)
        {
            resource = factory.createResource(clazz);
            resources.put(clazz, resource);
        }
        return resource;
    }

    public void release()
    {
        // The map is copied and cleared first, so a release that calls back into this container
        // finds it empty and never changes the map being walked. If one release throws, the
        // remaining resources are not released.
        ArrayList<IReleasable> toRelease = new ArrayList<IReleasable>(resources.values());
        resources.clear();
        for (IReleasable r : toRelease)
        {
            r.release();
        }
    }
}

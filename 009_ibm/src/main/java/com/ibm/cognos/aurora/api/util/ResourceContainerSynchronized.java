/*
 * Variant of ResourceContainer whose get, set and get-or-create calls each run while holding the
 * lock of the inherited resources map, so concurrent callers are serialized and get-or-create
 * creates at most one resource per class.
 */
package com.ibm.cognos.aurora.api.util;

import com.norbevia.xqe.util.IReleasable;

import java.util.ArrayList;
import java.util.Collection;

public class ResourceContainerSynchronized extends ResourceContainer {

    public <T extends IReleasable> T setResource(Class<T> clazz, T resource) {
        synchronized(this.resources) {
            return super.setResource(clazz, resource);
        }
    }

    public <T extends IReleasable> T getResource(Class<T> clazz) {
        synchronized(this.resources) {
            return super.getResource(clazz);
        }
    }

    public <T extends IReleasable> T getOrCreateResource(Class<T> clazz, IResourceFactory<T> factory) {
        synchronized(this.resources) {
            return super.getOrCreateResource(clazz, factory);
        }
    }

    public void release() {
        Collection<IReleasable> releaseObjects;
        
        synchronized(this.resources) {
            // The map is copied and cleared under the lock, then each resource is released outside
            // it, so release code never runs while the lock is held and other callers are not
            // blocked meanwhile.
            releaseObjects = new ArrayList<IReleasable>(this.resources.values());
            this.resources.clear();
        }
        
        for (IReleasable obj : releaseObjects) {
            obj.release();
        }
    }
}

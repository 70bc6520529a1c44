package com.ibm.cognos.aurora.api.util;

import java.util.Map;

public class CollectionUtils {
    
    /**
     * Gets or creates a resource in a map of resources.
     * Looks up the map for the specified key. If resource not found,
     * it creates a new resource and put in the map.
     * The new resource is created by calling <code>createResource</code>
     * on the specified <code>IResourceFactory</code>.
     * @method getOrCreateResource (4 arguments)
     * @static
     * @generic K, V
     * @param {Type<V>} clazz Class of the resource (same as IResourceFactory's generic type argument)
     * @param {IResourceFactory<V>} factory Resource factory
     */
    
    public static <K, V> V getOrCreateResource(Map<K, V> map, K key, Class<V> clazz, IResourceFactory<V> factory) {
        V obj = map.get(key);
        if (null == obj) {
            obj = factory.createResource(clazz);
            map.put(key, obj);
        }
        return obj;
    }
}

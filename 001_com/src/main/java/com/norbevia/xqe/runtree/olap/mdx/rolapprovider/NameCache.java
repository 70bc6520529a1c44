package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Caches V5 unique names per locale.
 */
public class NameCache implements INameCache
{
    /**
     * The store for the unique name, this will go from locale onto unique name and
     * will be set according to our locale list.
     */
    private final AtomicReference<HashMap<String, String>> v5UniqueNames =
        new AtomicReference<HashMap<String, String>>();

    /** The way to get the name to populate our cache when we need a name. */
    private final NameCacheNameProvider nameProvider;

    /**
     * Create a new name cache.
     *
     * @param aNameProvider the logic to get the name for a locale.
     */
    public NameCache(NameCacheNameProvider aNameProvider)
    {
        // The map is never mutated after publication; writers swap in a copy, so readers need no
        // lock.
        nameProvider = aNameProvider;
        v5UniqueNames.set(new HashMap<String, String>());
    }

    @Override
    public String getV5UniqueName(String locale)
    {
        return getV5UniqueName(null, locale);
    }

    @Override
    public String getV5UniqueName(String cubeName, String locale)
    {
        HashMap<String, String> currentNames = v5UniqueNames.get();
        // A null name can itself be cached, so containsKey tells a cached null apart from a
        // missing entry.
        String name = currentNames.get(locale);
        if (name == null && !currentNames.containsKey(locale))
        {
            // Two threads may both miss and both build the name; the later put simply wins.
            name = nameProvider.createV5UniqueName(cubeName, locale);
            addNameTo(v5UniqueNames, locale, name);
        }
        return name;
    }

    /**
     * Add the specified unique name to the referenced map for the specified locale. A copy of the
     * current map is made with the name added, and swapped in only if the map was not changed
     * meanwhile; otherwise this is retried.
     *
     * @param hashMapReference the thing to ensure the map is added into.
     * @param locale the locale to set the name against.
     * @param name the name to add.
     */
    private void addNameTo(AtomicReference<HashMap<String, String>> hashMapReference, String locale, String name)
    {
        HashMap<String, String> origMap;
        HashMap<String, String> newMap;
        do
        {
            origMap = hashMapReference.get();
            // Copy-on-write: each insert copies the whole map, so inserts cost time proportional
            // to the map's size.
            newMap = new HashMap<String, String>(origMap);
            newMap.put(locale, name);
        }
        while(!hashMapReference.compareAndSet(origMap, newMap));
    }
}

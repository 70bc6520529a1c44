package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security;

import java.util.ArrayList;

/**
 * The key columns that identify one level in the lookup query, in the order they were added.
 * Duplicate references are kept.
 */
public class SecurityLookupQueryItem
{
    private final ArrayList<String> keyQueryItems = new ArrayList<String>();
    private final String levelRef;

    /**
     * Creates a new {@code SecurityLookupQueryItem}
     * @param newLevelRef {@link String} a level reference (name)
     */
    public SecurityLookupQueryItem(String newLevelRef)
    {
        this.levelRef = newLevelRef;
    }

    /**
     * Get the level reference (name)
     * @return LevelRef
     */
    public String getLevelRef()
    {
        return levelRef;
    }

    /**
     * Get the key query items
     * @return {@link ArrayList}<{@link String}> list of query items
     */
    public ArrayList<String> getKeyQueryItems()
    {
        // Returns the live list; changes to it alter this item.
        return keyQueryItems;
    }

    /**
     * Add a new query item identifier
     * @param queryItemRef {@link String} a query item reference
     */
    public void add(String queryItemRef)
    {
        this.keyQueryItems.add(queryItemRef);
    }

}

package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.security.tool;

/**
 * Immutable pairing of a cube perspective level reference with the lookup table query item
 * projected for it. Both values are stored as given, with no null or format checks.
 */
public class LookupTableQueryItem {
    /**
     * Default constructor.
     *
     * @param newLevelRef The full level ref name of the cube perspective that the query item references.
     *
     * @param newQueryItem The name of the table query item to add to the lookup table's projection list.
     */
    public LookupTableQueryItem(String newLevelRef, String newQueryItem) {
        levelRef = newLevelRef;
        queryItem = newQueryItem;
    }

    /**
       Get the level reference in the cube perspective which the metadata name corresponds to.
       @return the level reference.
    */
    public String getLevelRef() {
        return levelRef;
    }
    
    /**
       Get the query item.
       @return the query item.
    */
    public String getQueryItem() {
        return queryItem;
    }   

    private final String levelRef;
    private final String queryItem;
}

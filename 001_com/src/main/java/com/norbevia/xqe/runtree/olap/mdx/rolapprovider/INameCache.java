package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

/**
 * Interface to name cache.
 */
public interface INameCache
{
    /**
     * Gets a cached version of the V5UniqueName version of your metadata item, this will
     * construct the name if it hasn't been constructed yet.
     *
     * @param locale the locale we want the name in.
     *
     * @return the V5UniqueName.
     */
    String getV5UniqueName(String locale);

    /**
     * Gets a cached version of the V5UniqueName version of your metadata item, this will
     * construct the name if it hasn't been constructed yet.
     *
     * @param cubeName the cube name we want the name in.
     * @param locale the locale we want the name in.
     *
     * @return the V5UniqueName.
     */
    String getV5UniqueName(String cubeName, String locale);
}

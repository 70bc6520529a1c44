/*
 * Builds the name NameCache stores per locale; cubeName may be null.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider;

public interface NameCacheNameProvider
{
    String createV5UniqueName(String cubeName, String locale);
}

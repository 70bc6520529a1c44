/*
 * Lets an object report through isCaching whether caching is on.
 */
package com.norbevia.xqe.cache;

public interface ICaching
{
    public boolean isCaching();
}

package com.norbevia.xqe.util;

/**
 * The ITimeStamped interface should be implemented by classes whose instances are intended to keep
 * track of their last access.
 * 
 */
public interface ITimeStamped
{
    /**
     * Values are compared with one another to find the most recent access. Larger means more
     * recent.
     */
    public long getLastAccessTime();
}

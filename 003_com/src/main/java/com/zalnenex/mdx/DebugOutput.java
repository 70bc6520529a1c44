/*
 * Holds a public SQL counter and records the largest fetch size passed to setFetchSize.
 */
package com.zalnenex.mdx;

/**
 * @exclude
 */
public class DebugOutput
{
    public int    numSQL       = 0;
    /**
     * Starts at the smallest int, so the first setFetchSize call always replaces it.
     */
    public int    maxFetchSize = Integer.MIN_VALUE;

    public void setFetchSize(int fetchSize)
    {
        if (fetchSize > maxFetchSize) maxFetchSize = fetchSize;
    }
}

/*
 * Packs a sequence of boolean flags into a long, the first setNext call setting bit 0; for example
 * true, false, true yields 5.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.virtual;

public class CompositionBuilder
{
    private long composition;
    private int currentBit;

    public CompositionBuilder()
    {
        composition = 0;
        currentBit = 0;
    }

    public void setNext(boolean bitVal)
    {
        if (bitVal)
        {
            composition = composition | 1L << currentBit;
        }
        currentBit++;
    }

    public long getComposition()
    {
        return this.composition;
    }
}

/*
 * Holds the cardinality figures for one slice: an actual count, an estimated count and a fact
 * count, each set on its own through its setter. getCardinality prefers the actual count and falls
 * back to the estimate.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor;

/**
 * The cardinality metrics of a slice.
 */
public class SliceCardinalityMetrics
{
    /**
     * Identifies the slice these figures describe; it stays null until setSliceId is called.
     */
    private SliceCombination sliceId;
    private long actualCardinality;
    private long estimatedCardinality;
    private long factCardinality;
    
    public SliceCombination getSliceId()
    {
        return sliceId;
    }

    public void setSliceId(SliceCombination theSliceId)
    {
        sliceId = theSliceId;
    }

    public long getCardinality() 
    {
        // An actual count of zero or less counts as not yet known, so actual 0 with an estimate of
        // 5,000 returns 5,000, while actual 120 returns 120 whatever the estimate.
        if (actualCardinality > 0)
        {
            return actualCardinality;
        }
        
        return estimatedCardinality;
    }

    public long getActualCardinality()
    {
        return actualCardinality;
    }

    public void setActualCardinality(long theActualCardinality)
    {
        actualCardinality = theActualCardinality;
    }

    public long getEstimatedCardinality()
    {
        return estimatedCardinality;
    }

    public void setEstimatedCardinality(long theEstimatedCardinality)
    {
        estimatedCardinality = theEstimatedCardinality;
    }

    public long getFactCardinality() 
    {
        return factCardinality;
    }

    public void setFactCardinality(long cardinality)
    {
        factCardinality = cardinality;
    }

}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import java.util.Comparator;

/**
 * Class ExpiringCubeletHitCountComparator - compares cubelets by hit count, where the hit count
 * is reduced by the survival factor for every expiration interval the cubelet has been idle.
 * If the modified hit counts are the same then the supplied tie breaking comparator is used.
 * If no tie breaking comparator is supplied it returns that both cubelets are equal.
 * 
 */
public class ExpiringCubeletHitCountComparator implements Comparator<Cubelet>
{
    private long expirationInterval = 0l;
    private double survivalFactor = 0.0;
    private Comparator<Cubelet> tieBreakingComparator = null;

    /**
     * Constructor for ExpiringCubeletHitCountComparator
     * 
     * @param aExpirationInterval long
     * @param aSurvivalFactor double
     * @param aTieBreakingComparator Comparator<Cubelet>
     */
    public ExpiringCubeletHitCountComparator(long aExpirationInterval, double aSurvivalFactor, Comparator<Cubelet> aTieBreakingComparator)
    {
        expirationInterval = aExpirationInterval;
        survivalFactor = aSurvivalFactor;
        tieBreakingComparator = aTieBreakingComparator;
    }
    
    @Override
    public int compare(Cubelet o1, Cubelet o2)
    {
        if (o2 == null && o1 == null)
        {
            return 0;
        }
        if (o1 == null)
        {
            return 1;
        }
        if (o2 == null)
        {
            return -1;
        }
        double o1HitCount = modifyHitCount( o1.getCombinedCacheHitCount(), o1.getLastDataReuseTime() );
        double o2HitCount = modifyHitCount( o2.getCombinedCacheHitCount(), o2.getLastDataReuseTime() );

        // Higher decayed hit count sorts first; nulls sort last.
        if (o1HitCount > o2HitCount)
        {
            return -1;
        }
        if (o1HitCount < o2HitCount)
        {
            return 1;
        }
        // tie breaking comparator may be null ...
        if ( tieBreakingComparator == null )
        {
            return 0;
        }
        return tieBreakingComparator.compare(o1, o2);
    }

    /*
     * The hit count is multiplied by the survival factor once for every full
     * expiration interval elapsed since the last data reuse.
     * 
     * Example:  expiration interval - 1200ms
     * survival factor - 0.90
     * idle time since last data reuse - 2400ms
     * hit count - 100
     * 
     * number of intervals - 2
     * modified hit count - 81 [100*(90%)(90%)]
     */
    private double modifyHitCount(long hitCount, long lastDataReuseTime)
    {
        
        // no expiration configured or no hits: the hit count is used unchanged
        if ( expirationInterval == 0 || hitCount == 0 )
        {
            return hitCount;
        }
        long cubleletIdleTime = System.currentTimeMillis() - lastDataReuseTime;
        // Only whole intervals count: 2399ms idle at a 1200ms interval gives 1 interval, so the
        // factor 0.9 is applied once.
        long numberOfIntervals = cubleletIdleTime / expirationInterval;
        double totalSurvivalFactor = 1;
        for (int i = 0; i < numberOfIntervals; i++)
        {
            totalSurvivalFactor *= survivalFactor;
        }
        
        return hitCount * totalSurvivalFactor;
    }
    

}

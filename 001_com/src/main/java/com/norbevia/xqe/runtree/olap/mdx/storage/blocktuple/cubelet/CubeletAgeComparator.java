package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import java.util.Comparator;

/**
 * Class CubeletAgeComparator - comparator used to compare the creation 
 * time for a list of cubelets 
 * 
 */
public class CubeletAgeComparator implements Comparator<Cubelet>
{

    @Override
    public int compare(Cubelet o1, Cubelet o2)
    {
        // Nulls sort after all cubelets; two nulls are equal.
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
        long o1CreateTime = o1.getCreationTime();
        long o2CreateTime = o2.getCreationTime();
        
        // newer cubelets sort first, older ones towards the bottom of the list
        if (o1CreateTime > o2CreateTime)
        {
            return -1;
        }
        if (o1CreateTime < o2CreateTime)
        {
            return 1;
        }
        
        return 0;
    }

}

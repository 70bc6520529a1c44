/*
 * Aggregate definition for the cubelet data cache, whose storage location, cell count and base
 * increment are all fixed when it is created.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate;

import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.metadata.IMember;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet.CubeletStorage;

import java.util.List;

/**
 * ROLAPAggregateDefinition variant for use with cubelet data cache.
 * 
 */
public class DataCacheAggregateDefinition extends ROLAPAggregateDefinition
{

    /**
     * The storage, count and increment setters run after the superclass has been given the name,
     * levels and measures.
     */
    public DataCacheAggregateDefinition(String aName, List<ILevel> theLevels, IMember[] theMeasures,
            long theCellCount, int theIncrementId, CubeletStorage cubletStorage)
    {
        super(aName, theLevels, theMeasures);
        
        setStorageLocation(cubletStorage);
        setCellCount(theCellCount);
        setBaseIncrementId(theIncrementId);
    }
    
    /**
     * Always evictable, whatever the cell count or increment.
     */
    @Override
    public boolean canBeEvicted()
    {
        return true;
    }
      

}

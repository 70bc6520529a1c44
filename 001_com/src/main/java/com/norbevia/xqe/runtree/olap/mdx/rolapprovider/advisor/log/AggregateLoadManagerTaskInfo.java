/*
 * Holds the state of one round of in-memory aggregate loading: start and end times in epoch
 * milliseconds, an XML string, and an ordered list of per-aggregate task entries. The logger
 * either keeps a whole instance or merges another instance's values into it through the setters
 * and list methods.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.runtree.olap.mdx.rolapprovider.cache.aggregate.ROLAPAggregateDefinition;
import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AggregateLoadManagerTaskInfo 
{
    private long loadStartTime, loadEndTime;

    private String aggregateXML;
    
    /**
     * Never null. Duplicates are allowed because the add methods do not check for an existing
     * entry.
     */
    private List<AggregateLoadTaskInfo> aggregateLoadTaskInfos = new ArrayList<AggregateLoadTaskInfo>();

    public long getLoadStartTime() 
    {
        return loadStartTime;
    }

    public void setLoadStartTime(long theLoadStartTime) 
    {
        loadStartTime = theLoadStartTime;
    }

    public long getLoadEndTime() 
    {
        return loadEndTime;
    }

    public void setLoadEndTime(long theLoadEndTime) 
    {
        loadEndTime = theLoadEndTime;
    }

    /**
     * Returns the live list itself, so a caller that changes the list changes this object.
     */
    public List<AggregateLoadTaskInfo> getAggregateLoadTaskInfos()
    {
        return aggregateLoadTaskInfos;
    }
    
    /**
     * Searches the list in order using isSame and returns the first match, or null if none
     * matches. Both the argument and each stored definition must be ROLAPAggregateDefinition, or
     * the cast throws ClassCastException.
     */
    public AggregateLoadTaskInfo getAggregateLoadTaskInfo(AggregateDefinition aggregateDefinition)
    {
        ROLAPAggregateDefinition rolapAggregateDefinition = (ROLAPAggregateDefinition)aggregateDefinition;

        for (AggregateLoadTaskInfo aggregateLoadTaskInfo: aggregateLoadTaskInfos)
        {
            ROLAPAggregateDefinition currentRolapAggregateDefinition = (ROLAPAggregateDefinition)aggregateLoadTaskInfo.getAggregateDefinition();
            
            if (currentRolapAggregateDefinition.isSame(rolapAggregateDefinition))
            {
                return aggregateLoadTaskInfo;
            }
        }
        
        return null;
    }
    
    public void addAggregateLoadTaskInfo(AggregateLoadTaskInfo aggregateLoadTaskInfo)
    {
        aggregateLoadTaskInfos.add(aggregateLoadTaskInfo);
    }
    
    public void addAggregateLoadTaskInfo(Collection<AggregateLoadTaskInfo> aggregateLoadTaskInfo)
    {
        aggregateLoadTaskInfos.addAll(aggregateLoadTaskInfo);
    }
    
    /**
     * Removes the first equal entry, if any; with no equal entry the list is unchanged.
     */
    public void removeAggregateLoadTaskInfo(AggregateLoadTaskInfo aggregateLoadTaskInfo)
    {
        aggregateLoadTaskInfos.remove(aggregateLoadTaskInfo);
    }
 
    public String getAggregateXML() 
    {
        return aggregateXML;
    }

    public void setAggregateXML(String theAggregateXML) 
    {
        aggregateXML = theAggregateXML;
    }
}

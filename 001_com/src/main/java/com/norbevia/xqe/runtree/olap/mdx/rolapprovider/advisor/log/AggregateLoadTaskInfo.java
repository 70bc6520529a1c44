/*
 * Holds what was recorded about loading one aggregate: its definition, name, sizes, load time and
 * any failure. The package's log parser creates one for each aggregateLoadTaskInfo element, fills
 * the fields from its child elements and adds it to the owning AggregateLoadManagerTaskInfo.
 */
package com.norbevia.xqe.runtree.olap.mdx.rolapprovider.advisor.log;

import com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.aggregate.AggregateDefinition;

public class AggregateLoadTaskInfo {
    
    /**
     * The log parser does not set this field, so it stays null unless a caller sets it.
     */
    private AggregateDefinition aggregateDefinition;
    
    private String aggregateName;
    
    private long aggregateSizeInBytes;

    private long aggregateSizeInCells;

    private long aggregateLoadTime;
    
    /**
     * Null when the logged load had no aggregateLoadExceptionInfo element; otherwise the head of a
     * chain linked through cause infos.
     */
    private AggregateLoadExceptionInfo aggregateLoadExceptionInfo;
    
    
    /**
     * Numeric fields start at 0 and references at null, so a field whose element is missing from
     * the log keeps that default.
     */
    public AggregateLoadTaskInfo(){
        
    }


    public AggregateDefinition getAggregateDefinition() {
        return aggregateDefinition;
    }
    public void setAggregateDefinition(AggregateDefinition theAggregateDefinition) {
        this.aggregateDefinition = theAggregateDefinition;
    }
    
    public String getAggregateName() {
        return aggregateName;
    }
    public void setAggregateName(String theAggregateName) {
        this.aggregateName = theAggregateName;
    }
    
    public long getAggregateSizeInBytes() {
        return aggregateSizeInBytes;
    }
    public void setAggregateSizeInBytes(long theAggregateSizeInBytes) {
        this.aggregateSizeInBytes = theAggregateSizeInBytes;
    }
    
    public long getAggregateSizeInCells() {
        return aggregateSizeInCells;
    }
    public void setAggregateSizeInCells(long theAggregateSizeInCells) {
        this.aggregateSizeInCells = theAggregateSizeInCells;
    }
    
    public long getAggregateLoadTime() {
        return aggregateLoadTime;
    }
    public void setAggregateLoadTime(long theAggregateLoadTime) {
        this.aggregateLoadTime = theAggregateLoadTime;
    }
    
    public AggregateLoadExceptionInfo getAggregateLoadExceptionInfo() {
        return aggregateLoadExceptionInfo;
    }
    public void setAggregateLoadExceptionInfo(AggregateLoadExceptionInfo theAggregateLoadExceptionInfo) {
        this.aggregateLoadExceptionInfo = theAggregateLoadExceptionInfo;
    }
}

package com.norbevia.xqe.runtree.olap.mdx.storage.blocktuple.cubelet;

import com.norbevia.xqe.resultset.interfaces.ISet;

/**
 * Interface CubeletMonitor - interface {@link Cubelet} implementations work with to determine state when it relates to
 * cubelet creation.  It is most useful in cases where the 
 * process of cubelet is post processed.  For example in List where suppression needs to be done only after
 * the cubelet is initially created. 
 * 
 */
public interface CubeletMonitor
{
    /**
     * Get the interval at which cubelet creation should be notified so that an interrupt can occur
     * if a cancellation has happened.
     * 
     * @return the interval or 0 for no regular interrupt
     */
    long getCreationNotificationInterval();
    
    /**
     * Notification to the monitor that creation is progressing
     * 
     * @param cubelet the cubelet being created
     * @param numberOfCellsAdded the number of cells added to the cubelet
     * @param storage the storage holding the values added so far
     */
    void creationProgress( Cubelet cubelet, long numberOfCellsAdded, IOrdinalValueStorage storage );
    
    /**
     * Notify the cubeletMonitor of a successful creation.
     * 
     * @param set the set that forms the group by columns of the cubelet
     * @param cubelet the cubelet
     */
    void creationSuccessful( ISet set, Cubelet cubelet );
    
    /**
     * Notify the cubeletMonitor of a failure during the creation process.  The same request will be attempted
     * again if more data is needed ( e.g. tuplevalues is not a full set in an aggregate function ).
     * 
     * @param set the set that forms the group by columns 
     * @param cubelet cubelet that is considered invalid
     */
    void creationFailed( ISet set, Cubelet cubelet );
}

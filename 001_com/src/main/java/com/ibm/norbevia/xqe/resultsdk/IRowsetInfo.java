package com.ibm.norbevia.xqe.resultsdk;

/**
 * This is the data item information for row sets.
 */
public interface IRowsetInfo {
    
    /**
     * Returns the unique integer identifier for the current row set.
     *
     * @return The integer representing the row set identifier. 
     */
    public int getRowsetId ();
    
    /**
     * Returns an array of IDataItemInfo objects that contain all the 
     * possible values for the data item object. The IDataItemInfo object 
     * describes a property name and type for each data item.
     *
     * @return The array of IDataItemInfo objects. 
     */
    public IDataItemInfo[] getDataItemInfo ();
    
}

package com.ibm.norbevia.xqe.resultsdk;

/**
 * The information about each edge or axis (row, column, page, chapter, all) 
 * of the result set. The method or sequence for accessing the data on each 
 * edge is vastly different, as such, each one needs an accessible object 
 * to provide some generic operations and properties for accessing the data 
 * or counts of information contained in the result set. 
 */
public interface IEdge {
    
    /**
     * Returns the RowIterator object that represents rows objects. If there 
     * are no rows, the object returned is NULL.  For example:  
     * foreach (IRow aRow in rowEdge.RowIterator)
     * 
     *    foreach (IRow childRow in aRow.ChildRowIterator)
     *    
     *       foreach (IValue aValue in childRow.RowsetInfo.ItemInfo)
     *       
     *          myValue = childRow.GetValue(aValue.name).GetString().ToUpper();
     *
     * @return The RowIterator object for the edge. 
     */
    public IRowIterator getRowIterator ();
    
    /**
     * Returns a measure of the number of items that this query or query 
     * object needs to return.  The actual Row, Cell, etc. counts may be 
     * greater or perhaps zero based on pagination, top 3, or any other 
     * filtering conditions on the report. 
     *
     * @return The long representing the number of items that this edge 
     * returns as an upper count.  The zero based objects are not included 
     * in the value returned. A zero value indicates that there was nothing 
     * to return for the edge.
     */
    public long getSize ();
    
    /**
     * Returns the integer ordinal value that is associated with the edge 
     * in a cross tab result set.  If the result set is a List report, the 
     * ordinal value is -1 for the edge. 
     *
     * @return The integer representing the edge ordinal or -1 for a List 
     * edge. 
     */
    public int getOrdinal ();
    
}

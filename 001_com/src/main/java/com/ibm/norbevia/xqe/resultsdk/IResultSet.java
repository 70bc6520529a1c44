package com.ibm.norbevia.xqe.resultsdk;

/**
 * The IResultSet_XQE object is the base interface for the XQE result set.
 * This object provides a iterator for the result set rows that, by default
 * will iterate through all of the rows, based on structure, provide access
 * to the value ordinals for the rows, output trace statements, and other
 * operations that may be used by XQE for managing the result set.
 */
public interface IResultSet {
    
    /**
     * Returns a iterator of the IEdge objects in the result set.
     * This is a collection of Sets, which can provide another iterator
     * for the rows contained in each set.  The number of edges defines
     * the number of sets returned.
     *
     * For example,
     * foreach (IEdge anEdge in myResultSet.EdgeIterator)
     *
     * @return The IEdgeIterator iterator.
     */
    public IEdgeIterator getEdgeIterator ();

    /**
     * Returns an integer representing the total number of edges in the
     * result set.
     *
     * @return The integer representing the 0 based total number of edges
     * on the result set.
     */
    public int getNumEdges ();

    /**
     * Returns the IEdge object in the result set for the 0 based integer
     * passed to it.
     *
     * @param index The 0 based integer to use for the search.
     *
     * @return The IEdge object for the 0 based index value in the parameter.
     * NULL is returned if no object exists.
     */
    public IEdge getEdge (int index);
    
    /**
     * Returns a iterator of the ICell objects in the result set that
     * are not empty (have a NULL value).
     *
     * For example,
     * foreach (ICell aCell in myResultSet.CellIterator)
     *
     * @see ICellIterator
     *
     * @return The ICellIterator iterator.
     */
    public ICellIterator getCellIterator ();

    /**
     * Returns an array of numeric values with a size that equal to the
     * number of edges in the result set.  Each of the individual numeric
     * integer values represents the correlating edge ordinal values that
     * point to the cell value represented with the long integer value
     * passed to this function. This is required when looking up a cross
     * tab table with several edges and filters being applied to the
     * individual cells in the slicer.
     *
     * @param cellOrdinal The long integer value representing the cell.
     *
     * @return The array of long integer values.
     */
    public long[] getEdgeOrdinals (long cellOrdinal);
    
    /**
     * Returns a numeric long integer value representing the cellOrdinal
     * within the result set with respect to the edge ordinal values
     * (e.g. columns first, rows second, slicer third, etc.). The array of edge
     * ordinals cannot be NULL.
     *
     * @param edgeOrdinals The array of long integers to obtain the cell from.
     *
     * @return The numeric long integer value indicating a cell ordinal
     * specifying a location or intersection of all of the individual
     * members of the result set. Returns -1 for the result set in
     * certain situations where values do not exist for a cell.
     */
    public long getCellOrdinal (long[] edgeOrdinals);
    
    /**
     * Returns the name of the Query that generated the result set.
     *
     * @return name of the query
     */
    public String getQueryName ();
    
    /**
     * Enables or disables the tracing of the result set to a file on disk.
     * This method can be called any time to start and stop the result set
     * tracing during the execution of the query's formatting process.
     *
     * @param enable Boolean value to test for the next operation. True must
     * be used to start tracing of the result set.
     */
    public void setTraceResultSet (boolean enable);
    
    /**
     * Returns indication of whether result set is being traced or not.
     *
     * @return True of tracing has been enabled otherwise false.
     */
    public boolean getTraceResultSet ();
    
    /**
     * Enables or disables the tracing of the original result set to a file on disk.
     * This method can be called any time to start and stop the 'original' result set
     * tracing during the execution of the query's formatting process.
     * Typically this trace file will show the original uncalculated report data;
     * however for cube based reports OLAPEngine does not return the original values
     * and always returns the final values.
     *
     * @param enable Boolean value to test for the next operation. True must be used
     * to start tracing of the original result set.
     */
    public void setTraceOriginalResultSet (boolean enable);
    
    /**
     * Returns indication of whether original result set is being traced or not.
     *
     * @return True of tracing has been enabled otherwise false.
     */
    public boolean getTraceOriginalResultSet ();
    

}

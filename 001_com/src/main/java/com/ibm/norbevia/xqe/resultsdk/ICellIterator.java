package com.ibm.norbevia.xqe.resultsdk;

/**
 * A cell iterator contains an iterator for cells in the result set. The cells 
 * are returned in a random order.
 *
 * For example:
 * foreach (ICell aCell in CellIterator)
 *    myCellValue = aCell.Value;
 */
public interface ICellIterator extends Iterable<ICell> {
    
    /**
     * Returns an ICell object for the value associated with the specified 
     * ordinal value.  Returns NULL if no value exists for the specified 
     * ordinal.  Simply using "GetByOrdinal" to access data will probably 
     * result in poor performance as the data has not been sequenced 
     * properly. 
     *
     * @param ordinal The ordinal value for the cell. 
     * 
     * @return The ICell object associated with value information for the 
     * specified ordinal. 
     */
    public ICell byOrdinal (long ordinal);
  
}

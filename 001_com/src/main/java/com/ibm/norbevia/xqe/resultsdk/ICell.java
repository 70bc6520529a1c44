package com.ibm.norbevia.xqe.resultsdk;

/**
 * A cell contains information about the intersection of multiple dimension 
 * items, and the display and actual values for the cell. 
 */
public interface ICell {

    /**
     * Returns the ordinal number associated with the cell. The ordinal 
     * value is a unique number assigned to the cell in reference to the 
     * slicer. 
     *
     * @return The long representing the ordinal value used by the cell. 
     */
    public long getOrdinal ();
    
    /**
     * Returns an array containing the ordinal values used by the cell in 
     * reference to the edges of a cross tab report or result set. The 
     * array of long integers represents the ordinal values for the cell 
     * in relation to the columns, rows, pages, etc. of the output report.
     *
     * @return The array of long integers representing the ordinal values 
     * used by this cell for multiple related edges (axises).
     */
    public long[] getEdgeOrdinals ();
    
    /**
     * Returns the IValue value associated with the cell. The IValue 
     * indicates whether the cell value is OK, NULL, ERROR, etc.
     *
     * @return The IValue value associated with this cell. 
     */
    public IValue getValue ();
    
    /**
     * Sets the cell value. The value must be a supported CLR type. It 
     * cannot be "null". 
     *
     * @param cellValue The cell value to make active for the cell. 
     */
    public void setValue (Object cellValue);
    
    /**
     * Sets the select state of the value. 
     *
     * @see ValueStateEnum
     *
     * @param newState The new state for the cell. 
     */
    public void setValueState (ValueStateEnum newState);
    
    /**
     * Outputs trace information about the cell. 
     */
    public void trace ();

    
}

package com.ibm.norbevia.tm1;

/**
 * Provides access to the calculation traces. The trace object contains insight into an explanation of a calculated value of a
 * cell.
 * 
 *
 */
public class CalculationTrace extends com.ibm.norbevia.tm1.Peer
{
    /**
     * Holds only the native pointer; every accessor is a native call.
     */
    protected CalculationTrace(long pointer)
    {
        super(pointer);
    }

    /** 
     * Gets the rule line of a calculated cell.
     * 
     * @param void
     * @return The string for the rule line
     * @throws TM1Exception
     */
    public native String getRuleLine() throws TM1Exception;

    /** 
     * Gets the trace Rowset this calculated cell.
     * 
     * @param void
     * @return The Rowset object
     * @throws TM1Exception
     */
    public native Rowset getTraceRowset() throws TM1Exception;

    /** 
     * Gets a the cell value of the cell as calculated via the rule line.
     * 
     * @param void
     * @return The cell value
     * @throws TM1Exception
     */
    public native Variant getCellValue() throws TM1Exception;

    /** 
     * Gets a the cell calculation type.
     * 
     * @param void
     * @return The CalculationType enumeration
     * @throws TM1Exception
     */
    public native CalculationType getCellCalculationType() throws TM1Exception;
}

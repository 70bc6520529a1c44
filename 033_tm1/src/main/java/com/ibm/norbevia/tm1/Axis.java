package com.ibm.norbevia.tm1;

/**
 * Provides access to the implementation of axes as returned via Cube.execute method.
 * 
 *
 */
public class Axis extends com.ibm.norbevia.tm1.Peer
{
    // Members
    private String[] m_arrDimensionNames;


    /**
     * The dimension names are kept as given; the array is not copied.
     */
    protected Axis(long nPointer, String[] arrDimensionNames)
    {
        super(nPointer);
        m_arrDimensionNames = arrDimensionNames;
    }

    /** 
     * Gets the dimension names that are in the Axis.
     * 
     * @param void
     * @return A string namesArray for requested dimensions
     */
    public String[] getDimensionNames()
    {
        // Returns the stored array itself.
        return m_arrDimensionNames;
    }

    /** 
     * Gets property names of a tuple's dimension in this Axis.
     * 
     * @param strDimensionName The name of the dimension
     * @return Array of property names
     * @throws TM1Exception
     */
    public native String[] listDimensionPropertyNames(String strDimensionName) throws TM1Exception;

    /** 
     * Gets a Rowset of a Tuple in an Axis.
     * 
     * @param void
     * @return The Rowset object
     * @throws TM1Exception
     */
    public native Rowset getTupleRowset() throws TM1Exception;

    /** 
     * Gets a Rowset of a specified tuple in an axis.
     * 
     * @param arrDimensionNames The dimension namesArray for the tuple
     * @return The Rowset object
     * @throws TM1Exception
     */
    public native Rowset getTupleRowset(String[] arrDimensionNames) throws TM1Exception;
}

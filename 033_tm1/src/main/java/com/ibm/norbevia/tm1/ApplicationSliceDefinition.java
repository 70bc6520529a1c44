package com.ibm.norbevia.tm1;

/**
 * Contains a cube and selected element names from applicable dimensions to provide a slice of data.
 * 
 *
 */
public class ApplicationSliceDefinition
{
    /**
     * A plain value holder with no native peer.
     */
    private String   m_strCubeName;
    private String[] m_arrElementNames;


    /**
     * The array is stored as given, not copied, so later changes by the caller show through
     * getElementNames.
     */
    public ApplicationSliceDefinition(String strCubeName, String[] arrElementNames)
    {
        m_strCubeName = strCubeName;
        m_arrElementNames = arrElementNames;
    }

    /** 
     * Returns the cube name that this slice is defined.
     * 
     * @param void
     * @return A cube name
     */
    public String getCubeName()
    {
        return m_strCubeName;
    }

    /** 
     * Returns the array of element filters.
     * 
     * @param void
     * @return Array of element names
     */
    public String[] getElementNames()
    {
        // Returns the stored array itself.
        return m_arrElementNames;
    }

}

package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

/**
 * CheckBoolean This branch og checkers is not final in the sense that the string values
 * that could mean the Boolean is true or false can be extended by adding
 * content to the isTrue() and isFalse() static methods
 * 
 * 
 */
public final class CheckBoolean
{
    /**
     * CheckBoolean instances can only be create within this class All
     * attributes/methods are static
     */
    private CheckBoolean()
    {

    }

    /**
     * Determine if the Boolean is true
     * 
     * @param bValue
     * @param bDefault
     * @return the Boolean value or the default
     */
    public static boolean isTrue(Boolean bValue, boolean bDefault)
    {
        // A null Boolean counts as absent, so the caller's default is returned instead of unboxing
        // null.
        if (exists(bValue))
        {
            return bValue.booleanValue();
        }
        return bDefault;
    }

    /**
     * Determine if the Boolean is false
     * 
     * @param bValue
     * @param bDefault
     * @return the Boolean or the default
     */
    public static boolean isFalse(Boolean bValue, boolean bDefault)
    {
        if (exists(bValue))
        {
            // This returns the negation of the stored value, so Boolean.FALSE gives true
            // here.
            return !bValue.booleanValue();
        }
        return bDefault;
    }

    /**
     * Determine if the Boolean object exists
     * 
     * @param bValue
     * @return true/false
     */
    public static boolean exists(Boolean bValue)
    {
        return (bValue != null);
    }
}

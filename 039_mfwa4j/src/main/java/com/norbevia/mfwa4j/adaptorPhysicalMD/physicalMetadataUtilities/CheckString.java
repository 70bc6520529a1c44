package com.norbevia.mfwa4j.adaptorPhysicalMD.physicalMetadataUtilities;

import java.util.regex.Pattern;

/**
 * CheckString This branch of checkers have final capability to do any tests that
 * relate to the properties of Strings
 * 
 * 
 */
public final class CheckString
{
    /**
     * CheckString instances can only be create within this class All
     * attributes/methods are static
     */
    private CheckString()
    {

    }

    /**
     * Determine if the String is true
     * 
     * @param sBool
     * 
     * @return true/false
     */
    public static boolean isTrue(String sBool)
    {
        if (exists(sBool))
        {
            // Only "1" or a case-insensitive "true" count as true. Inputs such as "yes", " true"
            // or "2" give false.
            return (("1".equals(sBool)) || (0 == "true".compareToIgnoreCase(sBool)));
        }
        return false;
    }

    /**
     * Determine if the String is false
     * 
     * @param sBool
     * 
     * @return true/false
     */
    public static boolean isFalse(String sBool)
    {
        if (exists(sBool))
        {
            // Only "0" or a case-insensitive "false" count as false. Null and empty both give
            // false here and in isTrue.
            return (("0".equals(sBool)) || (0 == "false".compareToIgnoreCase(sBool)));
        }
        return false;
    }

    /**
     * Determine if the String is a boolean (true or false)
     * 
     * @param sBool
     * @return true/false
     */
    public static boolean isBoolean(String sBool)
    {
        return (isTrue(sBool) || isFalse(sBool));
    }

    /**
     * Determine if the String contains a numeric value
     *
     * @param sNumber
     * @return true/false
     */
    public static boolean isNumeric(String sNumber)
    {
        if (exists(sNumber))
        {
            // Accepts an optional minus sign and at most one dot, with at least one digit after
            // it: "-1.5", ".5" and "007" match, while "1.", "+1", "1e3" and "1,000" do not.
            return Pattern.matches("^(-)?([0-9]*)(\\.?)([0-9]+)$", sNumber);
        }
        return false;
    }

    /**
     * Determine if the String exists
     * 
     * @param sValue
     * 
     * @return true/false
     */
    public static boolean exists(String sValue)
    {
        // An empty string is treated the same as null by every check in this class.
        return ((sValue != null) && (sValue.length() > 0));
    }

    /**
     * returns true if two strings are null or equal
     * 
     * @param sValue1
     * @param sValue2
     * @return true/false
     */
    public static boolean isEqual(String sValue1, String sValue2)
    {
        // Null and "" are treated as equal, so isEqual(null, "") is true.
        if (!exists(sValue1) && !exists(sValue2))
        {
            return true;
        }
        else if (exists(sValue1) && exists(sValue2) && sValue1.equals(sValue2))
        {
            return true;
        }
        return false;
    }
}

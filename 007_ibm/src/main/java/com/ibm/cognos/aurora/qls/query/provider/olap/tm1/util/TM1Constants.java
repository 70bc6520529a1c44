/*
 * Gathers shared constants for the TM1 query provider: structure codes, OLE DB/ADO data-type
 * codes, predefined property names, sentinel string values and level-name patterns. The private
 * constructor keeps the class from being instantiated, so every member is reached statically.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1.util;

import java.util.regex.Pattern;

@SuppressWarnings({"HardcodedLineSeparator","MagicNumber","PublicField"})
public final class TM1Constants 
{
    public static final int MD_STRUCTURE_FULLYBALANCED = 0;
    public static final int MD_STRUCTURE_RAGGEDBALANCED = 1;
    public static final int MD_STRUCTURE_UNBALANCED = 2;
    public static final int MD_STRUCTURE_NETWORK = 3;
    
    // OLE DB/ADO types
    public static final int OLEDB_DATATYPE_INT1 = 16;
    public static final int OLEDB_DATATYPE_INT2 = 2;
    public static final int OLEDB_DATATYPE_INT4 = 3;
    public static final int OLEDB_DATATYPE_INT8 = 20;
    public static final int OLEDB_DATATYPE_R4 = 4;
    public static final int OLEDB_DATATYPE_R8 = 5;
    public static final int OLEDB_DATATYPE_DATE = 7;
    public static final int OLEDB_DATATYPE_BOOLEAN = 11;
    public static final int OLEDB_DATATYPE_DECIMAL = 14;
    public static final int OLEDB_DATATYPE_UINT1 = 17;
    public static final int OLEDB_DATATYPE_UINT2 = 18;
    public static final int OLEDB_DATATYPE_UINT4 = 19;
    public static final int OLEDB_DATATYPE_UINT8 = 21;
    public static final int OLEDB_DATATYPE_WSTR = 130;
    public static final int OLEDB_DATATYPE_STR = 129;
    
    // Pre-defined TM1 property names
    public static final String PROP_NAME_FORMAT = "Format";
    public static final String PROP_NAME_DESCRIPTION = "DESCRIPTION";
    public static final String ALIAS = "alias";
    public static final String CATALOG = "CATALOG";
    
    public static final String TM1_EMPTY_STRING_VALUE = "";
    public static final String TM1_NULL_STRING_VALUE = "\u0011n";
    public static final String TM1_NULL_DOUBLE_VALUE = "\u0011r";
    public static final String TM1_ERROR_VALUE = "\u0011e";
    public static final String TM1_DIVBYZERO_VALUE = "\u0011d";
    public static final String TM1_ZERO_NUMBER_VALUE = "\u0011z";
    
    // Matches a name that ends in a bracketed "level" plus digits, such as the tail of
    // "[Dim].[level3]". The $ anchors the match to the end of the input, so find() ignores earlier
    // brackets.
    public static final Pattern DEFAULT_LEVEL_NAME_PATTERN = Pattern.compile("\\[level\\d+\\]$");
    // Uses the same end-anchored match for parent-child levels and captures the number in group 1.
    // For "[H].[ParentChildHierarchyLevel_4]", group(1) is "4".
    public static final Pattern PC_LEVEL_NAME_PATTERN = Pattern.compile("\\[ParentChildHierarchyLevel_(\\d+)\\]$");
    // Builds the bracket-free level name for String.format, so 2 gives
    // ParentChildHierarchyLevel_2. Wrapped in brackets at the end of a name, the result matches
    // PC_LEVEL_NAME_PATTERN.
    public static final String PC_LEVEL_NAME_FORMAT = "ParentChildHierarchyLevel_%d";
    
    private TM1Constants()
    {
        // Hide constructor
    }
}

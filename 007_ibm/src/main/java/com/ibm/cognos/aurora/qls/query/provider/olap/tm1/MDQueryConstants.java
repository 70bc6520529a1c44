/*
 * Shared string constants for TM1 queries: XML fragments and attribute pieces for building request
 * text, "true"/"false" literals, and names and values of query hints and settings. The class only
 * holds constants.
 */
package com.ibm.cognos.aurora.qls.query.provider.olap.tm1;

/**
 * This class has TM1 constants. 
 */
public final class MDQueryConstants
{

    /**
     * The private constructor keeps this constants holder from being instantiated.
     */
    private MDQueryConstants()
    {
    }

    /**
     * flags
     */
    public static final String NAME_EQUALS = " name=";
    /**
     * These pieces combine into attribute text; for example NAME_EQUALS + QUOTE + "x" + QUOTE +
     * SLASH + GT_OPERATOR gives ` name="x"/>`.
     */
    public static final String VALUE_EQUALS = " value=";
    public static final String GT_OPERATOR = ">";
    public static final String LT_OPERATOR = "<";
    public static final String QUOTE = "\"";
    public static final String SLASH = "/";

    public static final String FALSE = "false";
    public static final String TRUE = "true";

    /**
     * A format string whose single %s takes the product locale; QFW_EXECUTE_END closes the element
     * it opens.
     */
    public static final String QFW_EXECUTE_BEGIN_TEMPLATE = "<execute productLocale=\"%s\">";
    public static final String QFW_EXECUTE_END = "</execute>";
    public static final String INCLUDE_CALCULATED_MEMBERS = "<includeCalculatedMembers value=\"true\"/>";
    public static final String NULL_EXPRESSION_BEHAVIOR="nullExpressionBehavior";
    
    /**
     * QFWQueryHints
     */
    public static final String NULL_SUPPR_QUERY_HINT = "nullSuppressionAcrossEdges";
    public static final String COG_MDX_CLIENT_PREFIX = "NorbeviaMDXClient: ";
    public static final String USE_COG_MDX_ENGINE_PREFIX = "UseNorbeviaMDXEngine: ";
    public static final String USE_PXJ_THRESHOLD = "UseProviderCrossJoinThreshold";
    /**
     * Kept as a string so it can be written directly into hint text.
     */
    public static final String USE_PXJ_THRESHOLD_VALUE = "1000";
    public static final String LANG_EQUALS = " lang=";
    public static final String CONVERT_NULL_CELLS_TO_UNDEF_VALS = "ConvertNullCellsToUndefVals";
}

/*
 * String constants for the keywords, node names, attribute names, property names and separators
 * used when MA expressions are parsed into query nodes. Several constants differ from each other
 * only slightly, so reuse the exact constant instead of retyping its text.
 */
package com.norbevia.xqe.ast.maExp;

/**
 * <p/>
 * Class for keyword of MA expression
 *
 */
public final class MAKeyword
{
    public static final String MA_UNDERSCORE        = "_";
    public static final String MA_AT                = "@";
    /**
     * This is the lowercase form. MA_START_AT_NODE_NAME differs only by its capital S, so the two
     * do not match in case-sensitive comparisons.
     */
    public static final String MA_START_AT          = "start_at";
    public static final String MA_START_AT_NODE_NAME    = "Start_at";
    public static final String MA_PATH_NODE_NAME    = "Path";
    public static final String MA_SUBSTITUTE_ATTR_NAME  = "substitute";
    
    public static final String MA_DEPTH             = "Depth";
    /**
     * This value is a string, not an int, so compare or parse it as text.
     */
    public static final String MA_DEPTH_SEARCH_IN_CHILDREN  = "2";

    public static final String MA_AUTHORING_LOCALE = "authoringLocale";
    public static final String MA_RUN_LOCALE = "runLocale";
    public static final String MA_START_ATREF = "start_atRef";
    public static final String MA_START_ATPATH = "start_atPath";
    public static final String MA_ENUM_LABELS = "_enumLabels";
    public static final String MA_GENERATEV5 = "GenerateV5";
    /**
     * MA_ARROW has a colon before its last bracket and MA_DMR_ARROW has none. MA_ARROW also ends
     * with the text of MA_LOGICAL_SEPERATOR.
     */
    public static final String MA_ARROW = "]->:[";
    public static final String MA_DMR_ARROW = "]->[";
    public static final String MA_NAME = "name";
    public static final String MA_VALUE = "value";
    public static final String MA_MEMBER = "member";
    /**
     * The singular lowercase rootmember and the plural capitalised RootMembers are separate keys.
     */
    public static final String MA_ROOTMEMBER = "rootmember";
    public static final String MA_ROOTMEMBERS = "RootMembers";
    public static final String MA_PATH = "path";
    public static final String MA_REF = "ref";
    public static final String MA_INTRINSIC_PROPERTIES_OFF = "IntrinsicPropertiesOff";
    /**
     * This has the same text as the image of the parser's CONSTRAINT_VARIABLE token.
     */
    public static final String MA_SAP_VARIABLE = "_variable";
    public static final String MA_MEMBERUNIQUENAME = "memberUniqueName";
    public static final String MA_MEMBER_CAPTION = "memberCaption";
    /**
     * The greater-than sign here is written as the XML entity &gt;, so this matches escaped text
     * and not a raw arrow.
     */
    public static final String MA_V5MEMBERUNIQUENAME_NATIVENAME = "-&gt;";

    // operation
    public static final String MA_OPEARATION = "Operation";
    public static final String MA_FUNCTION_OPEARATION = "function";
    public static final String MA_LEFT_OPERAND_TYPE = "leftOperand";
    public static final String MA_RIGHT_OPERAND_TYPE = "rightOperand";
    public static final String MA_OPERAND = "operand";
    public static final String MA_CASE_SENSITIVE_TYPE = "CaseSensitive";

    // post text response
    public static final String MA_MUN_QUERY = "munQuery";
    public static final String MA_RESPONSE_ROOT = "ResponseRoot";
    public static final String MA_RESPONSE = "response";
    public static final String MA_LOGICAL_SEPERATOR = ":[";
    public static final String MA_LOGICAL = "logical";
    public static final String MA_PHYSICAL = "physical";

    /** execution property to use metadata calls only */
    public static final String PROP_BOOLEAN_USE_METADATACALL_ONLY = "useMetadataCallOnly";

}

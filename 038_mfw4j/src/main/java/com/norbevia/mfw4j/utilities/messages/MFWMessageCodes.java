/*
 * Declares string constants whose values repeat their own field names character for character, so
 * callers can name a message key through a compile-time constant instead of a literal.
 */
package com.norbevia.mfw4j.utilities.messages;

/**
 * Final so it cannot be subclassed; each field is a static final String set from a literal, so the
 * compiler inlines the value into calling classes, and changing a value needs those callers
 * recompiled.
 */
public final class MFWMessageCodes
{
    /**
     * Declarations follow no grouping by prefix, so a new code can go anywhere; what matters is
     * that each value stays equal to its name.
     */
    public static final String XPH_PRS_VARIABLES_NOT_SUPPORTED = "XPH_PRS_VARIABLES_NOT_SUPPORTED";
    public static final String MFW_UT_CONFIG_FILE_NOTFOUND = "MFW_UT_CONFIG_FILE_NOTFOUND";
    /**
     * The value spells the key exactly as the field name does, including INAVLID, so anything
     * matching on this string depends on that spelling and both must change together.
     */
    public static final String MFW_CMN_MODEL_INAVLID_ENUM_PROP = "MFW_CMN_MODEL_INAVLID_ENUM_PROP";
    public static final String MFW_CMN_FUNCTION_XPATH_TO_EVAL_TO_SINGLE_OBJECT = "MFW_CMN_FUNCTION_XPATH_TO_EVAL_TO_SINGLE_OBJECT";
    /**
     * The XPH_RST_UNSUPPORTED_OPERANDS_TO_ codes come one per operator, thirteen in all (OR, AND,
     * EQUAL, NOTEQUAL, LESSTHAN, LESSTHANEQUAL, GREATERTHAN, GREATERTHANEQUAL, PLUS, MINUS, MULT,
     * DIV, MOD), spread through the class.
     */
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_OR = "XPH_RST_UNSUPPORTED_OPERANDS_TO_OR";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_PLUS = "XPH_RST_UNSUPPORTED_OPERANDS_TO_PLUS";
    public static final String MFW_CMN_NODE_HAS_NO_PARENT = "MFW_CMN_NODE_HAS_NO_PARENT";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_GREATERTHANEQUAL = "XPH_RST_UNSUPPORTED_OPERANDS_TO_GREATERTHANEQUAL";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_LESSTHANEQUAL = "XPH_RST_UNSUPPORTED_OPERANDS_TO_LESSTHANEQUAL";
    public static final String MFW_CMN_FUNCTION_EXPECTED_PROPERTY_ARG = "MFW_CMN_FUNCTION_EXPECTED_PROPERTY_ARG";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_EQUAL = "XPH_RST_UNSUPPORTED_OPERANDS_TO_EQUAL";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_NOTEQUAL = "XPH_RST_UNSUPPORTED_OPERANDS_TO_NOTEQUAL";
    public static final String MFW_UT_CONFIG_INFO_NOTFOUND = "MFW_UT_CONFIG_INFO_NOTFOUND";
    /**
     * Same spelling rule as MFW_CMN_MODEL_INAVLID_ENUM_PROP: the string must match the key as
     * written.
     */
    public static final String MFW_CMN_MODEL_INAVLID_INDEX_PROP = "MFW_CMN_MODEL_INAVLID_INDEX_PROP";
    /**
     * A separate key from MFW_UT_INTERNAL_ERROR further down; nothing here links the two.
     */
    public static final String MFW_UT_INTERNAL_ERROR_DETAIL = "MFW_UT_INTERNAL_ERROR_DETAIL";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_LESSTHAN = "XPH_RST_UNSUPPORTED_OPERANDS_TO_LESSTHAN";
    public static final String XPH_PRS_RESERVED_AXIS_SPECIFIER_NOT_SUPPORTED = "XPH_PRS_RESERVED_AXIS_SPECIFIER_NOT_SUPPORTED";
    public static final String XPH_PRS_PI_NOT_SUPPORTED = "XPH_PRS_PI_NOT_SUPPORTED";
    public static final String MFW_CMN_FUNCTION_SECOND_ARGUMENT_WRONG = "MFW_CMN_FUNCTION_SECOND_ARGUMENT_WRONG";
    public static final String XPH_PRS_UNARY_MINUS_NOT_SUPPORTED = "XPH_PRS_UNARY_MINUS_NOT_SUPPORTED";
    public static final String XPH_PRS_AXIS_SPECIFIERS_NOT_SUPPORTED = "XPH_PRS_AXIS_SPECIFIERS_NOT_SUPPORTED";
    public static final String MFW_CMN_FUNCTION_WRONG_NUMBER_ARGUMENTS = "MFW_CMN_FUNCTION_WRONG_NUMBER_ARGUMENTS";
    public static final String MFW_CMN_INVALID_DESCENT_EXPRESSION = "MFW_CMN_INVALID_DESCENT_EXPRESSION";
    public static final String XPH_PRS_INVALID_STEP_PATTERN = "XPH_PRS_INVALID_STEP_PATTERN";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_GREATERTHAN = "XPH_RST_UNSUPPORTED_OPERANDS_TO_GREATERTHAN";
    public static final String MFW_UT_CM_OBJECT_NOT_FOUND = "MFW_UT_CM_OBJECT_NOT_FOUND";
    public static final String XPH_PRS_FAILED_TO_PARSE_EXPRESSION = "XPH_PRS_FAILED_TO_PARSE_EXPRESSION";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_AND = "XPH_RST_UNSUPPORTED_OPERANDS_TO_AND";
    public static final String MFW_CMN_PREDICATE_VALUE_NOT_SUPPORTED = "MFW_CMN_PREDICATE_VALUE_NOT_SUPPORTED";
    public static final String XPH_PRS_FUNCTIONS_NOT_SUPPORTED = "XPH_PRS_FUNCTIONS_NOT_SUPPORTED";
    public static final String MFW_CMN_MULTIPLE_PREDICATES_NOT_SUPPORTED = "MFW_CMN_MULTIPLE_PREDICATES_NOT_SUPPORTED";
    /**
     * Plain counterpart of MFW_UT_INTERNAL_ERROR_DETAIL, declared independently.
     */
    public static final String MFW_UT_INTERNAL_ERROR = "MFW_UT_INTERNAL_ERROR";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_DIV = "XPH_RST_UNSUPPORTED_OPERANDS_TO_DIV";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_MULT = "XPH_RST_UNSUPPORTED_OPERANDS_TO_MULT";
    public static final String XPH_PRS_COMPLEX_FILTER_EXPRESSIONS_NOT_SUPPORTED = "XPH_PRS_COMPLEX_FILTER_EXPRESSIONS_NOT_SUPPORTED";
    public static final String MFW_CMN_FUNCTION_FIRST_ARGUMENT_WRONG = "MFW_CMN_FUNCTION_FIRST_ARGUMENT_WRONG";
    public static final String XPH_PRS_UNION_OPERATOR_NOT_SUPPORTED = "XPH_PRS_UNION_OPERATOR_NOT_SUPPORTED";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_MOD = "XPH_RST_UNSUPPORTED_OPERANDS_TO_MOD";
    public static final String XPH_RST_UNSUPPORTED_OPERANDS_TO_MINUS = "XPH_RST_UNSUPPORTED_OPERANDS_TO_MINUS";
    /**
     * New codes should keep the same shape: public static final String whose value equals its
     * name.
     */
    public static final String MFW_CMN_COMPLEX_STEP_PATTERNS_NOT_SUPPORTED = "MFW_CMN_COMPLEX_STEP_PATTERNS_NOT_SUPPORTED";
}

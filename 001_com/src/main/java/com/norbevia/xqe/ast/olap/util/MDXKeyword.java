/*
 * Holds the fixed strings used to build MDX text: punctuation and whitespace, clause keywords,
 * function names, operators, descendant flags, member property names and provider-prefixed
 * function spellings. Every member is a public static final String set from a literal, so nothing
 * is computed at run time and the class keeps no state. Java treats these as compile-time
 * constants and copies their values into each class that reads them, so a changed value only
 * reaches callers once they are recompiled. The final modifier and the private constructor stop
 * the class from being extended or instantiated.
 */
package com.norbevia.xqe.ast.olap.util;

/**
 * Static constants used in MDX Generation
 *
 */
public final class MDXKeyword {

    /**
     * Whitespace and punctuation tokens keep their exact spacing, so a caller gets precisely these
     * characters and must supply any other separators itself.
     */
    public static final String MDX_SINGLE_SPACE = " ";

    /**
     * Two spaces per step, so three of these joined together give an indent six spaces wide.
     */
    public static final String MDX_SINGLE_INDENT = "  ";

    /**
     * Carries a trailing space, so joining "a", "b" and "c" with it yields "a, b, c" with no
     * further spacing; MDX_YK_TYPED further down starts with a bare comma instead.
     */
    public static final String MDX_COMMA = ", ";

    public static final String MDX_COLON = ":";

    public static final String MDX_DOT = ".";

    public static final String MDX_NUMBER = "#";

    public static final String MDX_PERCENT_FORMAT = "Percent";

    /**
     * A bare line feed with no carriage return, so line endings in generated text do not depend on
     * the platform the code runs on.
     */
    public static final String MDX_LINE_FEED = "\n";

    public static final String MDX_SINGLE_QUOTE = "'";

    public static final String MDX_DOUBLE_QUOTE = "\"";

    /**
     * SET and MEMBER are bare words with no spaces, so the caller places the spaces around them
     * and the AS that follows.
     */
    public static final String MDX_SET_DEFINITION = "SET";

    // Used for computed MEMBERS
    public static final String MDX_MEMBER_DEFINITION = "MEMBER";

    public static final String MDX_AS = "AS";

    /**
     * Ends in " =" with no trailing space, so a value appended directly would touch the sign;
     * MDX_FORMAT_STRING below is the same keyword without the equals sign.
     */
    public static final String MDX_SOLVE_ORDER_EQ = "SOLVE_ORDER =";

    public static final String MDX_FORMAT_STRING_EQ = "FORMAT_STRING =";
    
    public static final String MDX_FORMAT_STRING = "FORMAT_STRING";

    public static final String MDX_SELECT = "SELECT";

    public static final String MDX_FROM = "FROM";

    public static final String MDX_WHERE = "WHERE";

    /**
     * Holds only the words ON AXIS with no axis number, so the axis position has to be added after
     * it.
     */
    public static final String MDX_AXIS = "ON AXIS";

    /**
     * Two words joined by one space in a single constant; any matching that splits text on spaces
     * would see NON and EMPTY as separate tokens.
     */
    public static final String MDX_NON_EMPTY = "NON EMPTY";

    public static final String MDX_OPEN_PARENTHESIS = "(";

    public static final String MDX_CLOSE_PARENTHESIS = ")";

    /**
     * Brackets, parentheses and braces each come as separate open and close constants; none of
     * them quotes or escapes the text placed between them.
     */
    public static final String MDX_OPEN_BRACKET = "[";

    public static final String MDX_CLOSE_BRACKET = "]";

    // Normally denotes start of a set definition
    public static final String MDX_OPEN_SET_DELIMITER = "{";

    // Normally denotes end of a set definition
    public static final String MDX_CLOSE_SET_DELIMITER = "}";

    /**
     * NULL, ALL and POST are bare uppercase words; which function argument slot they fill is left
     * to the caller.
     */
    public static final String MDX_NULL = "NULL";

    public static final String MDX_ALL_ARG = "ALL";

    public static final String MDX_POST_ARG = "POST";

    /**
     * This name lacks the MDX_ prefix that most neighbours carry, but its value is a plain keyword
     * like theirs.
     */
    public static final String WITH_CLAUSE = "WITH";

    public static final String MDX_ANCESTOR_FUNCTION = "ANCESTOR";

    public static final String MDX_ANCESTORS_FUNCTION = "ANCESTORS";

    public static final String MDX_NEXTMEMBER_FUNCTION = "NEXTMEMBER";

    public static final String MDX_PREVMEMBER_FUNCTION = "PREVMEMBER";

    public static final String MDX_FIRSTSIBLING_FUNCTION = "FIRSTSIBLING";

    public static final String MDX_LASTSIBLING_FUNCTION = "LASTSIBLING";

    public static final String MDX_LEAD_FUNCTION = "LEAD";

    public static final String MDX_LAG_FUNCTION = "LAG";

    public static final String MDX_LEVEL_FUNCTION = "LEVEL";

    public static final String MDX_HIERARCHY_FUNCTION = "HIERARCHY";

    public static final String MDX_LEVELS_FUNCTION = "LEVELS";

    public static final String MDX_GENERATIONS_FUNCTION = "GENERATIONS";

    public static final String MDX_PARALLELPERIOD_FUNCTION = "PARALLELPERIOD";

    /**
     * YTD, WTD, QTD and MTD are four independent literals; none is derived from another or from a
     * common period word.
     */
    public static final String MDX_YTD_FUNCTION = "YTD";

    public static final String MDX_WTD_FUNCTION = "WTD";

    public static final String MDX_QTD_FUNCTION = "QTD";

    public static final String MDX_MTD_FUNCTION = "MTD";

    public static final String MDX_FIRSTCHILD_FUNCTION = "FIRSTCHILD";

    public static final String MDX_LASTCHILD_FUNCTION = "LASTCHILD";

    public static final String MDX_MEMBERS_FUNCTION = "MEMBERS";

    public static final String ASCENDANTS_FUNCTION = "ASCENDANTS";

    public static final String MDX_CROSSJOIN_FUNCTION = "CROSSJOIN";

    public static final String MDX_DISTINCT_FUNCTION = "DISTINCT";

    public static final String MDX_ADDCALCULATEDMEMBERS_FUNCTION = "ADDCALCULATEDMEMBERS";

    public static final String MDX_STRTOVALUE_FUNCTION = "STRTOVALUE";

    public static final String MDX_EXCEPT_FUNCTION = "EXCEPT";

    public static final String MDX_EXISTS_FUNCTION = "EXISTS";

    public static final String MDX_UNION_FUNCTION = "UNION";

    public static final String RANK_FUNCTION = "RANK";

    public static final String MDX_TUPLE = "";

    /**
     * Names with the COGMDX_ prefix hold words with no provider prefix, unlike the MDX_MS_ group
     * further down, whose values embed "VBA!" or "Excel!".
     */
    public static final String COGMDX_COMPLETETUPLE = "COMPLETETUPLE";

    public static final String MDX_PARENT_FUNCTION = "PARENT";

    public static final String MDX_ORDER_FUNCTION = "ORDER";

    /**
     * BDESC, BASC, DESC and ASC are four distinct strings, so the choice between a B form and a
     * plain form rests entirely on which constant the caller picks.
     */
    public static final String MDX_ORDER_BDESC = "BDESC";

    public static final String MDX_ORDER_BASC = "BASC";

    public static final String MDX_ORDER_DESC = "DESC";

    public static final String MDX_ORDER_ASC = "ASC";

    public static final String MDX_CHILDREN_FUNCTION = "CHILDREN";

    public static final String MDX_SIBLINGS_FUNCTION = "SIBLINGS";

    public static final String MDX_DESCENDANTS_FUNCTION = "DESCENDANTS";

    public static final String MDX_GENERATE_FUNCTION = "GENERATE";

    public static final String MDX_INTERSECT_FUNCTION = "INTERSECT";

    public static final String MDX_FILTER_FUNCTION = "FILTER";

    public static final String MDX_LASTPERIODS_FUNCTION = "LASTPERIODS";

    public static final String MDX_PERIODSTODATE_FUNCTION = "PERIODSTODATE";

    public static final String MDX_HIERARCHIZE_FUNCTION = "HIERARCHIZE";

    /**
     * The TOP and BOTTOM families are three pairs each, COUNT, SUM and PERCENT, and each is a
     * separate literal.
     */
    public static final String MDX_TOPCOUNT_FUNCTION = "TOPCOUNT";

    public static final String MDX_TOPSUM_FUNCTION = "TOPSUM";

    public static final String MDX_TOPPERCENT_FUNCTION = "TOPPERCENT";

    public static final String MDX_BOTTOMCOUNT_FUNCTION = "BOTTOMCOUNT";

    public static final String MDX_BOTTOMSUM_FUNCTION = "BOTTOMSUM";

    public static final String MDX_BOTTOMPERCENT_FUNCTION = "BOTTOMPERCENT";

    public static final String MDX_HEAD_FUNCTION = "HEAD";

    public static final String MDX_TAIL_FUNCTION = "TAIL";

    public static final String MDX_ITEM_FUNCTION = "ITEM";

    /**
     * Comparison operators are symbols; inequality is "<>", so code that looks for "!=" in
     * generated text will never find it.
     */
    public static final String EQ_OPERATOR = "=";

    public static final String NEQ_OPERATOR = "<>";

    public static final String GT_OPERATOR = ">";

    public static final String LT_OPERATOR = "<";

    public static final String GEQ_OPERATOR = ">=";

    public static final String LEQ_OPERATOR = "<=";

    /**
     * The string-match and logical operators are plain words with no surrounding spaces, so they
     * need a space on each side when placed between operands.
     */
    public static final String STARTSWITH_OPERATOR = "STARTSWITH";

    public static final String ENDSWITH_OPERATOR = "ENDSWITH";

    public static final String CONTAINS_OPERATOR = "CONTAINS";

    public static final String NOT_OPERATOR = "NOT";

    public static final String AND_OPERATOR = "AND";

    public static final String OR_OPERATOR = "OR";

    public static final String AGGREGATE = "AGGREGATE";

    public static final String SUM = "SUM";

    public static final String MIN = "MIN";

    public static final String MAX = "MAX";

    public static final String AVG = "AVG";

    public static final String MEDIAN = "MEDIAN";

    public static final String STDDEV = "STDDEV";

    public static final String STDDEVP = "STDDEVP";

    public static final String VAR = "VAR";

    /**
     * VAR and VARP, like STDDEV and STDDEVP, differ only by the trailing P, so a prefix test such
     * as startsWith("VAR") matches both.
     */
    public static final String VARP = "VARP";

    // *************************************************************************************
    // ////////////////////// Begin Descendant Flags ///////////////////////////////////////
    // *************************************************************************************

    public static final String DESC_OP_SELF = "SELF";

    /**
     * SELF_BEFORE_AFTER, BEFORE_AND_AFTER and SELF_AND_AFTER are different strings, and LEAVES and
     * LEAVES_ONLY are both kept, so each flag must be chosen by its own constant.
     */
    public static final String DESC_OP_BEFORE = "BEFORE";

    public static final String DESC_OP_AFTER = "AFTER";

    public static final String DESC_OP_BEFORE_AND_AFTER = "BEFORE_AND_AFTER";

    public static final String DESC_OP_SELF_AND_AFTER = "SELF_AND_AFTER";

    public static final String DESC_OP_SELF_AND_BEFORE = "SELF_AND_BEFORE";

    public static final String DESC_OP_SELF_BEFORE_AFTER = "SELF_BEFORE_AFTER";

    public static final String DESC_OP_LEAVES = "LEAVES";

    public static final String DESC_OP_LEAVES_ONLY = "LEAVES_ONLY";

    // **********************************************************************************
    // ////////////////////// Other MDX Keywords ///////////////////////////////////////
    // **********************************************************************************

    public static final String MDX_DEFAULTMEMBER = "DEFAULTMEMBER";

    /**
     * DEFAULTMEMBER, NOMEMBER and CURRENTMEMBER are written as single words with no dot or
     * separator inside.
     */
    public static final String MDX_NOMEMBER = "NOMEMBER";

    public static final String MDX_CURRENTMEMBER = "CURRENTMEMBER";

    public static final String MDX_PROPERTIES = "PROPERTIES";

    /**
     * GROUP and NEST are bare keywords with no surrounding punctuation.
     */
    public static final String MDX_GROUP = "GROUP";

    public static final String MDX_NEST = "NEST";

    public static final String COGMDX_DETAILFILTER = "DETAILFILTER";

    public static final String COGMDX_SLICER = "SLICER";

    public static final String COGMDX_IN = "IN";

    public static final String COGMDX_ABS = "ABS";

    /**
     * ROUND, ROUNDDOWN and ROUNDUP share a prefix, so a test such as startsWith("ROUND") matches
     * all three.
     */
    public static final String COGMDX_ROUND = "ROUND";

    public static final String COGMDX_ROUNDDOWN = "ROUNDDOWN";

    public static final String COGMDX_SQRT = "SQRT";

    public static final String COGMDX_POWER = "POWER";

    public static final String COGMDX_ROUNDUP = "ROUNDUP";

    public static final String COGMDX_EXP = "EXP";

    public static final String COGMDX_LN = "LN";

    /**
     * The trigonometric names use ARC prefixes and HYP suffixes, so each is its own literal and
     * none is built from another.
     */
    public static final String COGMDX_ARCTAN = "ARCTAN";

    public static final String COGMDX_ARCCOS = "ARCCOS";

    public static final String COGMDX_ARCSIN = "ARCSIN";

    public static final String COGMDX_TANHYP = "TANHYP";

    public static final String COGMDX_COSHYP = "COSHYP";

    public static final String COGMDX_SINHYP = "SINHYP";

    public static final String COGMDX_TAN = "TAN";

    public static final String COGMDX_COS = "COS";

    public static final String COGMDX_SIN = "SIN";

    public static final String COGMDX_LOG10 = "LOG10";

    public static final String COGMDX_UPPER = "UPPER";

    public static final String COGMDX_LOWER = "LOWER";

    /**
     * Unlike its neighbours this value names a measure rather than a function, yet it is still a
     * bare uppercase word.
     */
    public static final String COGMDX_DEFAULT_MEASURE = "DEFAULTMEASURE";

    
    public static final String MDX_VALUE = "VALUE";

    public static final String MDX_OPENINGPERIOD_FUNCTION = "OPENINGPERIOD";

    public static final String MDX_CLOSINGPERIOD_FUNCTION = "CLOSINGPERIOD";

    public static final String MDX_COUSIN_FUNCTION = "COUSIN";

    /**
     * Arithmetic operators are single-character symbols with no spaces around them.
     */
    public static final String MDX_PLUS = "+";

    public static final String MDX_MINUS = "-";

    public static final String MDX_MULTIPLY = "*";

    public static final String MDX_DIVIDE = "/";

    public static final String MDX_IIF_FUNCTION = "IIF";

    public static final String MDX_COUNT_FUNCTION = "COUNT";

    public static final String MDX_NONEMPTYCOUNT_FUNCTION = "NONEMPTYCOUNT"; //$NON-NLS-1$

    
    public static final String MDX_SUBSET_FUNCTION = "SUBSET";

    /**
     * INCLUDEEMPTY and EXCLUDEEMPTY are single words with no space or underscore inside.
     */
    public static final String MDX_INCLUDE_EMPTY_ARG = "INCLUDEEMPTY";

    public static final String MDX_EXCLUDE_EMPTY_ARG = "EXCLUDEEMPTY";

    public static final String MDX_IS_FUNCTION = "IS";

    public static final String MDX_CEIL_FUNCTION = "CEIL";

    public static final String MDX_FLOOR_FUNCTION = "FLOOR";

    /**
     * CELL PROPERTIES, SAP VARIABLES and DIMENSION PROPERTIES each hold two words and one space in
     * a single constant.
     */
    public static final String MDX_CELL_PROPERTIES = "CELL PROPERTIES";

    public static final String MDX_SAP_VARIABLES = "SAP VARIABLES";

    public static final String MDX_DIMENSION_PROPERTIES = "DIMENSION PROPERTIES";

    public static final String MDX_MEMBER_CAPTION = "MEMBER_CAPTION";

    /**
     * Like the other _EQ constants, ends in " =" and pairs with MDX_MEMBER_CAPTION on the line
     * above.
     */
    public static final String MDX_MEMBER_CAPTION_EQ = "MEMBER_CAPTION =";

    public static final String MDX_MEMBER_UNIQUE_NAME = "MEMBER_UNIQUE_NAME";

    public static final String MDX_NAME = "NAME";

    public static final String MDX_MEMBER_TYPE = "MEMBER_TYPE";

    public static final String MDX_MEMBER_GUID = "MEMBER_GUID";

    public static final String MDX_MEMBER_ORDINAL = "MEMBER_ORDINAL";

    /**
     * The property names here use underscores between words, unlike the function names above,
     * which are written as single words.
     */
    public static final String MDX_DIMENSION_UNIQUE_NAME = "DIMENSION_UNIQUE_NAME";

    public static final String MDX_CUBE_NAME = "CUBE_NAME";

    public static final String MDX_LEVEL_UNIQUE_NAME = "LEVEL_UNIQUE_NAME";

    public static final String MDX_LEVEL_NUMBER = "LEVEL_NUMBER";

    public static final String MDX_GEN_NUMBER = "GEN_NUMBER";

    public static final String MDX_HIERARCHY_UNIQUE_NAME = "HIERARCHY_UNIQUE_NAME";

    public static final String MDX_PARENT_UNIQUE_NAME = "PARENT_UNIQUE_NAME";

    public static final String MDX_PARENT_LEVEL = "PARENT_LEVEL";

    public static final String MDX_PARENT_COUNT = "PARENT_COUNT";

    public static final String MDX_DESCRIPTION = "DESCRIPTION";

    public static final String MDX_CHILDREN_CARDINALITY = "CHILDREN_CARDINALITY";

    public static final String MDX_KEY = "KEY";

    public static final String MDX_ORDINAL = "ORDINAL";

    public static final String MDX_ISEMPTY_FUNCTION = "ISEMPTY";

    public static final String MDX_EXTRACT_FUNCTION = "EXTRACT";

    public static final String MDX_ISLEAF_FUNCTION = "ISLEAF";

    public static final String COGMDX_EMPTYSET = "EMPTYSET";

    /**
     * UNIQUE, UNIQUENAME and UNIQUE_NAME further down are three distinct strings; picking the
     * wrong underscore form gives a different property name.
     */
    public static final String MDX_UNIQUE = "UNIQUE";

    public static final String MDX_MEMBER_KEY = "MEMBER_KEY";

    public static final String MDX_CAPTION = "CAPTION";

    public static final String MDX_CAPTION_EQ = "CAPTION =";

    public static final String MDX_UNIQUENAME = "UNIQUENAME";

    public static final String MDX_MEMBER_NAME = "MEMBER_NAME";

    public static final String MDX_MEMBER_VALUE = "MEMBER_VALUE";

    // MS functions
    public static final String MDX_MS_ABS = "VBA!ABS";

    /**
     * The MS spellings carry a library prefix and an exclamation mark, and some names differ from
     * the plain forms: the square root is SQR against SQRT, and the case functions are LCASE and
     * UCASE against LOWER and UPPER.
     */
    public static final String MDX_MS_ROUND = "VBA!ROUND";

    public static final String MDX_MS_ROUNDDOWN = "Excel!ROUNDDOWN";

    public static final String MDX_MS_SQRT = "VBA!SQR";

    public static final String MDX_MS_POWER = "Excel!POWER";

    public static final String MDX_MS_ROUNDUP = "Excel!ROUNDUP";

    public static final String MDX_MS_EXP = "VBA!EXP";

    public static final String MDX_MS_LN = "Excel!LN";

    public static final String MDX_MS_LOWER = "VBA!LCASE";

    public static final String MDX_MS_UPPER = "VBA!UCASE";

    public static final String MDX_MS_LEN = "VBA!LEN";

    public static final String MDX_MS_INSTR = "VBA!INSTR";

    public static final String MDX_MS_MID = "VBA!MID";

    public static final String MDX_MS_LEFT = "VBA!LEFT";

    public static final String MDX_MS_RIGHT = "VBA!RIGHT";

    /**
     * Written in mixed case, as are the Excel prefixes above, so any case-sensitive comparison
     * against these values must match that exact case.
     */
    public static final String MDX_MS_VBA_FORMAT = "VBA!Format";

    /**
     * Fields of four, two, two, two, two and two pattern letters plus five separators and one
     * space, so a value formatted with every field at full width is 19 characters long.
     */
    public static final String MDX_MS_DATETIME_LONG_FORMAT_STR = "yyyy-MM-dd HH:mm:ss";
    
    public static final String MDX_UNIQUE_NAME = "UNIQUE_NAME"; //$NON-NLS-1$
    /**
     * Begins with a comma and no space, so it attaches straight onto the preceding token, unlike
     * MDX_COMMA, which is ", ".
     */
    public static final String MDX_YK_TYPED =",TYPED"; //$NON-NLS-1$
    public static final String MDX_IS_EXPENSE = "IS_EXPENSE"; //$NON-NLS-1$
    public static final String MDX_MEMBER_ALIAS = "MEMBER_ALIAS"; //$NON-NLS-1$
    public static final String MDX_ANCESTOR_NAMES = "ANCESTOR_NAMES"; //$NON-NLS-1$
    public static final String MDX_COMMENTS = "COMMENTS"; //$NON-NLS-1$
    /**
     * TODATEEX and LINKMEMBER are single uppercase words with no provider prefix.
     */
    public static final String MDX_TODATEEX = "TODATEEX"; //$NON-NLS-1$
    public static final String MDX_LINKMEMBER = "LINKMEMBER"; //$NON-NLS-1$
    
    /**
     * Extension keyword for PPDS keys
     */
    public static final String MDX_PPDS_KEY = "PPDS_KEY"; //$NON-NLS-1$
    
    /**
     * Network function used for time series calculation
     */
    public static final String COGMDX_FORECAST = "FORECAST"; //$NON-NLS-1$
    
    /**
     * Network function used to calculate cell properties value
     */
    public static final String COGMDX_CELLPROPERTIES = "CELLPROPERTIES"; //$NON-NLS-1$
    
    /**
     * Function INSTR for finding first occurence of one string inside another
     */
    public static final String MDX_INSTR_FUNCTION = "INSTR"; //$NON-NLS-1$
    
    /**
     * RIGHT, like INSTR and LEN around it, is the unprefixed form; the MDX_MS_RIGHT, MDX_MS_INSTR
     * and MDX_MS_LEN constants add the "VBA!" prefix.
     */
    public static final String MDX_RIGHT_FUNCTION = "RIGHT"; //$NON-NLS-1$

    /**
     * Function LEN for the length of a string
     */
    public static final String MDX_LEN_FUNCTION = "LEN"; //$NON-NLS-1$
    
    /**
     * Execution location - local or remote
     */
    public static final String MDX_EXECUTION_LOCATION = "EXECUTION_LOCATION ="; //$NON-NLS-1$
    /**
     * REMOTE and LOCAL are the two values defined here for the execution location setting, whose
     * keyword above ends in " =" like the other _EQ constants.
     */
    public static final String MDX_REMOTE_PROCESSING = "REMOTE"; //$NON-NLS-1$
    public static final String MDX_LOCAL_PROCESSING = "LOCAL"; //$NON-NLS-1$
    
    /**
     * MDX key word for a push-down query.
     */
    public static final String MDX_PUSHDOWNQUERY_DEFINITION = "PUSHDOWNQUERY"; //$NON-NLS-1$
    
    /**
     * Network function for custom set calculations.
     */
    public static final String MDX_CUSTOMSET_FUNCTION = "CUSTOMSET"; //$NON-NLS-1$
    
    /**
     * Network function for custom value calculations.
     */
    public static final String MDX_CUSTOMVALUE_FUNCTION = "CUSTOMVALUE"; //$NON-NLS-1$
    
    /**
     * Function for linear drilldown
     */
    public static final String MDX_DRILLDOWNMEMBER_FUNCTION = "DRILLDOWNMEMBER"; //$NON-NLS-1$
    /**
     * A bare argument word with no leading separator, so a caller adding it after other arguments
     * supplies the comma, for example with MDX_COMMA.
     */
    public static final String MDX_RECURSIVE_ARG = "RECURSIVE"; //$NON-NLS-1$
    

    /**
     * Every member is static and read through the class name, so no instance is ever needed.
     */
    private MDXKeyword() {
        // Static constants only
    }

}

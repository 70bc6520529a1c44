/*
 * Holds the fixed strings that code reading or writing an MDQuerySpec XML document matches against
 * or emits: element names, attribute names, attribute or text values and a few option words. There
 * is no state, no method and no call order to respect. Each field is a static final String set
 * from a literal, so it is a compile-time constant that the Java compiler copies into every class
 * reading it. A changed value therefore only reaches callers once they are recompiled. XML names
 * are case-sensitive, so every value must be kept character for character.
 */
package com.norbevia.xqe.ast.olap.util;

/**
 * Final together with the private constructor below, so the class can be neither subclassed nor
 * instantiated, and its members are reached only as static fields.
 */
public final class MDQuerySpecXMLTagName
    {
    // Generic
    public static final String ERROR                                   = "ERROR";

    // elements
    public static final String ELEMENT_MDMDQUEYSPEC                    = "md:MDQuerySpec";
    /**
     * A constant's name does not always spell its value: ELEMENT_TOPCOUNT holds "topCountSet" and
     * ELEMENT_PREVMEMBER holds "previousMember". Search usages by the string value when matching
     * document text.
     */
    public static final String ELEMENT_APPLY                            = "apply";
    public static final String ELEMENT_NAMEDSET                         = "namedSet";
    public static final String ELEMENT_EDGE                             = "edge";
    public static final String ELEMENT_SUPPRESS                         = "suppress";
    /**
     * Each suppression choice has its own element name here, so code matching them has to test
     * each string separately.
     */
    public static final String ELEMENT_SUPPRESSNULLS                    = "suppressNulls";
    public static final String ELEMENT_SUPPRESSNONE                     = "suppressNone";
	public static final String ELEMENT_SUPPRESSZEROS                     = "suppressZeros";
    public static final String ELEMENT_NULL_SUPPR_QUERY_HINT            = "nullSuppressionAcrossEdges";
    public static final String ELEMENT_CALCULATEDMEMBER                 = "calculatedMember";
    public static final String ELEMENT_CI                               = "ci";
    public static final String ELEMENT_CN                               = "cn";
    public static final String ELEMENT_PROPERTYVALUE                    = "propertyValue";
    public static final String ELEMENT_PROPERTYDEFINITION               = "propertyDefinition";
    public static final String ELEMENT_CROSSJOINSET                     = "crossJoinSet";
    public static final String ELEMENT_CURRENTMEMBER                    = "currentMember";
    public static final String ELEMENT_DEFAULTMEMBER                    = "defaultMember";
    public static final String ELEMENT_NOMEMBER                         = "noMember";
    public static final String ELEMENT_ANCESTOR                         = "ancestor";
    public static final String ELEMENT_ANCESTORSSET                     = "ancestorsSet";
    /**
     * The value is "ascendantSet" with a single s, while ELEMENT_ANCESTORSSET above holds
     * "ancestorsSet". Only the value appears in the document.
     */
    public static final String ELEMENT_ASCENDANTSSET                    = "ascendantSet";
    public static final String ELEMENT_DISTINCTSET                      = "distinctSet";
    /**
     * The value has a plural "Members" that the constant name lacks.
     */
    public static final String ELEMENT_ADDCALCULATEDMEMBERSET           = "addCalculatedMembersSet";
    public static final String ELEMENT_DIFFERENCESET                    = "differenceSet";
    public static final String ELEMENT_EXISTS                           = "exists";
    public static final String ELEMENT_UNIONSET                         = "unionSet";
    public static final String ELEMENT_PARENT                           = "parent";
    /**
     * These are four arithmetic operator names; the comparison and logical operators sit under
     * their own heading further down.
     */
    public static final String ELEMENT_PLUS                             = "plus";
    public static final String ELEMENT_MINUS                            = "minus";
    public static final String ELEMENT_DIVIDE                           = "divide";
    public static final String ELEMENT_TIMES                            = "times";
    /**
     * From parallelPeriod through mtd the values mix camelCase with the all-lowercase "ytd",
     * "wtd", "qtd" and "mtd", which must be written exactly so.
     */
    public static final String ELEMENT_PARALLELPERIOD                   = "parallelPeriod";
    public static final String ELEMENT_COUSIN                           = "cousin";
    public static final String ELEMENT_LASTPERIODS                      = "lastPeriods";
    public static final String ELEMENT_PERIODSTODATE                    = "periodsToDate";
    public static final String ELEMENT_NEXTMEMBER                       = "nextMember";
    public static final String ELEMENT_PREVMEMBER                       = "previousMember";
    public static final String ELEMENT_LASTSIBLING                      = "lastSibling";
    public static final String ELEMENT_LEAD                             = "lead";
    public static final String ELEMENT_LAG                              = "lag";
    public static final String ELEMENT_YTD                              = "ytd";
    public static final String ELEMENT_WTD                              = "wtd";
    public static final String ELEMENT_QTD                              = "qtd";
    public static final String ELEMENT_MTD                              = "mtd";
    public static final String ELEMENT_FIRSTCHILD                       = "firstChild";
    public static final String ELEMENT_LASTCHILD                        = "lastChild";
    public static final String ELEMENT_OPENINGPERIOD                    = "openingPeriod";
    public static final String ELEMENT_CLOSINGPERIOD                    = "closingPeriod";
    public static final String ELEMENT_FIRSTSIBLING                     = "firstSibling";
    public static final String ELEMENT_CHILDRENSET                      = "childrenSet";
    public static final String ELEMENT_SIBLINGSET                       = "siblingSet";
    public static final String ELEMENT_DESCENDANTSET                    = "descendantSet";
    public static final String ELEMENT_HIERARCHIZESET                   = "hierarchizeSet";
    public static final String ELEMENT_ITEM                             = "item";
    public static final String ELEMENT_DIMENSIONLINE                    = "dimensionLine";
    public static final String ELEMENT_NAMEDSETDEFINITION               = "namedSetDefinition";
    public static final String ELEMENT_TUPLE                            = "tuple";
    /**
     * This is the element name "value", unrelated to the VALUE_-prefixed constants further down,
     * which hold values rather than tag names.
     */
    public static final String ELEMENT_VALUE                            = "value";
    public static final String ELEMENT_GENERATESET                      = "generateSet";
    public static final String ELEMENT_ORDERSET                         = "orderSet";
    public static final String ELEMENT_INTERSECTSET                     = "intersectSet";
    public static final String ELEMENT_MEMBERSET                        = "memberSet";
	/**
	 * ELEMENT_LEVEL and ELEMENT_LEVELS differ only by a trailing s, so matching one does not match
	 * the other.
	 */
	public static final String ELEMENT_LEVEL                            = "level";
    public static final String ELEMENT_LEVELS                            = "levels";
    public static final String ELEMENT_GENERATIONS                      = "generations";
    public static final String ELEMENT_FILTERSET                        = "filterSet";
    /**
     * Every top and bottom value ends in "Set" though the constant names do not; for example
     * ELEMENT_BOTTOMSUM holds "bottomSumSet".
     */
    public static final String ELEMENT_TOPCOUNT                         = "topCountSet";
    public static final String ELEMENT_TOPSUM                           = "topSumSet";
    public static final String ELEMENT_TOPPERCENT                       = "topPercentSet";
    public static final String ELEMENT_BOTTOMCOUNT                      = "bottomCountSet";
    public static final String ELEMENT_BOTTOMSUM                        = "bottomSumSet";
    public static final String ELEMENT_BOTTOMPERCENT                    = "bottomPercentSet";
    public static final String ELEMENT_HEAD                             = "head";
    public static final String ELEMENT_TAIL                             = "tail";
    /**
     * These aggregate names are all lowercase, and stddev/stddevp and var/varp are separate names
     * that differ only by a trailing p.
     */
    public static final String ELEMENT_SUM                              = "sum";
    public static final String ELEMENT_MIN                              = "min";
    public static final String ELEMENT_MAX                              = "max";
    public static final String ELEMENT_AVG                              = "avg";
    public static final String ELEMENT_MEDIAN                           = "median";
    public static final String ELEMENT_STDDEV                           = "stddev";
    public static final String ELEMENT_STDDEVP                          = "stddevp";
    public static final String ELEMENT_VAR                              = "var"; 
    public static final String ELEMENT_VARP                             = "varp";
    public static final String ELEMENT_AGGREGATE                        = "aggregate";
    public static final String ELEMENT_SET                              = "set";

    /**
     * This is the only element constant whose name splits words with an underscore; its value is
     * still the camelCase "rangeSet".
     */
    public static final String ELEMENT_RANGE_SET                        = "rangeSet";

    // attributes
    public static final String ATTRIBUTE_TYPE                           = "type";
    public static final String ATTRIBUTE_XMLNSMD                        = "xmlns:md";
    public static final String ATTRIBUTE_NAME                           = "name";
    public static final String ATTRIBUTE_SOLVEORDER                     = "solveOrder";
    /**
     * This declares the xsi prefix; the XML Schema instance namespace URI normally bound to it is
     * held in VALUE_HTTP_W3_2001_XMLSCHEMA.
     */
    public static final String ATTRIBUTE_XMLNSXSI                       = "xmlns:xsi";
	
    // values
    public static final String VALUE_MEMBERCAPTION                      = "memberCaption";
    private static final String PRIVATE_MEMBERCAPTION                   = "memberCaption";
    /**
     * The qs: prefix is simply part of these strings; no constant in this class declares a
     * namespace for it.
     */
    public static final String VALUE_QSLEVEL                            = "qs:level";
    public static final String VALUE_QSCALCULATEDMEMBER                 = "qs:calculatedMember";
    public static final String VALUE_QSMEMBER                           = "qs:member";
    /**
     * Namespace URIs are compared as exact strings, so dropping the trailing slash or changing
     * case would make it a different namespace.
     */
    public static final String VALUE_HTTP_SCHEMAS_MDDS_1                = "http://developer.norbevia.com/schemas/mds/1/";
    public static final String VALUE_HTTP_W3_2001_XMLSCHEMA             = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String VALUE_QSCATALOG                          = "qs:catalog";
    public static final String VALUE_QSPROPERTY                         = "qs:property";
    public static final String VALUE_QSCUBE                             = "qs:cube";
    /**
     * These xsd: values carry the names of XML Schema built-in datatypes; as with qs:, the prefix
     * is part of the string and nothing here binds xsd.
     */
    public static final String VALUE_XSDSTRING                          = "xsd:string";
    public static final String VALUE_XSDDOUBLE                          = "xsd:double";
    public static final String VALUE_XSDINTEGER                         = "xsd:integer";
    public static final String VALUE_XSDDATETIME                        = "xsd:dateTime";
    public static final String VALUE_XSDDATE                            = "xsd:date";
    public static final String VALUE_XSDTIME                            = "xsd:time";
    public static final String VALUE_XSDLONG                            = "xsd:long";
    public static final String VALUE_XSDBOOLEAN                         = "xsd:boolean";
    public static final String VALUE_QSHIERARCHY                        = "qs:hierarchy";
    /**
     * This is an ordinary string, not Java null, and it compares unequal to null.
     */
    public static final String VALUE_QS_NULL                            = "qs:null";

    /**
     * The boolean words are the lowercase forms XML Schema's boolean type accepts besides 1 and 0,
     * and the ordering words are spelled out in full.
     */
    public static final String CDATA_TRUE                               = "true";
    public static final String CDATA_FALSE                              = "false";
    public static final String CDATA_ASCENDING                          = "ascending";
    public static final String CDATA_DESSCENDING                        = "descending";
 
    // Boolean Operations elements

    public static final String ELEMENT_EQ                               = "eq";
    public static final String ELEMENT_NEQ                              = "neq";
    public static final String ELEMENT_GT                               = "gt";
    public static final String ELEMENT_LT                               = "lt";
    public static final String ELEMENT_GEQ                              = "geq";
    public static final String ELEMENT_LEQ                              = "leq";
    public static final String ELEMENT_NOT                              = "not"; 
    public static final String ELEMENT_AND                              = "and"; 
    public static final String ELEMENT_OR                               = "or";
    
    // Descendants operations
    public static final String DESC_OP_SELF                             = "self";
    public static final String DESC_OP_BEFORE                           = "before";
    public static final String DESC_OP_BEFOREWITHMEMBER                 = "beforeWithMember";
    public static final String DESC_OP_AFTER                            = "after";

    //Cube if then else
    public static final String ELEMENT_PIECEWISE                        = "piecewise";
    public static final String ELEMENT_PIECE                            = "piece";
    public static final String ELEMENT_OTHERWISE                        = "otherwise";
    public static final String VALUE_QS_IF_THEN_ELSE                    = "qs:ifThenElse";


    // Cube functions

    public static final String ELEMENT_COUNT                            = "count";
    public static final String ELEMENT_NONEMPTYCOUNT                    = "nonemptycount";
    public static final String ELEMENT_SUBSET                           = "subset";
    public static final String ELEMENT_IS                               = "is";
    public static final String ELEMENT_ORDINAL                          = "ordinal";
    public static final String ELEMENT_IS_EMPTY                         = "isEmpty";
    public static final String ELEMENT_EXTRACTSET                       = "extractSet";
    public static final String ELEMENT_IS_LEAF                          = "isLeaf";

    public static final String ELEMENT_ABS                              = "abs";
    public static final String ELEMENT_ROUND                            = "round";
    public static final String ELEMENT_ROUNDDOWN                        = "roundDown";
    public static final String ELEMENT_SQRT                             = "sqrt";
    public static final String ELEMENT_POWER                            = "power";
    public static final String ELEMENT_ROUNDUP                          = "roundUp";
    public static final String ELEMENT_EXP                              = "exp";
    public static final String ELEMENT_LN                               = "ln";
    public static final String ELEMENT_ARCTAN                           = "arctan";
    public static final String ELEMENT_ARCCOS                           = "arccos";
    public static final String ELEMENT_ARCSIN                           = "arcsin";
    public static final String ELEMENT_TANHYP                           = "tanhyp";
    public static final String ELEMENT_COSHYP                           = "coshyp";
    public static final String ELEMENT_SINHYP                           = "sinhyp";
    public static final String ELEMENT_TAN                              = "tan";
    public static final String ELEMENT_COS                              = "cos";
    public static final String ELEMENT_SIN                              = "sin";
    public static final String ELEMENT_LOG10                            = "log10";
    /**
     * These hold "toUpper" and "toLower", not the bare words in the constant names.
     */
    public static final String ELEMENT_UPPER                            = "toUpper";
    public static final String ELEMENT_LOWER                            = "toLower";
    public static final String ELEMENT_RANK                             = "rank";

    public static final String ELEMENT_STARTSWITH                       = "startsWith";
    public static final String ELEMENT_ENDSWITH                         = "endsWith";
    public static final String ELEMENT_CONTAINS                         = "contains";

    /**
     * LINKMEMBER lacks the ELEMENT_ prefix of its neighbours, so a search for ELEMENT_ constants
     * will not find it.
     */
    public static final String LINKMEMBER                               = "linkMember";
    public static final String ELEMENT_TODATEEX                         = "todateex";
    public static final String ELEMENT_FORECAST                         = "forecast";
    /**
     * ELEMENT_CELLPROPERTIES is all lowercase while ELEMENT_CELLPROPERTY is camelCase, so the two
     * differ by more than the plural.
     */
    public static final String ELEMENT_CELLPROPERTIES                   = "cellproperties";
    public static final String ELEMENT_CELLPROPERTY                     = "cellProperty"; 

    public static final String ELEMENT_CEILING                          ="ceiling";
    public static final String ELEMENT_FLOOR                            = "floor";

    public static final String ELEMENT_INSTR                            = "InStr";
    public static final String ELEMENT_RIGHT                            = "Right";
    public static final String ELEMENT_LEN                              = "Len";
    
    /**
     * This attribute name sits among the function names; a search for ATTRIBUTE_ finds it, but
     * grouping by position does not.
     */
    public static final String ATTRIBUTE_CACHING_ID                     = "id";

    // Do not instantiate
    private MDQuerySpecXMLTagName()
        {
        }

    /**
     * It is declared after the constructor but is an ordinary constant; note the lowercase
     * "member" inside "drilldownmemberSet".
     */
    public static final String ELEMENT_DRILLDOWNMEMBERSET = "drilldownmemberSet";
    }

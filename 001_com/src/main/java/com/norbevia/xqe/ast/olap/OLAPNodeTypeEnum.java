package com.norbevia.xqe.ast.olap;

import java.util.HashMap;

/**
 * Type enumeration for Olap AST nodes.
 */
public final class OLAPNodeTypeEnum
{
    /** OLAP Abstract AST Node. DO NOT USE. */
    public static final int ABSTRACT_MDX_NODE                          = 1001;

    /** MDX Query node. */
    public static final int MDX_QUERY                                  = 1002;

    /** MDX Named Set AS definition. */
    public static final int MDX_NAMED_SET_DEFINITION                   = 1003;

    /** MDX Set Alias AS definition. */
    public static final int MDX_SET_ALIAS_DEFINITION                   = 1004;

    /** MDX Calculated member AS definition. */
    public static final int MDX_CALC_MEMBER_DEFINITION                 = 1005;

    /** AST edge node. */
    public static final int MDX_EDGE                                   = 1006;

    /** AST from cube node. */
    public static final int MDX_FROM_CUBE                              = 1007;

    /** AST dimension line node. */
    public static final int MDX_DIMENSIONLINE                          = 1008;

    /** AST slicer node. */
    public static final int COGMDX_SLICER                              = 1009;

    /** AST detail filter node. */
    public static final int COGMDX_DETAILFILTER                        = 1010;

    /** AST summary filter node. */
    public static final int COGMDX_SUMMARYFILTER                       = 1011;

    /** AST aggregate node. */
    public static final int COGMDX_AGGREGATE                           = 1012;

    /** Calculated member reference. */
    public static final int MDX_CALC_MEMBER_REFERENCE                  = 1013;

    /** Named Set reference. */
    public static final int MDX_NAMED_SET_REFERENCE                    = 1014;

    /** Set Alias reference. */
    public static final int MDX_SET_ALIAS_REFERENCE                    = 1015;

    /** NORBEVIA mdx properties. */
    public static final int COGMDX_PROPERTIES                          = 1016;

    /** Apply Metadata filter to set. */
    public static final int TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET  = 1018;

    /** Apply Value detail filter to member. */
    public static final int TNODE_APPLY_MEMBER_DETAILFILTER_TO_VALUE_MEMBER = 1019;

    /** Apply value details filter to set. */
    public static final int TNODE_APPLY_VDF_TO_SET                     = 1020;

    /** Abstract set node. DO NOT USE. */
    public static final int ABSTRACT_MDX_SET                           = 1021;

    /** Abstract member node. DO NOT USE. */
    public static final int ABSTRACT_MDX_MEMBER                        = 1022;

    /** Abstract level node. DO NOT USE. */
    public static final int ABSTRACT_MDX_LEVEL                         = 1023;

    /** Unused slot, do not remove! when adding new types, increase from the latest entry. */
    public static final int UNUSED                                     = 1024;

    /** A base property node. */
    public static final int MDX_BASE_PROPERTY                          = 1025;

    /** Cogmdx nest. */
    public static final int COGMDX_NEST                                = 1026;

    /** Cogmdx group. */
    public static final int COGMDX_GROUP                               = 1027;

    /**
     * Report specific summary function.
     */
    public static final int COGMDX_REPORTSUMMARYEXPR                   = 1028;

    /** Cogmdx in predicat. */
    public static final int COGMDX_IN                                  = 1029;

    /** MDX Crossjoin set predicate. */
    public static final int MDX_CROSSJOIN                              = 1030;

    /** MDX Except set predicate. */
    public static final int MDX_EXCEPT                                 = 1032;

    /** MDX Distinct set predicate. */
    public static final int MDX_DISTINCT                               = 1033;

    /** MDX Relative member function. */
    public static final int MDX_RELATIVEMEMBER                         = 1034;

    /** MDX First/last child member. */
    public static final int MDX_FIRSTLASTCHILD                         = 1035;

    /** MDX level function. */
    public static final int MDX_LEVEL                                  = 1036;

    /** MDX Hierarchize function. */
    public static final int MDX_HIERARCHIZE                            = 1037;

    /** MDX Intersect set predicate. */
    public static final int MDX_INTERSECT                              = 1038;

    /** MDX Set definition. */
    public static final int MDX_SET                                    = 1039;

    /** MDX Members set function. */
    public static final int MDX_MEMBERS                                = 1040;

    /** MDX Top or Bottom function. */
    public static final int MDX_TOPBOTTOM_FUNCTION                     = 1041;

    /** MDX Head or Tail function. */
    public static final int MDX_HEADTAIL_FUNCTION                      = 1042;

    /** MDX Ancestor function. */
    public static final int MDX_ANCESTOR                               = 1043;

    /** MDX Ancestors set function. */
    public static final int MDX_ANCESTORS                              = 1044;

    /** MDX Ascendants set function. */
    public static final int MDX_ASCENDANTS                             = 1045;

    /** MDX Parent function. */
    public static final int MDX_PARENT                                 = 1046;

    /** MDX Cousin function. */
    public static final int MDX_COUSIN                                 = 1047;

    /** MDX Children set function. */
    public static final int MDX_CHILDREN                               = 1048;

    /** MDX Parallel period function. */
    public static final int MDX_PARALLELPERIOD                         = 1049;

    /** MDX Opening or closing period function. */
    public static final int MDX_OPENINGCLOSINGPERIOD                   = 1050;

    /** MDX Siblings function. */
    public static final int MDX_SIBLINGS                               = 1051;

    /** MDX Descendants function. */
    public static final int MDX_DESCENDANTS                            = 1052;

    /** MDX Filter function. */
    public static final int MDX_FILTER                                 = 1053;

    /** MDX Member item (set function where one of the parameters is an index). */
    public static final int MDX_SETITEM                                = 1054;

    /** MDX Tuple item. */
    public static final int MDX_TUPLEITEM                              = 1055;

    /** MDX Set operator. */
    public static final int ABSTRACT_MDX_SET_OPERATOR                  = 1056;

    /** MDX Generate function. */
    public static final int MDX_GENERATE                               = 1057;

    /** MDX Order function (sort). */
    public static final int MDX_ORDER                                  = 1058;

    /** MDX Value function (return the context value). */
    public static final int MDX_VALUE                                  = 1059;

    /** MDX Summary function. */
    public static final int MDX_SUMMARY_FUNCTION                       = 1060;

    /** MDX Abstract value expression. */
    public static final int ABSTRACT_MDX_VALUE_EXPRESSION              = 1061;

    /** MDX Abstract numeric value expression. */
    public static final int ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION      = 1062;

    /** MDX Abstract string value expression. */
    public static final int ABSTRACT_MDX_STRING_VALUE_EXPRESSION       = 1063;

    /** MDX Constant. */
    public static final int MDX_NUMERIC_CONSTANT                       = 1064;

    /** MDX Level reference to the base level.  Used for internal root splitting.  Typically have
     * a one-to-one relationship with a non constant member, i.e. not in a crossjoin.
     * If there are offsets relative to the member, like [Great Outdoor Products].children, the one
     * to one part will still be true.  A counter example of a non one-to-one relationship would be
     * [Number of Employees], which has levels of different depths, or a ragged hierarchy.
     * [Outdoor Seconds].Parent also has a different level from [Outdoor Seconds]
     * [Outdoor Seconds].PrevMember.Parent does not have a one-to-one relationship with
     * [Outdoor Seconds].  [Outdoor Seconds].FirstChild.Parent has a one to one relationship with
     * [Outdoor Seconds]
     */
    public static final int MDX_BASE_LEVEL                             = 1065;

    /** MDX level of slicer.  All non-constant level reference are internally replaced with
     * BaseLevel nodes.  There are exceptions like ancestor, ascendant, descendant (only when
     * offsets are used - if the level is base level it is ok) after which node should be divided or
     * replaced with or level or from level.
     * A Levels node is only allowed to have referenced hierarchy children, and must
     * have children to be meaningful.
     */
    public static final int MDX_LEVELS                                 = 1066;

    /** MDX base member.  All non-constant and non-calculated member are internally replaced with
     * BaseMember nodes.
     */
    public static final int MDX_BASE_MEMBER                            = 1067;

    /** MDX abstract tuple.  DO NOT USE. */
    public static final int ABSTRACT_MDX_TUPLE                         = 1068;

    /** MDX tuple. */
    public static final int MDX_TUPLE                                  = 1069;

    /** MDX comparison operator.  */
    public static final int MDX_COMPARISONOPERATOR                     = 1070;

    /** MDX abstract boolean expression.  DO NOT USE. */
    public static final int ABSTRACT_MDX_BOOLEAN_EXPRESSION            = 1071;

    /** MDX Hierarchy abstract node.  DO NOT USE. */
    public static final int ABSTRACT_MDX_HIERARCHY                     = 1072;

    /** MDX base hierarchy node. */
    public static final int MDX_BASE_HIERARCHY                         = 1073;

    /** MDX Last period function. */
    public static final int MDX_LASTPERIODS                            = 1074;

    /** MDX Periods to date function. */
    public static final int MDX_PERIODSTODATE                          = 1075;

    /** MDX current member function. */
    public static final int MDX_CURRENTMEMBER                          = 1076;

    /** MDX Default member function. */
    public static final int MDX_DEFAULTMEMBER                          = 1077;

    /** Transformation abstract set node.  DO NOT USE.*/
    public static final int TNODE_ABSTRACT_MDX_SET                     = 1078;

    /** Slicer equivalent set node from Slicer. */
    public static final int TNODE_SETSLICER                            = 1079;

    /** Report summary node. */
    public static final int COGMDX_REPORTSUMMARY                       = 1080;

    /** Build a member out of a pre-processed subtree. */
    public static final int TNODE_BUILD_TAG_MEMBER                     = 1081;

    /** Remove all tuples that contains a member out of a pre-processed subtree. */
    public static final int TNODE_REMOVE_TAG_TUPLES                    = 1082;

    /** Filter out axis items that do not contain detail under a summary node. */
    public static final int TNODE_APPLY_HEAD_SUPPRESSION               = 1083;

    /** A numeric operator. */
    public static final int MDX_NUMERIC_OPERATOR                       = 1084;

    /** A numeric IIF. */
    public static final int MDX_NUMERIC_IIF                            = 1085;

    /** A string IIF. */
    public static final int MDX_STRING_IIF                             = 1086;

    /** A count function. */
    public static final int MDX_COUNT                                  = 1087;

    /** An abstract numeric value function: mdx count or any arity function like isEmpty, but not isEmptyOne. */
    public static final int ABSTRACT_MDX_NUMERIC_VALUE_FUNCTION        = 1088;

    /** A literal Null keyword. */
    public static final int MDX_NULL                                   = 1089;

    /** Override of a set that is a subset of another. */
    public static final int MDX_SUBSET                                 = 1090;

    /** Ternary operation is A is B? identifies node B. */
    public static final int MDX_IS                                     = 1091;

    /** Default measure member node. */
    public static final int COGMDX_DEFAULT_MEASURE                     = 1092;

    /** A node that represents the application of a metadata filter on a single hierarchy. */
    public static final int TNODE_MDF_ON_SINGLE_HIERARCHY              = 1093;

    /** A node that represents the application of a metadata filter on a single hierarchy. */
    public static final int TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY        = 1094;

    /** A node that represents the application of a value details filter. */
    public static final int TNODE_VALUE_DETAIL_FILTER                  = 1095;

    /** slicer on unreferenced hierarchy. */
    public static final int TNODE_SLICER_ON_UNREFERENCED_HIERARCHY     = 1097;

    /** slicer on projected hierarchy. */
    public static final int TNODE_SLICER_ON_PROJECTED_HIERARCHY        = 1098;

    /** A Norbevia extension that allows MDX bases to send complete tuples instead of dimension by
     * dimension. */
    public static final int COGMDX_COMPLETE_TUPLE                      = 1099;

    /** A node that represents the mdx rank function */
    public static final int MDX_RANK                                   = 1100;

    /** A node that represents the mdx ordinal function */
    public static final int MDX_ORDINAL                                = 1101;

    /** Abstract MDX Transform node. DO NOT USE */
    public static final int TNODE_ABSTRACT_MDX_NODE                    = 1102;

    /** Abstract MDX Transform member node. DO NOT USE */
    public static final int TNODE_ABSTRACT_MDX_MEMBER                  = 1103;

    /** A node that represents the mdx isempty function */
    public static final int MDX_IS_EMPTY                               = 1104;

    /** Replace context dependent sets with constant in context count sets. */
    public static final int TNODE_SHIELD_CONTEXT_DEPENDENT_SET         = 1105;

    /** A node that represents the mdx extract function */
    public static final int MDX_EXTRACT                                = 1106;

    /** A node that represents Or and MDF on different hiers. */
    public static final int TNODE_OR_MDFS_ON_DIFF_HIERS                = 1107;

    /** A node that represents Or  with and MDFs and VDFs. */
    public static final int TNODE_OR_MDFS_AND_VDFS                     = 1108;

    /** Logical not. */
    public static final int MDX_NOT                                    = 1109;

    /** Logical and. */
    public static final int MDX_AND                                    = 1110;

    /** Logical Or. */
    public static final int MDX_OR                                     = 1111;

    /** Apply ORdMDFs on different hiers to set. */
    public static final int TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET   = 1112;

    /** A UnBalanced hierarchy compensation node. */
    public static final int TNODE_UNB_COMPENSATION                     = 1113;

    /** A node that represents a MDX isLeaf function. */
    public static final int MDX_IS_LEAF                                = 1114;

    /** Properties in dimension axis. */
    public static final int MDX_DIMENSION_PROPERTIES                   = 1115;

    /** Projected property. */
    public static final int TNODE_PROJECTED_PROPERTY                   = 1116;

    /** Sort Behaviour. */
    public static final int TNODE_SORT                                 = 1117;

    /** Sort Item Behaviour. */
    public static final int TNODE_SORTITEM                             = 1118;

    /** Intersecting with default slicer values / slicer default members. */
    public static final int TNODE_INTERSECTING_WDS_CALCS               = 1119;

    /** If CurrentMember(hiera) is member. */
    public static final int TNODE_IF_CURRENTMEMBER_IS_MEMBER           = 1120;

    /** Merge Intersecting WDS. */
    public static final int TNODE_MERGE_INTERSECTING_WDS               = 1121;

    /** Add member to tuple with default members. */
    public static final int TNODE_ADD_MEMBER_TO_TUPLE_WITH_DEFAULT_MEMBERS = 1122;

    /** Abstract MDX tuple representing the base level. DO NOT USE. */
    public static final int TNODE_ABSTRACT_MDX_TUPLE                   = 1123;

    /** Build a tag for singleton sets, for the residuals of set filters. */
    public static final int TNODE_BUILD_TAG_TUPLE                      = 1124;

    /** IIF for sets. */
    public static final int MDX_SET_IIF                                = 1125;

    /** Add member to context. */
    public static final int TNODE_ADD_MEMBER_TO_CONTEXT                = 1126;

    /** String Constant. */
    public static final int MDX_STRING_CONSTANT                        = 1127;

    /** Exists predicate. */
    public static final int MDX_EXISTS                                 = 1128;

    /** MDX native parameter node. */
    public static final int MDX_PARAMETER_MEMBER                       = 1129;

    /** Dynamic filter summary logic - calculation node. */
    public static final int TNODE_DFSL_AGGR_CALC                       = 1130;

    /** Dynamic filter summary logic - aggregation node. */
    public static final int TNODE_DFSL_AGGR                            = 1131;
    /** Dynamic filter summary logic - abstract numeric value expression node. */
    public static final int TNODE_ABSTRACT_MDX_NUMERIC_VALUE_EXPRESSION= 1132;

    /** Dynamic filter summary logic - set node. */
    public static final int TNODE_DFSL_AGGR_SET                        = 1133;

    /** Dynamic filter summary logic - conditional aggregation. */
    public static final int TNODE_ADD_COND_AGGR_TO_DFSL_AGGR_CALC      = 1134;

    /** Dynamic filter summary logic - aggregation. */
    public static final int TNODE_ADD_AGGR_TO_DFSL_AGGR_CALC           = 1135;

    /** Dynamic filter summary logic - condition. */
    public static final int TNODE_DFSL_AGGR_COND                       = 1136;

    /** Report specific non-measure count set.*/
    public static final int TNODE_RS_NON_MEASURE_COUNT_SET             = 1137;


    /** Create For clause. */
    public static final int TNODE_FOR_CLAUSE                           = 1138;

    /** Remove non detail sets. */
    public static final int TNODE_REMOVE_NON_DETAIL_SETS               = 1139;

    /** Add member to an enclosing summary context for a set. */
    public static final int TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET        = 1140;

    /** Apply Summary Filter To Set. */
    public static final int TNODE_APPLY_SUMMARY_FILTER_TO_SET          = 1141;

    /** Yukon Implicit Members. */
    public static final int TNODE_YUKON_IMPLICIT_MEMBERS               = 1142;

    /** Yukon Add Detail Members To Summary Set. */
    public static final int TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET      = 1143;

    /** Scalar functions (ie, functions whose parameters are all scalar). */
    public static final int COGMDX_SCALAR_FUNCTION                     = 1144;

    /** The TM1 specific EmptySet(). */
    public static final int COGMDX_EMPTYSET                            = 1145;

    /**
     * Type value for MDX_UNIQUE nodes; no class name is registered for it, so getTypeByName never
     * returns it.
     */
    public static final int MDX_UNIQUE                                 = 1146;

    /** Range set node. */
    public static final int MDX_RANGE_SET                              = 1147;

    /** A base set node. */
    public static final int MDX_BASE_SET                               = 1148;

    /** A string function node. */
    public static final int COGMDX_STRING_FUNCTION                     = 1149;

    /** A node representing date time expressions. */
    public static final int ABSTRACT_MDX_DATETIME_VALUE_EXPRESSION     = 1150;

    /** datetime constant. */
    public static final int MDX_DATETIME_CONSTANT                      = 1151;

    /** Create Yukon calculation context. */
    public static final int TNODE_YUKON_CALC_CONTEXT                   = 1152;

    /** Break apart union for group by clause. */
    public static final int TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP    = 1153;


    /** Insert Yukon Intrinsic Measures: ACS and ACS Total. */
    public static final int MDX_ADDCALCULATEDMEMBERS                   = 1154;

    /** Str To Value Function in SAS processing. */
    public static final int MDX_STRTOVALUE                             = 1155;

    /** Time To Date (YTD, QTD, MTD, etc) Functions in SAS processing. */
    public static final int MDX_TIMETODATE                             = 1156;

    /** SAS MDXLinkMember function. */
    public static final int MDX_LINKMEMBER                             = 1157;

    /** External function taking a VBA Format and evaluating it as a Number or a String. */
    public static final int MDX_MS_VBA_FORMAT                          = 1158;

    /**
     * Type value for string-valued parameter nodes, looked up by the class name
     * MDXParameterStringValue.
     */
    public static final int MDX_PARAMETER_STRING_VALUE                 = 1159;

    /** Add member to context for numeric value expression. */
    public static final int TNODE_ADD_MEMBER_TO_CONTEXT_FOR_NUM_VALUE_EXPR = 1160;

    /**
     * Type value for numeric parameter nodes, looked up by the class name
     * MDXParameterNumericValue.
     */
    public static final int MDX_PARAMETER_NUMERIC_VALUE                = 1161;

    /**
     * Type value for date-time parameter nodes, looked up by the class name
     * MDXParameterDateTimeValue.
     */
    public static final int MDX_PARAMETER_DATE_TIME_VALUE              = 1162;

    /**
     * Type value for boolean parameter nodes, looked up by the class name
     * MDXParameterBooleanValue.
     */
    public static final int MDX_PARAMETER_BOOLEAN_VALUE                = 1163;

    /** Count valid set contributors.  For olap fancy engine. */
    public static final int MDX_NONEMPTYCOUNT                          = 1164;

    /**
     * Type value for nodes of class TNodeTrueFalse.
     */
    public static final int TNODE_TRUE_FALSE                           = 1165;

    /**
     * Type value for nodes of class MDXGenerations.
     */
    public static final int MDX_GENERATIONS                            = 1166;

    /** Olap fancy engine - Group body has the measure as a tuple member. */
    public static final int TNODE_GROUPBODY_MEASURE_TUPLE              = 1167;

    /** Datetime version of a stringIIF. */
    public static final int MDX_DATETIME_IIF                           = 1168;

    /** SAS specific mdx function. */
    public static final int MDX_TODATEEX                               = 1169;

    /**
     * Type value for nodes of class TNodeAlternateMeasure.
     */
    public static final int TNODE_ALTERNATE_MEASURE                    = 1170;
    /**
     * Type value for nodes of class TNodeNestedLevelCalcReplacement.
     */
    public static final int TNODE_NLC_REPLACEMENT                      = 1171;

    /** Applies a non totally aggregative summary function to a measure
     *
     *  During optimization, we find cases where (for example) avg(err_slicer_2_dfsl_aggr(qty))
     *  is used.  In this case, we want to reaggregate the values, on a per-member basis.
     *  That is, if we have Actuals, Budget and Average, we want to wrap the measure with a
     *  node so that we can compute the average for each row.
     */
    public static final int TNODE_APPLY_REAGGREGATION_TO_MEASURE       = 1172;

    /** Apply Summary Filter To Projected Measure. */
    public static final int TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE = 1173;

    /**
     * Type value for nodes of class CogMDXMemberSummaryFilter.
     */
    public static final int COGMDX_MEMBER_SUMMARYFILTER                = 1174;

    /**
     * Type value for nodes of class TNodeApplyMemberSummaryFilterToSet.
     */
    public static final int TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET   = 1175;

    /**
     * Type value for nodes of class MDXInStr.
     */
    public static final int MDX_INSTR                                  = 1176;

    /** Right string function.  Applies to TM1 and Applies to some sources with this same definition.
     *
     * @see MDXRight
     */
    public static final int MDX_RIGHT                                  = 1177;

    /** Length string funcntion.  Applies to (at least) TM1 and sqlServer.
     *
     * @see MDXLen
     */
    public static final int MDX_LEN                                    = 1178;

    /** Abstract detail filter transform node. */
    public static final int TNODE_ABSTRACT_DETAIL_FILTER               = 1179;

    /** Set terminal node.  Terminus of definitions.*/
    public static final int MDX_SET_TERMINAL                           = 1180;

    /** Abstract slicer transform node. */
    public static final int TNODE_ABSTRACT_SLICER                      = 1181;

    /** Transform for headcount.  Typically used with DFs. */
    public static final int TNODE_HEAD_COUNT                           = 1182;

    /** Generic Set. Used to denote potentially resultless children mdx sets or mdx value expression.*/
    public static final int MDX_GENERIC_SET                            = 1183;

    /** Cube.CalculatedDefaultRewriter rewrites queries to expand cube roots of the slicer. */
    public static final int COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER      = 1184;

    /**
     * Type value for nodes of class TNodeSlicerOnReferencedHierarchy.
     */
    public static final int TNODE_SLICER_ON_REFERENCED_HIERARCHY       = 1185;

    /**
     * Type value for nodes of class CogMDXNumericPropertiesWrapper.
     */
    public static final int COGMDX_NUMERIC_PROPERTIES_WRAPPER          = 1186;

    /**
     * Type value for nodes of class CogMDXROLAPRelativeTimeMember.
     */
    public static final int COGMDX_ROLAP_RELATIVE_TIME_MEMBER          = 1187;

    /** Named Set Expression. */
    public static final int TNODE_NAMEDSET_EXPRESSION_WRAPPER          = 1188;

    /** Pushdown query definition node. A type of pushdown source definition */
    public static final int MDX_PUSHDOWN_QUERY_DEFINITION              = 1189;

    /** Pushdown query reference node. A type of pushdown source reference */
    public static final int MDX_PUSHDOWN_QUERY_REFERENCE               = 1190;

    /** TM1 pushdown as custom set optimization. */
    public static final int TNODE_PUSHDOWN_AS_CUSTOMSET                = 1191;

    /** TM1 custom set for the TNodePushdownAsCustomSet optimization. */
    public static final int MDX_CUSTOM_SET                             = 1192;

    /** Single MD filter on referenced hierarchy. */
    public static final int TNODE_MDF_ON_SINGLE_REF_HIERARCHY          = 1193;

    /**
     * Type value for nodes of class MDXNullMember.
     */
    public static final int MDX_NULL_MEMBER                            = 1194;

    /** Pushdown custom value optimization. */
    public static final int TNODE_PUSHDOWN_AS_CUSTOMVALUE              = 1195;

    /** Custom value: pushdown if summary value does not depend on the context. */
    public static final int MDX_CUSTOM_VALUE                           = 1196;

    /**
     * Type value for nodes of class MDXDrilldownMember; this is the highest value, so a new
     * constant takes the next number after it.
     */
    public static final int MDX_DRILLDOWNMEMBER                        = 1197;

    /** Mapping from node class name to OLAP node type enum value.
    */
    private static final HashMap<String, Integer> NAME_TO_TYPE_MAP = new HashMap<String, Integer>();

    /**
     * Filled once when the class is first loaded and never changed after, so lookups need no
     * locking. Every constant that has a node class must be registered here, or getTypeByName
     * returns null for that class name. Not every constant is registered: the abstract types,
     * UNUSED, MDX_EDGE's siblings such as MDX_INTERSECT are, but COGMDX_SUMMARYFILTER-style
     * entries must be added by hand each time a node class is added.
     */
    static
    {
        // Keys must equal getClass().getSimpleName() of the node, which is case sensitive. A later
        // put with an existing key replaces the earlier value, so each class name may appear only
        // once.
        NAME_TO_TYPE_MAP.put("MDXQuery",MDX_QUERY);
        NAME_TO_TYPE_MAP.put("MDXSetAliasReference",MDX_SET_ALIAS_REFERENCE);
        NAME_TO_TYPE_MAP.put("MDXSetAliasDefinition",MDX_SET_ALIAS_DEFINITION);
        NAME_TO_TYPE_MAP.put("MDXNamedSetReference",MDX_NAMED_SET_REFERENCE);
        NAME_TO_TYPE_MAP.put("MDXNamedSetDefinition",MDX_NAMED_SET_DEFINITION);
        NAME_TO_TYPE_MAP.put("MDXCalculatedMemberDefinition",MDX_CALC_MEMBER_DEFINITION);
        NAME_TO_TYPE_MAP.put("MDXCalculatedMemberReference",MDX_CALC_MEMBER_REFERENCE);
        NAME_TO_TYPE_MAP.put("CogMDXDetailFilter",COGMDX_DETAILFILTER);
        NAME_TO_TYPE_MAP.put("CogMDXAggregate",COGMDX_AGGREGATE);
        NAME_TO_TYPE_MAP.put("CogMDXReportSummaryExpr",COGMDX_REPORTSUMMARYEXPR);

        // Several constants, including TNODE_APPLY_MEMBER_DETAILFILTER_TO_VALUE_MEMBER and
        // ABSTRACT_MDX_SET, have no entry, so getTypeByName returns null for any class using those
        // names.
        NAME_TO_TYPE_MAP.put("TNodeApplyMDFOnSingleHierarchyToSet",TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET);
        NAME_TO_TYPE_MAP.put("TNodeApplyVDFToSet",TNODE_APPLY_VDF_TO_SET);

        NAME_TO_TYPE_MAP.put("CogMDXSlicer",COGMDX_SLICER);
        NAME_TO_TYPE_MAP.put("CogMDXReportSummary",COGMDX_REPORTSUMMARY);

        NAME_TO_TYPE_MAP.put("MDXMembers",MDX_MEMBERS);
        NAME_TO_TYPE_MAP.put("MDXRelativeMember",MDX_RELATIVEMEMBER);
        NAME_TO_TYPE_MAP.put("MDXTimeToDate",MDX_TIMETODATE);
        NAME_TO_TYPE_MAP.put("MDXToDateEx", MDX_TODATEEX);
        NAME_TO_TYPE_MAP.put("MDXFirstLastChild",MDX_FIRSTLASTCHILD);
        NAME_TO_TYPE_MAP.put("MDXChildren",MDX_CHILDREN);
        NAME_TO_TYPE_MAP.put("MDXSiblings",MDX_SIBLINGS);
        NAME_TO_TYPE_MAP.put("MDXParallelPeriod", MDX_PARALLELPERIOD);
        NAME_TO_TYPE_MAP.put("MDXFilter",MDX_FILTER);
        NAME_TO_TYPE_MAP.put("BaseLevel",MDX_BASE_LEVEL);
        NAME_TO_TYPE_MAP.put("BaseMember",MDX_BASE_MEMBER);
        NAME_TO_TYPE_MAP.put("MDXIntersect",MDX_INTERSECT);
        NAME_TO_TYPE_MAP.put("MDXCrossjoin", MDX_CROSSJOIN);
        NAME_TO_TYPE_MAP.put("MDXOrder", MDX_ORDER);
        NAME_TO_TYPE_MAP.put("MDXSetItem",MDX_SETITEM);
        NAME_TO_TYPE_MAP.put("MDXTupleItem",MDX_TUPLEITEM);
        NAME_TO_TYPE_MAP.put("MDXSummaryFunction",MDX_SUMMARY_FUNCTION);
        NAME_TO_TYPE_MAP.put("MDXNumericOperator",MDX_NUMERIC_OPERATOR);
        NAME_TO_TYPE_MAP.put("MDXDimensionLine",MDX_DIMENSIONLINE);
        NAME_TO_TYPE_MAP.put("CogMDXGroup",COGMDX_GROUP);
        NAME_TO_TYPE_MAP.put("CogMDXNest",COGMDX_NEST);
        NAME_TO_TYPE_MAP.put("MDXGenerate",MDX_GENERATE);
        NAME_TO_TYPE_MAP.put("MDXHierarchize",MDX_HIERARCHIZE);
        NAME_TO_TYPE_MAP.put("MDXTopBottomFunction",MDX_TOPBOTTOM_FUNCTION);
        NAME_TO_TYPE_MAP.put("MDXHeadTailFunction",MDX_HEADTAIL_FUNCTION);
        NAME_TO_TYPE_MAP.put("MDXTuple",MDX_TUPLE);
        NAME_TO_TYPE_MAP.put("MDXSet",MDX_SET);
        NAME_TO_TYPE_MAP.put("MDXEdge",MDX_EDGE);
        NAME_TO_TYPE_MAP.put("BaseHierarchy",MDX_BASE_HIERARCHY);
        NAME_TO_TYPE_MAP.put("MDXCurrentMember", MDX_CURRENTMEMBER);
        NAME_TO_TYPE_MAP.put("MDXDefaultMember", MDX_DEFAULTMEMBER);
        NAME_TO_TYPE_MAP.put("MDXAncestor", MDX_ANCESTOR);
        NAME_TO_TYPE_MAP.put("MDXAncestors", MDX_ANCESTORS);
        NAME_TO_TYPE_MAP.put("MDXAscendants", MDX_ASCENDANTS);
        NAME_TO_TYPE_MAP.put("MDXComparisonOperator", MDX_COMPARISONOPERATOR);
        NAME_TO_TYPE_MAP.put("MDXDescendants", MDX_DESCENDANTS);
        NAME_TO_TYPE_MAP.put("MDXNumericConstant", MDX_NUMERIC_CONSTANT);
        NAME_TO_TYPE_MAP.put("MDXStringConstant",MDX_STRING_CONSTANT);
        NAME_TO_TYPE_MAP.put("MDXDateTimeConstant",MDX_DATETIME_CONSTANT);
        NAME_TO_TYPE_MAP.put("TNodeBuildTagMember",TNODE_BUILD_TAG_MEMBER);
        NAME_TO_TYPE_MAP.put("TNodeApplyHeadSuppression",TNODE_APPLY_HEAD_SUPPRESSION);
        NAME_TO_TYPE_MAP.put("BaseProperty",MDX_BASE_PROPERTY);
        NAME_TO_TYPE_MAP.put("CogMDXProperties",COGMDX_PROPERTIES);
        NAME_TO_TYPE_MAP.put("MDXLevel",MDX_LEVEL);
        NAME_TO_TYPE_MAP.put("MDXLevels",MDX_LEVELS);
        NAME_TO_TYPE_MAP.put("MDXGenerations",MDX_GENERATIONS);
        NAME_TO_TYPE_MAP.put("MDXValue",MDX_VALUE);
        NAME_TO_TYPE_MAP.put("MDXOpeningClosingPeriod",MDX_OPENINGCLOSINGPERIOD);
        NAME_TO_TYPE_MAP.put("MDXCousin",MDX_COUSIN);
        NAME_TO_TYPE_MAP.put("MDXLastPeriods",MDX_LASTPERIODS);
        NAME_TO_TYPE_MAP.put("MDXFromCube",MDX_FROM_CUBE);
        NAME_TO_TYPE_MAP.put("MDXCount",MDX_COUNT);
        NAME_TO_TYPE_MAP.put("MDXNonEmptyCount",MDX_NONEMPTYCOUNT);
        NAME_TO_TYPE_MAP.put("MDXRank", MDX_RANK);
        NAME_TO_TYPE_MAP.put("MDXExcept", MDX_EXCEPT);

        NAME_TO_TYPE_MAP.put("MDXDateTimeIIF",MDX_DATETIME_IIF);
        NAME_TO_TYPE_MAP.put("MDXNumericIIF",MDX_NUMERIC_IIF);
        NAME_TO_TYPE_MAP.put("MDXStringIIF",MDX_STRING_IIF);
        NAME_TO_TYPE_MAP.put("MDXPeriodsToDate",MDX_PERIODSTODATE);
        NAME_TO_TYPE_MAP.put("MDXParent", MDX_PARENT);
        NAME_TO_TYPE_MAP.put("MDXNull", MDX_NULL);
        NAME_TO_TYPE_MAP.put("MDXSubset", MDX_SUBSET);
        NAME_TO_TYPE_MAP.put("MDXIs", MDX_IS);
        NAME_TO_TYPE_MAP.put("CogMDXDefaultMeasure", COGMDX_DEFAULT_MEASURE);
        NAME_TO_TYPE_MAP.put("CogMDXCubeCalculatedDefaultMember", COGMDX_CUBE_CALCULATED_DEFAULT_MEMBER);
        NAME_TO_TYPE_MAP.put("CogMDXROLAPRelativeTimeMember", COGMDX_ROLAP_RELATIVE_TIME_MEMBER);
        NAME_TO_TYPE_MAP.put("CogMDXIn",COGMDX_IN);
        NAME_TO_TYPE_MAP.put("TNodeMDFOnSingleHierarchy", TNODE_MDF_ON_SINGLE_HIERARCHY);
        NAME_TO_TYPE_MAP.put("TNodeMDFOnSingleUnrefHierarchy", TNODE_MDF_ON_SINGLE_UNREF_HIERARCHY);
        NAME_TO_TYPE_MAP.put("TNodeMDFOnSingleRefHierarchy", TNODE_MDF_ON_SINGLE_REF_HIERARCHY);
        NAME_TO_TYPE_MAP.put("TNodeValueDetailFilter", TNODE_VALUE_DETAIL_FILTER);
        NAME_TO_TYPE_MAP.put("MDXDistinct", MDX_DISTINCT);
        NAME_TO_TYPE_MAP.put("MDXAddCalculatedMembers", MDX_ADDCALCULATEDMEMBERS);
        // The class name carries a "Function" suffix that the constant does not.
        NAME_TO_TYPE_MAP.put("MDXStrToValueFunction", MDX_STRTOVALUE);
        NAME_TO_TYPE_MAP.put("TNodeSlicerOnUnreferencedHierarchy", TNODE_SLICER_ON_UNREFERENCED_HIERARCHY);
        NAME_TO_TYPE_MAP.put("TNodeSlicerOnReferencedHierarchy", TNODE_SLICER_ON_REFERENCED_HIERARCHY);
        NAME_TO_TYPE_MAP.put("CogMDXCompleteTuple", COGMDX_COMPLETE_TUPLE);
        NAME_TO_TYPE_MAP.put("TNodeSlicerOnProjectedHierarchy", TNODE_SLICER_ON_PROJECTED_HIERARCHY);
        NAME_TO_TYPE_MAP.put("MDXOrdinal", MDX_ORDINAL);
        NAME_TO_TYPE_MAP.put("MDXIsEmpty", MDX_IS_EMPTY);
        NAME_TO_TYPE_MAP.put("TNodeShieldContextDependentSet", TNODE_SHIELD_CONTEXT_DEPENDENT_SET);
        NAME_TO_TYPE_MAP.put("TNodeRemoveTagTuples", TNODE_REMOVE_TAG_TUPLES);
        NAME_TO_TYPE_MAP.put("MDXExtract", MDX_EXTRACT);
        NAME_TO_TYPE_MAP.put("TNodeORdMDFsOnDiffHiers", TNODE_OR_MDFS_ON_DIFF_HIERS);
        NAME_TO_TYPE_MAP.put("TNodeORdMDFsAndVDFs", TNODE_OR_MDFS_AND_VDFS);
        NAME_TO_TYPE_MAP.put("TNodeHeadCount",TNODE_HEAD_COUNT);
        NAME_TO_TYPE_MAP.put("MDXNot", MDX_NOT);
        NAME_TO_TYPE_MAP.put("MDXAnd", MDX_AND);
        NAME_TO_TYPE_MAP.put("MDXOr", MDX_OR);
        NAME_TO_TYPE_MAP.put("TNodeApplyORdMDFsOnDiffHiersToSet", TNODE_APPLY_OR_MDFS_ON_DIFF_HIERS_TO_SET);
        NAME_TO_TYPE_MAP.put("TNodeUnbCompensation", TNODE_UNB_COMPENSATION);
        NAME_TO_TYPE_MAP.put("MDXIsLeaf", MDX_IS_LEAF);
        // The class name is abbreviated differently from the constant, so searching the map by
        // constant name will not find it by its class name.
        NAME_TO_TYPE_MAP.put("TNodeProjProperty", TNODE_PROJECTED_PROPERTY);
        NAME_TO_TYPE_MAP.put("TNodeSort", TNODE_SORT);
        NAME_TO_TYPE_MAP.put("TNodeSortItem", TNODE_SORTITEM);
        NAME_TO_TYPE_MAP.put("TNodeIntersectingWDSCalcs", TNODE_INTERSECTING_WDS_CALCS);
        NAME_TO_TYPE_MAP.put("TNodeIfCurrentMemberIsMember", TNODE_IF_CURRENTMEMBER_IS_MEMBER);
        NAME_TO_TYPE_MAP.put("TNodeMergeIntersectingWDS", TNODE_MERGE_INTERSECTING_WDS);
        NAME_TO_TYPE_MAP.put("TNodeAddMemberToTupleWithDefaultMembers", TNODE_ADD_MEMBER_TO_TUPLE_WITH_DEFAULT_MEMBERS);
        NAME_TO_TYPE_MAP.put("TNodeBuildTagTuple", TNODE_BUILD_TAG_TUPLE);
        NAME_TO_TYPE_MAP.put("MDXSetIIF", MDX_SET_IIF);
        NAME_TO_TYPE_MAP.put("TNodeAddMemberToContext", TNODE_ADD_MEMBER_TO_CONTEXT);
        NAME_TO_TYPE_MAP.put("MDXExists", MDX_EXISTS);
        NAME_TO_TYPE_MAP.put("MDXParameterMember", MDX_PARAMETER_MEMBER);

        NAME_TO_TYPE_MAP.put("MDXParameterStringValue", MDX_PARAMETER_STRING_VALUE);
        NAME_TO_TYPE_MAP.put("MDXParameterNumericValue", MDX_PARAMETER_NUMERIC_VALUE);
        NAME_TO_TYPE_MAP.put("MDXParameterDateTimeValue", MDX_PARAMETER_DATE_TIME_VALUE);
        NAME_TO_TYPE_MAP.put("MDXParameterBooleanValue", MDX_PARAMETER_BOOLEAN_VALUE);

        NAME_TO_TYPE_MAP.put("TNodeDFSLAggrCalc", TNODE_DFSL_AGGR_CALC);
        NAME_TO_TYPE_MAP.put("TNodeDFSLAggr", TNODE_DFSL_AGGR);
        NAME_TO_TYPE_MAP.put("TNodeDFSLAggrSet", TNODE_DFSL_AGGR_SET);
        NAME_TO_TYPE_MAP.put("TNodeAddCondAggrToDFSLAggrCalc", TNODE_ADD_COND_AGGR_TO_DFSL_AGGR_CALC);
        NAME_TO_TYPE_MAP.put("TNodeAddAggrToDFSLAggrCalc", TNODE_ADD_AGGR_TO_DFSL_AGGR_CALC);
        NAME_TO_TYPE_MAP.put("TNodeDFSLAggrCond", TNODE_DFSL_AGGR_COND);
        NAME_TO_TYPE_MAP.put("TNodeRSNonMeasureCountSet", TNODE_RS_NON_MEASURE_COUNT_SET);
        NAME_TO_TYPE_MAP.put("TNodeForClause", TNODE_FOR_CLAUSE);
        NAME_TO_TYPE_MAP.put("TNodeRemoveNonDetailSets", TNODE_REMOVE_NON_DETAIL_SETS);

        NAME_TO_TYPE_MAP.put("TNodeAddMemberToContextForSet", TNODE_ADD_MEMBER_TO_CONTEXT_FOR_SET);
        NAME_TO_TYPE_MAP.put("CogMDXSummaryFilter", COGMDX_SUMMARYFILTER);
        NAME_TO_TYPE_MAP.put("CogMDXMemberSummaryFilter", COGMDX_MEMBER_SUMMARYFILTER);
        NAME_TO_TYPE_MAP.put("TNodeApplySummaryFilterToSet", TNODE_APPLY_SUMMARY_FILTER_TO_SET);
        NAME_TO_TYPE_MAP.put("TNodeApplyMemberSummaryFilterToSet", TNODE_APPLY_MEMBER_SUMMARY_FILTER_TO_SET);

        NAME_TO_TYPE_MAP.put("TNodeApplySummaryFilterToProjectedMeasure", TNODE_APPLY_SUMMARY_FILTER_TO_PROJECTED_MEASURE);

        NAME_TO_TYPE_MAP.put("TNodeYukonImplicitMembers", TNODE_YUKON_IMPLICIT_MEMBERS);
        NAME_TO_TYPE_MAP.put("TNodeYukonAddMemberToSummarySet", TNODE_YUKON_ADD_MEMBER_TO_SUMMARY_SET);
        NAME_TO_TYPE_MAP.put("CogMDXScalarFunction", COGMDX_SCALAR_FUNCTION);
        NAME_TO_TYPE_MAP.put("CogMDXEmptySet", COGMDX_EMPTYSET);
        NAME_TO_TYPE_MAP.put("MDXRangeSet", MDX_RANGE_SET);
        NAME_TO_TYPE_MAP.put("BaseSet", MDX_BASE_SET);
        NAME_TO_TYPE_MAP.put("CogMDXStringFunction", COGMDX_STRING_FUNCTION);
        NAME_TO_TYPE_MAP.put("TNodeYukonCalculationContext", TNODE_YUKON_CALC_CONTEXT);
        NAME_TO_TYPE_MAP.put("TNodeBreakApartUnionForCogMDXGroup", TNODE_BREAK_APART_UNION_FOR_COGMDXGROUP);
        NAME_TO_TYPE_MAP.put("MDXLinkMember", MDX_LINKMEMBER);
        // The key here is the class name, not a name derived from the constant: nodes of class
        // CogMDXExternalFunction report the MDX_MS_VBA_FORMAT type, so renaming either side
        // silently breaks the lookup.
        NAME_TO_TYPE_MAP.put("CogMDXExternalFunction", MDX_MS_VBA_FORMAT);
        NAME_TO_TYPE_MAP.put("TNodeAddMemberToContextForNumValueExpr", TNODE_ADD_MEMBER_TO_CONTEXT_FOR_NUM_VALUE_EXPR);
        NAME_TO_TYPE_MAP.put("TNodeTrueFalse", TNODE_TRUE_FALSE);
        NAME_TO_TYPE_MAP.put("TNodeGroupBodyMeasureTuple", TNODE_GROUPBODY_MEASURE_TUPLE);
        NAME_TO_TYPE_MAP.put("TNodeAlternateMeasure", TNODE_ALTERNATE_MEASURE);
        NAME_TO_TYPE_MAP.put("TNodeApplyReaggregationToMeasure", TNODE_APPLY_REAGGREGATION_TO_MEASURE);
        // The constant is abbreviated while the class name is spelled out; lookups go by the class
        // name only.
        NAME_TO_TYPE_MAP.put("TNodeNestedLevelCalcReplacement", TNODE_NLC_REPLACEMENT);
        NAME_TO_TYPE_MAP.put("MDXInStr", MDX_INSTR);
        NAME_TO_TYPE_MAP.put("MDXRight",MDX_RIGHT);
        NAME_TO_TYPE_MAP.put("MDXLen",MDX_LEN);
        NAME_TO_TYPE_MAP.put("MDXSetTerminal", MDX_SET_TERMINAL);
        NAME_TO_TYPE_MAP.put("MDXGenericSet", MDX_GENERIC_SET);
        NAME_TO_TYPE_MAP.put("CogMDXNumericPropertiesWrapper", COGMDX_NUMERIC_PROPERTIES_WRAPPER);
        // The class name lacks the "Wrapper" suffix carried by the constant; the key must match
        // the simple class name exactly.
        NAME_TO_TYPE_MAP.put("TNodeNamedSetExpression", TNODE_NAMEDSET_EXPRESSION_WRAPPER);
        NAME_TO_TYPE_MAP.put("MDXPushdownQueryDefinition", MDX_PUSHDOWN_QUERY_DEFINITION);
        NAME_TO_TYPE_MAP.put("MDXPushdownQueryReference", MDX_PUSHDOWN_QUERY_REFERENCE);
        NAME_TO_TYPE_MAP.put("TNodePushdownAsCustomSet", TNODE_PUSHDOWN_AS_CUSTOMSET);
        NAME_TO_TYPE_MAP.put("MDXCustomSet", MDX_CUSTOM_SET);
        NAME_TO_TYPE_MAP.put("MDXNullMember", MDX_NULL_MEMBER);
        NAME_TO_TYPE_MAP.put("TNodePushdownAsCustomValue", TNODE_PUSHDOWN_AS_CUSTOMVALUE);
        NAME_TO_TYPE_MAP.put("MDXCustomValue", MDX_CUSTOM_VALUE);
        NAME_TO_TYPE_MAP.put("MDXDrilldownMember", MDX_DRILLDOWNMEMBER);

        // Add more pairs here please ...
    }

    /**
     * Private constructor to prevent class instantiation.
     */
    private OLAPNodeTypeEnum()
    {
    }


    /**
    * Return the node type enum value for a particular node name.
    *
    * @param name Node name as per Node.getClass().getSimpleName().
    * @return The node type as an Integer. Returns null if the node name is not found.
    */
   public static Integer getTypeByName(String name)
   {
       // Returns null rather than throwing for an unknown or null name, since HashMap accepts null
       // keys and no null key is ever stored; callers must check before unboxing to int.
       return NAME_TO_TYPE_MAP.get(name);
   }
}

/*
 * Defines string constants only, with no methods or state: most hold dotted or camelCase setting
 * names, and a few hold the plain words that go with them, such as "local", "always" or "FIRST".
 * Every field is public static final and set from a literal, so Java treats each one as a
 * compile-time constant and copies its text into every class that reads it. A changed literal
 * therefore reaches separately compiled classes only after they are recompiled. Related names
 * share prefixes such as "v5.", "lolap.", "mdx." and "null.", but many have no prefix at all.
 */
package com.norbevia.xqe.ast.olap.util;

/**
 * Field names and their literals often use different wording, for example
 * CAPABILITIES_USE_SINGLEAXIS holds "lolap.singleAxis" and
 * LOAD_LEVELPROPWITHMEMBER_BKPROPDIFFTABLE holds "loadLevelPropertyWithMember". To trace where a
 * setting is read, search for the literal text as well as the field name.
 */
public class CapabilitiesKeywords
{
    /**
     * This constant and the next two hold plain words, not dotted names. "local" is one of the
     * words the comment on CAPABILITIES_SORT_LOCAL lists, and "balance" is one that
     * CAPABILITIES_SORT_LOCATION lists, so the same constant can stand for both.
     */
    public static final String CAPABILITIES_VALUE_LOCAL                       = "local";

    /*
     * The following keyword can be used to external queries where the query will perform local/remote a
     * balance
     */
    public static final String CAPABILITIES_VALUE_BALANCE                     = "balance";

    /*
     * The following keyword can be used to indicate that a subquery should be used for the operation
     * regardless of the location/implementation. Used in the same way as CAPABILITIES_VALUE_LOCAL
     */
    public static final String CAPABILITIES_VALUE_REMOTE                      = "remote";

    /**
     * This name and the next are the only two under the "result.return." prefix.
     */
    public static final String CAPABILITIES_DIVBYZERO                         = "result.return.divbyzero";

    public static final String CAPABILITIES_OVERFLOW                          = "result.return.overflow";

    /**
     * The USE_LOLAP_FOR_* names that follow spell "useLOLAPFor", except
     * USE_LOLAP_FOR_UNSUPPORTED_CURRENTMEMBER, which spells "useLocalOLAP" like this one. Copy the
     * spelling of each literal exactly rather than following the pattern of its neighbours.
     */
    public static final String CAPABILITIES_USE_LOLAP                         = "v5.useLocalOLAP";

    public static final String USE_LOLAP_FOR_SET_ALIAS                        = "v5.useLOLAPForSetAlias";

    public static final String USE_LOLAP_FOR_DIFF_HIERS_SAME_DIMENSION        = "v5.useLOLAPForDiffHierarchiesFromSameDimension";

    public static final String USE_LOLAP_FOR_CONTEXT_DEPENDENT_SET            = "v5.useLOLAPForContextDependentSet";

    public static final String USE_LOLAP_FOR_UNSUPPORTED_CURRENTMEMBER        = "v5.useLocalOLAPForUnsupportedCurrentmember";

    public static final String CAPABILITIES_PLAN_SUBQUERY                     = "v5.planSubQueryForLocalOLAP";

    /**
     * This name shares the "mdx.optimize." prefix with MDX_OPTIMIZE_SET further down, and the two
     * are the only names under that prefix.
     */
    public static final String CAPABILITIES_OPTIMIZE_PARENTMEMBER             = "mdx.optimize.parentmember";

    public static final String USE_LOLAP_FOR_FUNCTIONS                        = "v5.useLOLAPForFunctions";

    /**
     * Whether or not to enable TOPCOUNT function data set size restriction. When enable, use LOLAP or
     * PollingServerAPI when TOPCOUNT input data set is below the threshold defined below.
     */
    public final static String ENABLE_TOPCOUNT_OPTIMIZATION                   = "v5.enableTopCountFunctionsOptimization";

    /**
     * Whether or not to enable Set Operator data set size restriction. When enable, use LOLAP or
     * PollingServerAPI when calculating Set Operator (*) with the resulting data set size is below the
     * threshold defined below.
     */
    public final static String MDX_OPTIMIZE_SET                               = "mdx.optimize.set";

    /**
     * Whether or not to enable FILTER function data set size restriction. When enable, try to use LOLAP
     * or PollingServerAPI when calculating FILTER with the resulting data set size is below the
     * threshold defined below.
     */
    public final static String ENABLE_FILTERSET_OPTIMIZATION                  = "v5.enableFilterSetOptimization";

    /**
     * Whether or not to compute the cardinalities from the level information of available dimension. If
     * not stored in the cubes properties
     */
    public final static String DATASOURCE_LEVEL_BASED_CARDINALITY             = "datasource.levelBasedDatasetCardinality";

    /**
     * TOPCOUNT function optimization parameter.
     */
    public final static String TOPCOUNT_PROJECTED_SET                         = "v5.topCountFunctionsOptimization.projectedSetSize";
    /**
     * This is the second name under "v5.topCountFunctionsOptimization.". The javadoc on
     * TOPCOUNT_PROJECTED_SET covers both, and together they are the thresholds that the
     * ENABLE_TOPCOUNT_OPTIMIZATION comment calls "defined below".
     */
    public final static String TOPCOUNT_DATASET                               = "v5.topCountFunctionsOptimization.datasetSize";

    /**
     * Whether BAPI function usage is allowed. When enabled, this property will be set for restricted
     * measure members and the member selection filtering will happen in DMR BAPI.
     */
    public final static String USE_BAPI_FOR_MEMBER_FILTER                     = "v5.useBAPIForMemberFilterOptimization";

    /**
     * MemberFilter optimization parameter. Measure which has more than the dataset size will use BAPI
     */
    public final static String MEMBER_FILTER_DATASET_SIZE                     = "v5.memberFilterOptimization.datasetSize";

    /**
     * Whether or not to defer Named Set Evaluation. When enabled, Named Set evaluation is deferred until
     * the Named Set is referenced only, rather than evaluating it upfront for each Named Set in a Report
     */
    public final static String DEFER_NAMEDSET_EVALUATION_OPTIMIZATION         = "v5.deferNamedSetEvaluation";

    /**
     * The following keyword can be used for key as values either local or dmr for determining where
     * sorting will occur by default
     */
    public static final String CAPABILITIES_SORT_LOCAL                        = "v5.sort.local";

    /**
     * The following keyword can be used for key as values either integrationserver, dmr or balance for
     * determining where sorting will occur by default
     */
    public static final String CAPABILITIES_SORT_LOCATION                     = "v5.sort.location";

    public static final String CAPABILITIES_UNREF_HIER_FOR_CALC               = "unreferencedHierarchy.calculations";

    /**
     * This name pairs with CAPABILITIES_SUMMARY_LOCATION the same way CAPABILITIES_SORT_LOCAL
     * pairs with CAPABILITIES_SORT_LOCATION: a ".local" name and a ".location" name under a shared
     * "v5." stem.
     */
    public static final String CAPABILITIES_SUMMARY_LOCAL                     = "v5.summary.local";

    /**
     * This name and the next differ only in "suppress" versus "dashboard" between "v5." and
     * ".queryhint.ignore". The "v5.suppress." prefix also appears in
     * V5_SUPPRESS_NULLS_USE_MDX_NONEMPTY and the name after it.
     */
    public static final String CAPABILITIES_V5SUPPRESS_QUERYHINT_IGNORE       = "v5.suppress.queryhint.ignore";

    public static final String CAPABILITIES_V5DASHBOARD_QUERYHINT_IGNORE      = "v5.dashboard.queryhint.ignore";

    public static final String CAPABILITIES_SUMMARY_LOCATION                  = "v5.summary.location";

    /**
     * The "lolap." names from here through MAX_AXIS_SELECTIONS_RATIO_HEURISTIC form one block.
     * MIN_EXCESS_TUPLES_FOR_SPLIT_QUERY and EXCESS_TUPLES_RATIO_FOR_SPLIT_QUERY, further down, use
     * the same prefix.
     */
    public static final String CAPABILITIES_USE_SINGLEAXIS                    = "lolap.singleAxis";

    public static final String CAPABILITIES_MEASURES_ON_SECOND_AXIS           = "lolap.measuresOnSecondAxis";

    public static final String MAX_AXIS_SELECTIONS_HEURISTIC                  = "lolap.maxAxisSelections";

    public static final String MAX_AXIS_SELECTIONS_IGNORE_RATIO_HEURISTIC     = "lolap.maxAxisSelectionsIgnoreRatio";

    public static final String TUPLE_STORAGE_THRESHHOLD                       = "lolap.tupleStorageThreshold";

    /**
     * This name is declared apart from MAX_AXIS_SELECTIONS_HEURISTIC and its IGNORE_RATIO sibling,
     * yet it shares their "lolap.maxAxisSelections" stem, so all three literals start with the
     * same text.
     */
    public static final String MAX_AXIS_SELECTIONS_RATIO_HEURISTIC            = "lolap.maxAxisSelectionsRatio";

    /**
     * The names from here through CAPABILITIES_NULL_POSITION_ORDER_FUNCTION all start with
     * "null.". Divide and modulo each get two names, one for each operand, so a null on either
     * side can be configured apart, while the other operators get one name each.
     */
    public static final String CAPABILITIES_NULL_VB_MATH_FUNCTION             = "null.vb.math.function";

    public static final String CAPABILITIES_NULL_COMPARISON_OPERATOR          = "null.comparison.operator";

    public static final String CAPABILITIES_NULL_BOOLEAN_OPERATOR             = "null.boolean.operator";

    public static final String CAPABILITIES_NULL_PLUS_OPERATOR                = "null.plus.operator";

    public static final String CAPABILITIES_NULL_MINUS_OPERATOR               = "null.minus.operator";

    public static final String CAPABILITIES_NULL_MULTIPLY_OPERATOR            = "null.multiply.operator";

    public static final String CAPABILITIES_NULL_DIVIDE_NUMERATOR             = "null.divide.numerator";

    public static final String CAPABILITIES_NULL_DIVIDE_DENOMINATOR           = "null.divide.denominator";

    public static final String CAPABILITIES_NULL_MODULO_DIVIDEND              = "null.modulo.dividend";

    public static final String CAPABILITIES_NULL_MODULO_DIVISOR               = "null.modulo.divisor";

    public static final String CAPABILITIES_NULL_ORDER_FUNCTION               = "null.order.function";

    public static final String CAPABILITIES_NULL_POSITION_ORDER_FUNCTION      = "null.position.order.function";

    /**
     * These four are upper-case words, not dotted names, and they follow
     * CAPABILITIES_NULL_POSITION_ORDER_FUNCTION, the only name here that mentions position. The
     * two STABLE_ELSE_ forms end in FIRST or LAST. Unlike the lower-case value words elsewhere in
     * this class, these must keep their upper case when copied.
     */
    public static final String CAPABILITIES_NULL_POSITION_FIRST               = "FIRST";

    public static final String CAPABILITIES_NULL_POSITION_LAST                = "LAST";

    public static final String CAPABILITIES_NULL_POSITION_STABLE_ELSE_FIRST   = "STABLE_ELSE_FIRST";

    public static final String CAPABILITIES_NULL_POSITION_STABLE_ELSE_LAST    = "STABLE_ELSE_LAST";

    /**
     * All four "mdx.cjs." names end in ".threshold". CAPABILITIES_MDX_MAXCELLSINMEMORY_THRESHOLD
     * leaves CJS out of its field name, but its literal still starts with "mdx.cjs.".
     */
    public static final String CAPABILITIES_MDX_CJS_NOTUPLEINDEX_THRESHOLD                = "mdx.cjs.noTupleIndex.threshold";

    public static final String CAPABILITIES_MDX_CJS_TUPLETOINDBITMAP_THRESHOLD            = "mdx.cjs.tupleToIndBitMap.threshold";

    public static final String CAPABILITIES_MDX_CJS_MAXTUPLEMATERIALIZATION_THRESHOLD     = "mdx.cjs.maxTupleMaterialization.threshold";

    public static final String CAPABILITIES_MDX_MAXCELLSINMEMORY_THRESHOLD                = "mdx.cjs.maxCellsInMemory.threshold";

    public static final String USE_NULL_FOR_NON_EXISTING_MEMBER                           = "useNullForNonExistingMember";

    /**
     * APPLY_SUPPRESSION_BEFORE_EVALUATING_EXPRESSIONS_THRESHOLD is this literal with ".threshold"
     * added, so the two read as a switch and its limit. Any prefix test on this text would also
     * match the longer one.
     */
    public static final String APPLY_SUPPRESSION_BEFORE_EVALUATING_EXPRESSIONS            = "mdx.suppression.beforeEvaluatingExpressions";

    /**
     * The field name says DATAQUERY, but the literal ends in "DataFetching".
     */
    public static final String PUSH_QUERY_CONTEXT_FOR_DATAQUERY                           = "mdx.pushQueryContextForDataFetching";

    public static final String APPLY_SUPPRESSION_BEFORE_EVALUATING_EXPRESSIONS_THRESHOLD  = "mdx.suppression.beforeEvaluatingExpressions.threshold";

    public static final String SET_ALIAS_SUPPORTED                            = "mdx.support.setalias";

    public static final String SET_REMOVE_NON_EXISTENT_TUPLES                 = "mdx.set.removeNonExistentTuples";

    public static final String MDX_LEVEL_HIERARCHY_AMBIGUITY_RESOLUTION       = "mdx.level.hierarchy.ambiguity.resolution";

    /**
     * The two constants after this name hold plain camelCase words, not dotted names. Nothing in
     * this class links them to this name beyond where they sit and their DF_TIMING field names.
     */
    public final static String CAPABILITIES_PAA_TIMING                        = "v5.postAutoAggregation.timing";

    public final static String CAPABILITIES_DF_TIMING_VIRTUAL                 = "virtualDetails";

    public final static String CAPABILITIES_DF_TIMING_REPORT                  = "reportDetails";

    /**
     * OLYMPIC_RANK_SORT_SUPPORTED is this literal with "Sort" added, so a prefix test on
     * "mdx.support.olympicRank" matches both. The "mdx.support." prefix is also shared by
     * SET_ALIAS_SUPPORTED, MDX_SUPPORT_REAGGREGATION, NAMED_SET_CACHING and NAMED_SET_DYNAMIC.
     */
    public static final String OLYMPIC_RANK_SUPPORTED                         = "mdx.support.olympicRank";
    
    public static final String OLYMPIC_RANK_SORT_SUPPORTED                         = "mdx.support.olympicRankSort";

    public static final String MDX_SUPPORT_REAGGREGATION                      = "mdx.support.reaggregationNonAdditive";

    /**
     * The DMR names from here on are camelCase with no dots, unlike the "mdx." and "v5." names
     * above. The literal two lines down says "Aggregations" in the plural, while its field says
     * AGGREGATION.
     */
    public final static String ENABLE_DMR_CUBE_REUSE                          = "enableDMRcubeReuse";

    public final static String DMR_SUMMARY_QUERY_OPTIMIZATION_LEVEL           = "dmrSummaryQueryOptimizationLevel";

    public final static String DMR_MAXIMUM_NUMBER_OF_AGGREGATION_IN_CUBE_LOADING_QUERY = "dmrMaximumNumberOfAggregationsInCubeLoadingQuery";

    public final static String ENABLE_DMR_MEMBER_STORAGE                      = "enableDMRmemberStorage";

    public static final String ONE_MEASURE_PER_SUBQUERY                       = "oneMeasurePerSubquery";

    /**
     * The three constants after this name share its field prefix and hold "always", "never" and
     * "automatic". "always" and "never" are the same text as
     * DATASOURCE_APPLIES_FILTER_BEFORE_MDX_ALWAYS and _NEVER, so a bare string value cannot show
     * which setting it belongs to.
     */
    public final static String APPLY_NESTED_LEVEL_DECORATION                  = "applyNestedLevelDecorationRules";
    public final static String APPLY_NESTED_LEVEL_DECORATION_ALWAYS          = "always";
    public final static String APPLY_NESTED_LEVEL_DECORATION_NEVER            = "never";
    public final static String APPLY_NESTED_LEVEL_DECORATION_AUTOMATIC        = "automatic";

    public final static String APPLY_RAGGED_COMPENSATION                      = "applyRaggedCompensation";

    public final static String APPLY_UNBALANCED_COMPENSATION                  = "applyUnbalancedCompensation";

    /**
     * This name also has three word constants after it. "forNonEmpty" is the only one of them not
     * shared with the APPLY_NESTED_LEVEL_DECORATION words.
     */
    public final static String DATASOURCE_APPLIES_FILTER_BEFORE_MDX           = "datasource.appliesFilterBeforeMDX";
    public final static String DATASOURCE_APPLIES_FILTER_BEFORE_MDX_ALWAYS    = "always";
    public final static String DATASOURCE_APPLIES_FILTER_BEFORE_MDX_NEVER     = "never";
    public final static String DATASOURCE_APPLIES_FILTER_BEFORE_MDX_FOR_NONEMPTY = "forNonEmpty";

    public final static String V5_SUPPRESS_NULLS_USE_MDX_NONEMPTY                     = "v5.suppress.nulls.useMDXNonEmpty";

    public final static String V5_SUPPRESS_NULLS_USE_PREAUTOAGGREGATIONMEASUREDETAILFILTER = "v5.suppress.nulls.usePreAutoAggregationMeasureDetailFilter";

    public final static String MDX_NONEMPTY_FRIENDLY          = "mdx.generateNonEmptyFriendlyMDX";

    public final static String V5_REPORTERMODE_MAXEDGEGROUPSPEREDGE = "v5.reportermode.maxEdgegroupsPerEdge";

    public final static String V5_MASTER_DETAIL_TRANSFORM           = "v5.master-detail.transform";

    public final static String RESTRIC_MULTILEVEL_OVERLAP           = "restrictMultiLevelOverlap";

    public final static String CAPABILITIES_LOAD_OTHERREPORTMEASURES_WHENLOADMEASURE = "loadOtherReportMeasuresWhenLoadMeasure";

    public static final String USE_VALID_FROM        = "use.valid.from";

    public static final String MD_THROW_INVALID_MEMBER_UNIQUE_NAME_MULTIPLE_PARENTS        = "md.throwInvalidMemberUniqueName.multipleParents";

    /**
     * Literals here start with either case: most are lower-case, but
     * "OptimizeDescendantsFunctionInSAL", "FilterPushdownMinimumSetSize", "CWADialogBoxTopN" and
     * others start upper-case. Case is part of each text and must be kept as written.
     */
    public final static String CAPABILITIES_CACHERESULTSETS = "cacheResultSets";
    
    /**
     * The "pushdown...ToRelational" literals share this start and ending.
     * PUSHDOWN_FILTER_TO_RELATIONAL, PUSHDOWN_CALCULATIONS_IN_FILTER_PUSHDOWN_TO_RELATIONAL,
     * PUSHDOWN_HEADTAIL_TO_RELATIONAL and PUSHDOWN_THROUGH_CUSTOMVALUE
     * ("pushdownCustomValueToRelational") follow the same pattern further down.
     */
    public static final String PUSHDOWN_EXT_AGGREGATES_TO_RELATIONAL = "pushdownExtAggregatesToRelational";

    public static final String ENABLE_PUSHDOWN_THROUGH_CUSTOMSET = "enablePushdownThroughCustomSet";

    public static final String PUSHDOWN_TOPBOTTOMCOUNT_TO_RELATIONAL = "pushdownTopBottomCountToRelational";
    public static final String PUSHDOWN_TOPPERCENTSUM_TO_RELATIONAL = "pushdownTopPercentSumToRelational";

    /**
     * Processing filter functions (like FILTER, HEAD, TAIL etc.) based on their position relative to
     * gather calculation.
     */
    public final static String PUSHDOWN_FILTER_TO_RELATIONAL         = "pushdownFilterToRelational";

    public final static String PUSHDOWN_CALCULATIONS_IN_FILTER_PUSHDOWN_TO_RELATIONAL = "pushdownCalculationsInFilterPushdownToRelational";

    public final static String PUSHDOWN_HEADTAIL_TO_RELATIONAL = "pushdownHeadTailToRelational";

    public final static String OPTIMIZEDESCENDANTSFUNCTIONINSAL = "OptimizeDescendantsFunctionInSAL";
    
    public final static String CONVERTINDEXTOLEVEL_IN_ANCDESCFUNC = "convertIndexToLevelInAncDescFunc";

    /**
     * This name and the two coalesce names below all end in "InPushDownMode" with a capital D,
     * whereas the "pushdown...ToRelational" literals write "pushdown" as one lower-case word.
     */
    public final static String ENABLE_FILTERSET_PUSHDOWN_MODE = "enableFilterSetInPushDownMode";

    public final static String ENABLE_COALESCE_RANK_PUSHDOWN_MODE =
                               "enableCoalesceRankInPushDownMode";

    public final static String ENABLE_COALESCE_FILTER_PUSHDOWN_MODE =
                               "enableCoalesceFilterInPushDownMode";

    /**
     * This is the only literal under "mdx.mdqs.". It spells "Behavior", while the field name
     * spells BEHAVIOUR.
     */
    public final static String MDQS_NULL_EXP_BEHAVIOUR = "mdx.mdqs.NullExpressionBehavior";

    /**
     * This name and FILTER_PUSHDOWN_MINIMUM_SET_SIZE both end in "MinimumSetSize", but only the
     * filter literal starts with an upper-case letter.
     */
    public final static String TOPBOTTOMCOUNT_PUSHDOWN_MINIMUM_SET_SIZE =
                               "topBottomCountPushdownMinimumSetSize";

    public final static String FILTER_PUSHDOWN_MINIMUM_SET_SIZE = "FilterPushdownMinimumSetSize";

    /** refresh member property of dmr member source*/
    public final static String ENABLE_INCREMENTAL_MEMBER_LOADING = "enableIncrementalMemberLoading";

    /**
     * The DMR and LOLAP result-set cache sizes are separate names that share the
     * "ResultSetCacheSize" ending, so each can be set without the other.
     */
    public final static String DMR_RESULTSET_CACHE_SIZE = "dmrResultSetCacheSize";

    public final static String LOLAP_RESULTSET_CACHE_SIZE = "lolapResultSetCacheSize";
    
    /** Threshold till which we restrict members */
    public final static String RESTRICTION_MEMBERS_COUNT_THRESHOLD = "restrictionMembersCountThreshold";
    
    /** Threshold for number of levels to include for multi-level fetch **/
    public final static String DMR_LEVEL_COUNT_THRESHOLD            = "dmrNumberOfLevelsToIncludeInMultipleLevelFetch";

    public final static String ENABLE_FIRST_LAST_AGGREGATES_RULES   = "enableFirstLastAggregateRulesMeasures";

    /**
     * This name and the next differ only in "Levels" versus "MUNs" after "queryProviderFor".
     */
    public final static String ENABLE_QUERY_PROVIDER_FOR_LEVELS     = "queryProviderForLevels";

    public final static String ENABLE_QUERY_PROVIDER_FOR_MUNS       = "queryProviderForMUNs";

    public final static String ENABLE_FORCE_MUN_VALIDATION_AT_EXECUTION = "forceMUNvalidationAtExecution";

    public final static String DATASOURCE_APPLIES_IMPLICIT_NONEMPTY = "mdx.suppression.DatasourceAppliesImplicitNonEmpty";

    public final static String USE_MDX_TO_FETCH_MEMBERS             = "useMDXToFetchMembers";

    /**
     * The field name says SAMER, but the literal reads "blockingFetchingSameCells".
     * BLOCK_PREPLAN_SAME_METADATAOBJECTS below starts its literal with "blocking" as well.
     */
    public final static String BLOCK_FETCH_SAMER_CELLS              = "blockingFetchingSameCells";

    public final static String NAMED_SET_CACHING                     = "mdx.support.namedSetCaching";

    public final static String NAMED_SET_DYNAMIC                     = "mdx.support.namedSetDynamic";

    public final static String BLOCK_PREPLAN_SAME_METADATAOBJECTS    = "blockingPrePlanSameMetaDataObjects";

    public final static String STITCH_MULTIHIER_LEVELS_NOMEASURE_IN_REPORT = "stitchMultiHierLevelsForReportWithoutMeasure";

    public final static String REPLACE_ADDITION_WITH_SUM             = "mdx.replaceAdditionOperatorWithSUM";

    public final static String MIN_EXCESS_TUPLES_FOR_SPLIT_QUERY     = "lolap.minExcessTuplesForSplitQuery";

    public final static String EXCESS_TUPLES_RATIO_FOR_SPLIT_QUERY   = "lolap.excessTuplesRatioForSplitQuery";
    /**
     * Both names on these lines mention preloading, but this literal starts lower-case and
     * CELLFETCHINGAFTERPRELOAD's starts upper-case.
     */
    public final static String PRELOADCELL_COUNTTHRESHOLD            = "preLoadCellCountThreshold";
    public final static String CELLFETCHINGAFTERPRELOAD              = "CellFetchingAfterPreloading";

    public final static String SINGLEQUERY_LOADCUBE                  = "enablePreLoadCubeWithSingleSubQuery";

    /**
     * This literal and THROW_LARGELEVEL_NO_FACTDRIVEN_LOADING's both end in
     * "ForLevelOOMLargerThan" and both start upper-case.
     */
    public final static String PUSHDOWN_THROUGH_CUSTOMSET_LEVEL_OOM  = "PushdownThroughCustomSetForLevelOOMLargerThan";

    public final static String PUSHDOWN_THROUGH_CUSTOMVALUE = "pushdownCustomValueToRelational";

    public final static String ENABLE_UNIQUE_LEVEL_SUPPORT  = "enableUniqueLevelSupport";

    public final static String EXPAND_RELATIVEFUNCTION_CUBE_NOTREUSE        = "expandRelativeFunctionCubeNotReuse";

    public final static String LOAD_LEVELPROPWITHMEMBER_BKPROPDIFFTABLE     = "loadLevelPropertyWithMember";
    
    public static final String THROW_LARGELEVEL_NO_FACTDRIVEN_LOADING       =  "ThrowNoFactDrivenLoadingForLevelOOMLargerThan";
    
    public static final String CUSTOMSET_USE_TOPN                           =  "CustomSetUseTopN";
    
    public static final String RESORT_HIERARCHY_SEARCH                      =  "ReSortMembersFromHierarchySearch";
    
    public static final String ENABLE_PRELOADCUBE_DURING_PUSHDOWN = "enablePreLoadCubeDuringPushdown";

    public static final String CWA_DIALOGBOX_TOPN  = "CWADialogBoxTopN";

    public final static String ENABLE_RELATIONAL_MATH_OPERATOR = "enableRelationalMathOperator";

    public final static String MAX_MEMBERS_SUBQUERY_DETAILFILTER ="maxMembersInSubQueryDetailFilter";

    /**
     * Like most names near the end of this class, these two are camelCase literals with no dots or
     * group prefix.
     */
    public final static String KEEP_DIMENSION_SHORTCUT_IN_MODEL_CALCULATION ="keepDimensionShortcutInModelCalculation";
    public final static String DECOMPOSE_DMR_CALCULATED_MEASURE = "decomposeDMRCalculatedMeasure";

    public final static String DISABLE_BRIDGE ="disableBridge";

    public final static String CONTEXT_DEPENDENT_IGNORE_NULLS_AGGREGATE_RULE = "contextDependentIgnoreNullsAggregateRule";
}

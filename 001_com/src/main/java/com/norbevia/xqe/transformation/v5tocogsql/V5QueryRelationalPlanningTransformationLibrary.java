/*
 * Registers, for one TransformationLibrary, the numbered passes that turn a V5 query into a
 * relational RQP query and then rewrite and optimize that query, with pass numbers from 1 up to
 * HIGHEST_PASS_NUMBER. Each pass has an int constant and usually a display-name constant; the
 * constructor gives the pass range to the base class and then records display names through
 * assignPassName, which is called with literal text rather than the constants.
 * buildTransformationLibrary fills the inherited transformations list in two groups: V5-to-RQP
 * transformations first, then optimization transformations. Some transformations receive int
 * arrays naming the passes they belong to, so one class, such as the security-filter conversion,
 * is tied to passes 32, 47 and 112.
 */
package com.norbevia.xqe.transformation.v5tocogsql;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.decomposition.CleanupV5Queries;
import com.norbevia.xqe.transformation.decomposition.RemoveSubqueryReference;
import com.norbevia.xqe.transformation.relational.decoration.InitializeGroupedV5ValueSetDecoration;
import com.norbevia.xqe.transformation.relational.decoration.InitializeUnGroupedV5ValueSetDecoration;
import com.norbevia.xqe.transformation.v5.ApplyDeMorgansLaws;
import com.norbevia.xqe.transformation.v5.ApplyInvolutionLaw;
import com.norbevia.xqe.transformation.v5.BindV5Parameter;
import com.norbevia.xqe.transformation.v5.BindV5ParameterWithNoDataType;
import com.norbevia.xqe.transformation.v5.CollectV5Parameters;
import com.norbevia.xqe.transformation.v5.ConvertV5EqualsNullToIsNull;
import com.norbevia.xqe.transformation.v5.ConvertV5InRangeToCondition;
import com.norbevia.xqe.transformation.v5.ConvertV5NotEqualsNullToNotIsNull;
import com.norbevia.xqe.transformation.v5.RemoveOptionalFilterWithIgnoredParameter;
import com.norbevia.xqe.transformation.v5.ReplaceV5BoundParameterWithParameterValue;
import com.norbevia.xqe.transformation.v5.binding.BindV5MemberUniqueName;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5.binding.BindV5ValueUniqueName;
import com.norbevia.xqe.transformation.v5.binding.ExtractCrossJoinIntoProduct;
import com.norbevia.xqe.transformation.v5.binding.SetDataItemCustomFormatProperty;
import com.norbevia.xqe.transformation.v5.binding.ThrowExceptionForInvalidQueryItems;
import com.norbevia.xqe.transformation.v5.binding.UpdateV5GenericFunctionDatatype;
import com.norbevia.xqe.transformation.v5.valueuniquename.ConvertVUNToLiteral;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.AddForReportScopeOrRemoveAgg;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.AggregateThenJoin;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplySamplingQueryHintToTables;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.AvoidDoubleCountingItemNormalization;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.AvoidDoubleCountingOfDetAttribute;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.BuildJoinPlan;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.BuildRQPMetadataInstances;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertDetailFilterToSummaryFilter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertEmbeddedFilterForDynamicQSToDetail;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertJoinExpressionToFilter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertRQPFactQueryToRQPQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertSecurityFiltersForQSToDetail;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.EvaluateModuleLocalCache;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.UnwindV5BoundMultipartIdentifier;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CheckCaseDataTypesCompatibility;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ConnectToRelationalDatabase;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceCalcsWithReferences;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AddNonProjectedGroupingColumnForAutoSummaryFalse;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AddNonProjectedMUNDataItemForDistinct;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AddUnprojectedDataItemReferenceExpression;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.AdjustRQPSortBasedOnV5GroupSort;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ApplyAggregateAttributeOnDataItem;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ApplyAggregateAttributeOnRQPDataItem;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ApplyRollupAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge.ApplyAggregatesAcrossBridge;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge.ApplySummaryFilterAcrossBridge;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge.ConvertRQPBridgeTabularQueryToRQPQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge.DistributeProjectionsInBridgeFactQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge.InitializeBridgeQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.Bridge.WrapBridgeQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.CanReuseMasterDetailFilter;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.CheckUnresolvedPrompts;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ComputeOOMforRelationalCrossTab;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ConvertFunctionAggregateToStandardAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ConvertNestedGenericFunctionToStdAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.CopyV5FiltersToRQPQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.CreateSubQueryForWindowAggrWithIncompatibleForClause;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DetectAggregateThatCanNotBeAppliedInMultiFactQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DetectMultiFactOperationsInvolvingDetailItems;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DetectNoOpAggregates;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DetectSummaryFilterWithForClauseAndLevel;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DistributeAggregatesInAppropriateSubQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DistributeFiltersInFactQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DistributeProjectionsInFactQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DistributeRunningMovingAnalyticAggregatesToSubquery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DropExplicitForClauseContainingLiteralOnly;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.CreateV5QueryForDynamicSQS;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.DistributeDynamicGroupingColumnAndFilterInDSQS;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.ExpandAutoForClauseForOlapAggregates;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.GenerateQRDForDynamicSQSQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.RemoveRedundantProjectionsInDynamicSQS;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.DynamicSQS.UnwindDynamicSQS;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.GenerateFilterSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.InitializeFactManager;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.InitializeRelationalDataItemDependency;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveAnalyticFromLLSQ;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveDetailFiltersToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveFooterItemsToFooterQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveGroupingItemsToSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MoveRollupExprsHavingOnlyRefItems;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.NagSortWarning;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.OrderRelationalGroupBodyV5DataItemRefForShowAll;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PrepareDatabaseConnections;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessDataItemRefInValueSet;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessNoOpAggregates;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessNonProjectedSortItems;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ProcessStdAggregatesInGroupBy;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PullOutAnalyticFunctionWithDifferentOperandScopes;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PullOutFooterProjectionsToApplyRollupAggAfterSummaryFilter;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PushAggregateToOperandToAvoidStitchingTQandSQ;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PushDetailCaseAndIfExpressionToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PushDetailExpressionToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PushExprContainsDetailAndAggregateExprToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PushFilterOnUnProjectedItem;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.PutForClauseItemsInMinOrGroupByForAnalyticFunctions;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RefineCollapsibleDetailQueryExpression;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ReplaceQRDWithRQPQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ResolveDataItemReference;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ResolveDataItemReferenceAutomaticAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ResolveDataItemReferenceCalculateAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ResolveResultFormat;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.RewriteTabularReferencesInOutermostQueryInTermsOfLLSQ;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SetDetailContextOfV5DataItem;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SetQuerySubjectsInInitialQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SimplifyNestedStandardAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SplitSummaryQueryToAvoidCircularReference;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SplitSummaryQueryToAvoidGeneratingNestedStdAggregates;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SplitSummaryQueryToAvoidJoiningWithTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.AddSummaryDetailFiltersToSubqueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.AddSummaryFilterInvolvingDetailValueInSubQueries;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.ConvertForAutoToForExplicitInPostAggrDetailFilter;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.ConvertSummaryFiltersToDetail;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.CreateRQPSubqueryForSummaryFilters;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.PushPrefilteredAggsToSubqueryForSummaryFilters;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.PushSummaryFilterContainingDetailValueToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.RemoveSummaryFilters;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.ResolveDataItemReferenceInSummaryFilter;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.ResolveDetailExpressionInSummaryFilter;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.SummaryFilters.UpdateReferencesToLowestLevelSQ;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.TransformTypedInAtClauseToInnerForClause;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.UnwindModuleJoinsReferencingPackages;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.UpdateExplicitForClauseOfAnalyticAndRunningMovingFunctions;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ValidateProcessingHasCompleted;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.CollapseUngroupedLowestLevelSQ;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.CreateLowestLevelSummaryQuery;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.CreateSummaryQueryToAvoidDoubleCounting;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.GenerateColumnDependency;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.GenerateDistinctForOuterQuery;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.JoinSummaryQueries;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.OptimizePushdownQuery;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.PushAggregateToTabularQueryForAutoFalse;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.PushMedianOverDetailValueExprToTabularQuery;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RemoveRedundantProjectionsInSubQueries;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RemoveRedundantRQPSubqueries;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RemoveUnreferencedProjectionsInSubqueryForSummaryFilter;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.ReplaceRefsToTQWithRefToLowestLevelSQ;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteAggregateToAvoidDoubleCounting;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteAggregateToAvoidDoubleCountingOData;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteAvgInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteCountInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteDistinctAggregateInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteGroupingColumnsInTermsOfLowestLevelSQ;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteMaxMinSumInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteNestedAggrContainingForClauseToAvoidDoubleCounting;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteNestedMaxMinSum;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteStdevVarInTermsOfLowestScope;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteSummariesAsWindowedAggregates;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.RewriteTabularReferencesInTermsOfSummaryQuery;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.SetAggregateTypeInFeedback;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.SetCanRewriteFootersInTermsOfLowestLevel;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.SetLowestLevelSummaryQueryProperty;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.SetRQPDataItemIsNullableForLowestLevelSummaryQuery;
import com.norbevia.xqe.transformation.v5tocogsql.optimization.SplitSummaryQueryWithRefsToSQAndTQ;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Represents a library of transformations for generating a SQL query from a V5Query.
 */
public class V5QueryRelationalPlanningTransformationLibrary extends TransformationLibrary {

    /**
     * Sits one below the first real pass; every numbered pass constant and every assignPassName
     * call in this library uses a value from 1 to 126, so 0 never names a pass here.
     */
    public static final int LOWEST_PASS_NUMBER = 0; // pass starts at 1.

    /**
     * Equals the number of the first V5-to-RQP pass, 1, which is also the value shared by the
     * dynamic summary query subject constants just below; a caller wanting the whole library would
     * give the constructor a starting pass no higher than this.
     */
    public static final int RQP_V5QUERY_TO_RQPQUERY_START_PASS_NUMBER = 1;

    /**
     * Two constants share pass 1: this unwind pass and the create-V5-query pass below;
     * assignPassName(1, ...) is called with the unwind text only.
     */
    public static final int RQP_V5QUERYTORQPQUERY_UNWIND_DYNAMIC_SQS_NUMBER = 1;
    public static final String RQP_V5QUERYTORQPQUERY_UNWIND_DYNAMIC_SQS_NAME = "Unwind dynamic summary query subjects";

    /**
     * Holds the same number, 1, as the unwind constant, so both names refer to a single pass
     * number; its name text is not among the assignPassName calls in the constructor path.
     */
    public static final int RQP_V5QUERYTORQPQUERY_CREATE_V5QUERY_FOR_DYNAMIC_SQS_NUMBER = 1;
    public static final String RQP_V5QUERYTORQPQUERY_CREATE_V5QUERY_FOR_DYNAMIC_SQS_NAME = "Create V5 query for dynamic SQS";

    /**
     * Passes 2 to 5 cover the dynamic summary query subject work in numeric order: distribute
     * grouping columns and filters (2), remove duplicate static columns (3), expand AUTO FOR
     * clauses (4) and generate the QRD (5), which places QRD generation below pass 6, where a QRD
     * is replaced with an RQPQuery.
     */
    public static final int RQP_V5QUERYTORQPQUERY_DISTRIBUTE_DYNAMIC_EXPR_IN_DSQS_PASS_NUMBER = 2;
    public static final String RQP_V5QUERYTORQPQUERY_DISTRIBUTE_DYNAMIC_EXPR_IN_DSQS_PASS_NAME = "Distribute grouping columns and filters in dynamic SQS";

    public static final int REMOVE_DUPLICATE_STATIC_COLUMNS_PASS_NUMBER = 3;
    public static final String REMOVE_DUPLICATE_STATIC_COLUMNS_PASS_NAME = "Remove duplicate static grouping columns in dynamic SQS query";

    public static final int EXPAND_FOR_CLAUSE_DYNAMIC_SQS_PASS_NUMBER = 4;
    public static final String EXPAND_FOR_CLAUSE_DYNAMIC_SQS_PASS_NAME = "Expand AUTO FOR clause for olap aggregates in dynamic SQS";

    public static final int GENERATE_QRD_FOR_DYNAMIC_SQS_PASS_NUMBER = 5;
    public static final String GENERATE_QRD_FOR_DYNAMIC_SQS_PASS_NAME = "Generate QRD for dynamic SQS queries";

    /**
     * Pass 6 follows the dynamic SQS passes; its name text matches the assignPassName(6, ...)
     * call.
     */
    public static final int RQP_V5QUERYTORQPQUERY_REPLACEQRD_PASS_NUMBER = 6;
    public static final String RQP_V5QUERYTORQPQUERY_REPLACEQRD_PASS_NAME = "Replace QRD with RQPQuery";

    /**
     * Pass 7 is named for issuing a warning when a summary filter carries both a FOR clause and a
     * level; the name is only a label and says nothing about how the warning is produced.
     */
    public static final int RQP_ISSUE_WARNING_SUMMARYFILTER_FORCLAUSE_LEVEL_PASS_NUMBER = 7;
    public static final String RQP_ISSUE_WARNING_SUMMARYFILTER_FORCLAUSE_LEVEL_PASS_NAME = "Issue warning for summary filter with for clause and level";

    /**
     * The number constant and the name constant of pass 8 use different wording (detail context on
     * the data item versus aggregation operators for detail scope); assignPassName(8, ...)
     * receives the name constant's text.
     */
    public static final int RQP_V5QUERYTORQPQUERY_ADJUSTDETAILCONTEXTONDATAITEM_PASS_NUMBER = 8;
    public static final String RQP_V5QUERYTORQPQUERY_ADJUSTAGGREGATEFORDETAILSCOPE_PASS_NAME = "Adjust aggregation operators for detail scope.";

    /**
     * Pass 9 resolves data item references; the three ResolveDataItemReference transformations
     * registered in the V5 group are built without a pass array, so this library does not tie them
     * to a number directly.
     */
    public static final int RQP_V5QUERYTORQPQUERY_RESOLVEDIREFS_PASS_NUMBER = 9;
    public static final String RQP_V5QUERYTORQPQUERY_RESOLVEDIREFS_PASS_NAME = "Resolve data item references.";

    /**
     * Pass 10's name text is the bare class name used in the CleanupV5Queries registration.
     */
    public static final int V5QUERY_CLEANUP_QUERIES_PASS_NUMBER = 10;
    public static final String V5QUERY_CLEANUP_QUERIES_PASS_NAME = "CleanupV5Queries";

    public static final int RQP_V5QUERYTORQPQUERY_PROCESSDIREFINVALUESET_PASS_NUMBER = 11;
    public static final String RQP_V5QUERYTORQPQUERY_PROCESSDIREFINVALUESET_PASS_NAME = "ProcessDataItemRefInValueSet";

    /**
     * Pass 12 handles sort items that are not projected, by its name adding them to the projection
     * and group-by lists; ProcessNonProjectedSortItems is registered without a pass array.
     */
    public static final int RQP_V5QUERYTORQPQUERY_PROCESSNONPROJECTEDSORTITEMS_PASS_NUMBER = 12;
    public static final String RQP_V5QUERYTORQPQUERY_PROCESSNONPROJECTEDSORTITEMS_PASS_NAME = "Add non-projected sort items into projection and group-by lists.";

    /**
     * Pass 13 copies both detail and summary filters, and the summary-filter passes later in the
     * numbering (81 to 86) depend on those filters being on the RQPQuery.
     */
    public static final int RQP_V5QUERYTORQPQUERY_COPYV5FILTERSTORQP_PASS_NUMBER = 13;
    public static final String RQP_V5QUERYTORQPQUERY_COPYV5FILTERSTORQP_PASS_NAME = "Copy V5 Detail and Summary Filters to RQPQuery";

    /**
     * Pass 14 is the first of two numbers with this name text; the second,
     * RQP_GENERATE_FILTER_SUBQUERY_PASS_NUMBER2 at 77, has no name constant of its own, and
     * assignPassName(77, ...) repeats the text of pass 14.
     */
    public static final int RQP_GENERATE_FILTER_SUBQUERY_PASS_NUMBER = 14;
    public static final String RQP_GENERATE_FILTER_SUBQUERY_PASS_NAME = "Generates the ANY, ALL, or IN filter expression to be a subquery";

    /**
     * Pass 15 decides whether a master-detail detail query can be optimized;
     * CanReuseMasterDetailFilter is registered without a pass array.
     */
    public static final int RQP_CAN_DETAIL_QUERY_BE_OPTIMIZE_NUMBER = 15;
    public static final String RQP_CAN_DETAIL_QUERY_BE_OPTIMIZE_NAME = "Determines if a detail query from master-detail can be optimized";

    public static final int RQP_V5QUERYTORQPQUERY_APPLYAGGREGATEATTR_ON_RQPDATAITEM_PASS_NUMBER = 16;
    public static final String RQP_V5QUERYTORQPQUERY_APPLYAGGREGATEATTR_ON_RQPDATAITEM_PASS_NAME = "Apply Aggregate Attribute on RQPDataItem";

    /**
     * Pass 17's rollup aggregate work comes after pass 16, which applies the aggregate attribute
     * on RQP data items.
     */
    public static final int RQP_V5QUERYTORQPQUERY_APPLYROLLUPAGGR_PASS_NUMBER = 17;
    public static final String RQP_V5QUERYTORQPQUERY_APPLYROLLUPAGGR_PASS_NAME = "Apply Rollup Aggregate";

    /**
     * Pass 18 checks CaseWhen and Lookup data types; CheckCaseDataTypesCompatibility is registered
     * without a pass array.
     */
    public static final int RQP_CHECK_CASEWHEN_LOOKUP_DATATYPE_PASS_NUMBER = 18;
    public static final String RQP_CHECK_CASEWHEN_LOOKUP_DATATYPE_PASS_NAME = "Check V5 CaseWhen and Lookup data types compatibilities.";

    public static final int RQP_V5QUERYTORQPQUERY_ADJUSTSORT_PASS_NUMBER = 19;
    public static final String RQP_V5QUERYTORQPQUERY_ADJUSTSORT_PASS_NAME = "Adjust sorting";

    /**
     * Pass 20 and pass 25 (the "pass 2" constants) both go into one int array given to
     * TransformTypedInAtClauseToInnerForClause, so one instance serves both numbers.
     */
    public static final int RQP_V5QUERYTORQPQUERY_TRANSFORMTYPEDINATCLAUSETOINNERFORCLAUSE_PASS_NUMBER = 20;
    public static final String RQP_V5QUERYTORQPQUERY_TRANSFORMTYPEDINATCLAUSETOINNERFORCLAUSE_PASS_NAME = "TransformTypedInAtClauseToInnerForClause";

    /**
     * Pass 21 and pass 28 share ConvertFunctionAggregateToStandardAggregate: 21 for query
     * expressions and 28 for model expressions, per their names.
     */
    public static final int RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGR_PASS_NUMBER = 21;
    public static final String RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGR_PASS_NAME = "Convert function Aggregate to regular aggregate.";

    public static final int RQP_V5QUERYTORQPQUERY_SETQUERYSUBJECTSINQUERY_NUMBER = 22;
    public static final String RQP_V5QUERYTORQPQUERY_SETQUERYSUBJECTSINQUERY_NAME = "Set query subjects in the initial query";

    public static final int RQP_V5QUERYTORQPQUERY_RESOLVE_FORMAT_PASS_NUMBER = 23;
    public static final String RQP_V5QUERYTORQPQUERY_RESOLVE_FORMAT_PASS_NAME = "Resolve format of result";

    /**
     * Pass 24 is the first of three numbers, with 46 and 99, used by the bound multipart
     * identifier unwinding and binding transformations; the same trio also appears in the
     * equals-null and not-equals-null conversions.
     */
    public static final int RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER = 24;
    public static final String RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NAME = "Unwind V5BoundMultipartIdentifiers to dynamic query subjects";

    /**
     * Second number for the typed IN/AT clause transformation, five passes after the first (20 to
     * 25).
     */
    public static final int RQP_V5QUERYTORQPQUERY_TRANSFORMTYPEDINATCLAUSETOINNERFORCLAUSE_PASS_NUMBER2 = 25;
    public static final String RQP_V5QUERYTORQPQUERY_TRANSFORMTYPEDINATCLAUSETOINNERFORCLAUSE_PASS_NAME2 = "TransformTypedInAtClauseToInnerForClause (pass 2)";

    /**
     * Pass 26 turns a format function into a data item property; SetDataItemCustomFormatProperty
     * is registered without a pass array.
     */
    public static final int RQP_V5QUERYTORQPQUERY_SETFORMATPROPERTY_PASS_NUMBER = 26;
    public static final String RQP_V5QUERYTORQPQUERY_SETFORMATPROPERTY_PASS_NAME = "Convert a format function into a dataItem property";

    /**
     * Pass 27 converts a detail filter to a summary filter, well before the summary-filter
     * subquery passes 81 to 86.
     */
    public static final int RQP_V5QUERYTORQPQUERY_CONVERTDETAILFILTERTOSUMMARYFILTER_PASS_NUMBER = 27;
    public static final String RQP_V5QUERYTORQPQUERY_CONVERTDETAILFILTERTOSUMMARYFILTER_PASS_NAME = "Convert RQP V5 detail filter to summary filter.";

    public static final int RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINMODELEXP_PASS_NUMBER = 28;
    public static final String RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINMODELEXP_PASS_NAME = "Convert function aggregate in model expressions to regular aggregate.";

    /**
     * Pass 29 is the only pass number given to UnwindModuleJoinsReferencingPackages.
     */
    public static final int RQP_UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NUMBER = 29;
    public static final String RQP_UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NAME = "Unwind module joins that reference packages.";

    /**
     * Pass 30 initializes the fact manager, ahead of the fact-query distribution passes 35 and 36
     * and the fact-query conversion at 42.
     */
    public static final int RQP_V5QUERYTORQPQUERY_INITIALIZEFACTMANAGER_PASS_NUMBER = 30;
    public static final String RQP_V5QUERYTORQPQUERY_INITIALIZEFACTMANAGER_PASS_NAME = "Initialize RQPFactManager";

    /**
     * Pass 31 detects aggregates that cannot be applied in a multi-fact query; its detector is
     * registered without a pass array.
     */
    public static final int RQP_V5QUERYTORQPQUERY_DETECTAGGREGATECANNOTBEAPPLIEDINMFQ_PASS_NUMBER = 31;
    public static final String RQP_V5QUERYTORQPQUERY_DETECTAGGREGATECANNOTBEAPPLIEDINMFQ_PASS_NAME = "Detect aggregates that can not be applied in multi-fact query";

    /**
     * First of three security-filter conversion passes (32, 47, 112); all three go to one
     * ConvertSecurityFiltersForQSToDetail instance.
     */
    public static final int RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NUMBER = 32;
    public static final String RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NAME = "Convert Security Model Filters for Dynamic or asView";

    /**
     * First of three embedded-filter conversion passes (33, 48, 113), each directly after the
     * matching security-filter pass (32, 47, 112).
     */
    public static final int RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NUMBER = 33;
    public static final String RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NAME = "Convert Embedded Model Filters for Dynamic";

    public static final int RQP_V5QUERYTORQPQUERY_REFINE_COLLAPSIBLE_DETAILQUERY_EXPRESSION_PASS_NUMBER = 34;
    public static final String RQP_V5QUERYTORQPQUERY_REFINE_COLLAPSIBLE_DETAILQUERY_EXPRESSION_PASS_NAME = "Refine collapsible detail query expression";

    /**
     * Passes 35 and 36 distribute projections and then filters into fact queries; assignPassName
     * is called for 36 after 37 to 40, but each call is keyed by number, not by call position.
     */
    public static final int RQP_V5QUERYTORQPQUERY_DISTRIBUTEPROJECTIONS_PASS_NUMBER = 35;
    public static final String RQP_V5QUERYTORQPQUERY_DISTRIBUTEPROJECTIONS_PASS_NAME = "Distribute projections in fact queries";

    public static final int RQP_V5QUERYTORQPQUERY_DISTRIBUTEFILTERS_PASS_NUMBER = 36;
    public static final String RQP_V5QUERYTORQPQUERY_DISTRIBUTEFILTERS_PASS_NAME = "Distribute filters in fact queries";

    /**
     * Passes 37 to 40 handle bridge queries in numeric order: initialize, wrap, apply the summary
     * filter across the bridge, then apply aggregates across it.
     */
    public static final int RQP_V5QUERYTORQPQUERY_INITIALIZEBRIDGEQUERIES_PASS_NUMBER = 37;
    public static final String RQP_V5QUERYTORQPQUERY_INITIALIZEBRIDGEQUERIES_PASS_NAME = "Initialize Bridge Queries";

    public static final int RQP_V5QUERYTORQPQUERY_WRAPBRIDGEQUERY_PASS_NUMBER = 38;
    public static final String RQP_V5QUERYTORQPQUERY_WRAPBRIDGEQUERY_PASS_NAME = "Wrap Bridge Query";

    public static final int RQP_V5QUERYTORQPQUERY_APPLYSUMMARYFILTERACROSSBRIDGE_PASS_NUMBER = 39;
    public static final String RQP_V5QUERYTORQPQUERY_APPLYSUMMARYFILTERACROSSBRIDGE_PASS_NAME =
            "Apply Summary Filter Across Bridge";

    public static final int RQP_V5QUERYTORQPQUERY_APPLYAGGREGATESACROSSBRIDGE_PASS_NUMBER = 40;
    public static final String RQP_V5QUERYTORQPQUERY_APPLYAGGREGATESACROSSBRIDGE_PASS_NAME =
            "Apply Aggregates Across Bridge";

    /**
     * Pass 41 detects multi-fact operations that involve detail items;
     * DetectMultiFactOperationsInvolvingDetailItems is registered without a pass array.
     */
    public static final int RQP_V5QUERYTORQPQUERY_DETECT_MULTIFACT_OPERATIONS_ON_DETAILITEMS_PASS_NUMBER = 41;
    public static final String RQP_V5QUERYTORQPQUERY_DETECT_MULTIFACT_OPERATIONS_ON_DETAILITEMS_PASS_NAME =
            "Detect Multifact Operations on Detail Items";

    /**
     * Pass 42 converts an RQPFactQuery to an RQPQuery, after the fact and bridge passes from 30 to
     * 41.
     */
    public static final int RQP_QUERYFORMULATION_CONVERTRQPFACTQUERYTORQPQUERY_PASS_NUMBER = 42;
    public static final String RQP_QUERYFORMULATION_CONVERTRQPFACTQUERYTORQPQUERY_PASS_NAME =
            "Convert RQPFactQuery to RQPQuery";

    /**
     * Shares number 43 with the move-grouping-items constant below; assignPassName(43, ...) is
     * called with the move-grouping text first and with the nag-sort text later, from the
     * optimization naming method.
     */
    public static final int RQP_NAG_SORT_WARNING_PASS_NUMBER = 43;
    public static final String RQP_NAG_SORT_WARNING_PASS_NAME = "Nag sort warning";

    /**
     * Same value, 43, as the nag-sort-warning constant above.
     */
    public static final int RQP_V5QUERYTORQPQUERY_MOVEGROUPINGITEMS_PASS_NUMBER = 43;
    public static final String RQP_V5QUERYTORQPQUERY_MOVEGROUPINGITEMS_PASS_NAME = "Move grouping items to sub-query";

    /**
     * Shares number 44 with the constant for moving an expression with detail and aggregate parts
     * to the tabular query; the group-by aggregate processing has two more numbers, 51 and 60.
     */
    public static final int RQP_V5QUERYTORQPQUERY_PROCESSAGGRINGROUPBY_PASS_NUMBER1 = 44;
    public static final String RQP_V5QUERYTORQPQUERY_PROCESSAGGRINGROUPBY_PASS_NAME1 = "Process Aggregates in Group-by Pass 1";

    /**
     * Value 44 again; assignPassName(44, ...) is called first with the group-by text and then with
     * this constant's text.
     */
    public static final int RQP_V5QUERYTORQPQUERY_PUSH_EXP_CONTAINS_DETAIL_AND_AGGREGATEEXP_TOTABQUERY_PASS_NUMBER = 44;
    public static final String RQP_V5QUERYTORQPQUERY_PUSHAGGREGATEEPRCONTAINSDETAILANDAGGREGATEEXP_TOTABQUERY_PASS_NAME
                    = "Move expression  containing Detail and Aggregate Expression to Tabular query";

    public static final int RQP_V5QUERYTORQPQUERY_MOVEFOOTERITEMS_PASS_NUMBER = 45;
    public static final String RQP_V5QUERYTORQPQUERY_MOVEFOOTERITEMS_PASS_NAME = "Move footer items to footer query";

    /**
     * Second bound-identifier unwinding pass; 46 is also the only number given to
     * UpdateV5GenericFunctionDatatype.
     */
    public static final int RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER2 = 46;
    public static final String RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NAME2 = "Unwind V5BoundMultipartIdentifiers to dynamic query subjects (pass 2)";

    /**
     * Second security-filter pass, numbered 47, directly before the second embedded-filter pass at
     * 48.
     */
    public static final int RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NUMBER2 = 47;
    public static final String RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NAME2 = "Convert Embedded Model Security Filters for Dynamic or asView (pass 2)";

    public static final int RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NUMBER2 = 48;
    public static final String RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NAME2 = "Convert Embedded Model Filters for Dynamic (pass 2)";

    /**
     * Pass 49 moves detail filters to the tabular query; MoveDetailFiltersToTabularQuery is
     * registered without a pass array.
     */
    public static final int RQP_V5QUERYTORQPQUERY_MOVEFILTERS_PASS_NUMBER = 49;
    public static final String RQP_V5QUERYTORQPQUERY_MOVEFILTERS_PASS_NAME = "Move Detail Filters to tabular query";

    public static final int RQP_V5QUERYTORQPQUERY_PUSHSUMMARYFILTER_TOTABQUERY_PASS_NUMBER = 50;
    public static final String RQP_V5QUERYTORQPQUERY_PUSHSUMMARYFILTER_TOTABQUERY_PASS_NAME = "Push summary filter to tabular query";

    /**
     * Second of three group-by aggregate passes (44, 51, 60).
     */
    public static final int RQP_V5QUERYTORQPQUERY_PROCESSAGGRINGROUPBY_PASS_NUMBER2 = 51;
    public static final String RQP_V5QUERYTORQPQUERY_PROCESSAGGRINGROUPBY_PASS_NAME2 = "Process Aggregates in Group-by Pass 2";

    /**
     * Pass 52's name text keeps the spelling "stardard", and assignPassName(52, ...) repeats that
     * same text.
     */
    public static final int RQP_V5QUERYTORQPQUERY_CONVERTGENERICFUNCTIONTOSTDAGGR_PASS_NUMBER = 52;
    public static final String RQP_V5QUERYTORQPQUERY_CONVERTGENERICFUNCTIONTOSTDAGGR_PASS_NAME = "Convert nested generic function to stardard aggregate";

    /**
     * Passes 53 and 54 pair detecting and then processing no-op aggregates, registered as two
     * separate transformations.
     */
    public static final int RQP_V5QUERYTORQPQUERY_DETECTNOOPAGGREGATE_PASS_NUMBER = 53;
    public static final String RQP_V5QUERYTORQPQUERY_DETECTNOOPAGGREGATE_PASS_NAME = "Detect noop aggregates";

    public static final int RQP_V5QUERYTORQPQUERY_PROCESSNOOPAGGREGATE_PASS_NUMBER = 54;
    public static final String RQP_V5QUERYTORQPQUERY_PROCESSNOOPAGGREGATE_PASS_NAME = "Process noop aggregates";

    public static final int RQP_V5QUERYTORQPQUERY_DROPEXPLICITFORCLAUSECONTAININGLITERALONLY_PASS_NUMBER = 55;
    public static final String RQP_V5QUERYTORQPQUERY_DROPEXPLICITFORCLAUSECONTAININGLITERALONLY_PASS_NAME = "DropExplicitForClauseContainingLiteralOnly";

    /**
     * Pass 56 distributes aggregates into subqueries and pass 57 simplifies nested standard
     * aggregates.
     */
    public static final int RQP_V5QUERYTORQPQUERY_DISTRIBUTEAGGREGATES_PASS_NUMBER = 56;
    public static final String RQP_V5QUERYTORQPQUERY_DISTRIBUTEAGGREGATES_PASS_NAME = "Distribute aggregates in appropriate subqueries";

    public static final int RQP_V5QUERYTORQPQUERY_SIMPLIFYNESTED_PASS_NUMBER = 57;
    public static final String RQP_V5QUERYTORQPQUERY_SIMPLIFYNESTED_PASS_NAME = "Simplify nested standard aggregates";


    public static final int RQP_V5QUERYTORQPQUERY_CREATESUBQUERY_FORWINDOWAGG_PASS_NUMBER = 58;
    public static final String RQP_V5QUERYTORQPQUERY_CREATESUBQUERY_FORWINDOWAGG_PASS_NAME = "Create subQuery for window aggregate with incompatible explicit FOR clause";

    /**
     * Pass 59 is the first of two lowest-level summary query creations; the second, at 70, has the
     * same name text without "(first time)".
     */
    public static final int RQPQUERY_OPTIMIZATION_CREATELOWESTLEVELSQ_FIRSTTIME_PASS_NUMBER =59;
    public static final String RQPQUERY_OPTIMIZATION_CREATELOWESTLEVELSQ_FIRSTTIME_PASS_NAME= "Create lowest level grouping summary query (first time)";

    /**
     * Third and last group-by aggregate pass, one after the first creation of the lowest-level
     * summary query at 59.
     */
    public static final int RQP_V5QUERYTORQPQUERY_PROCESSAGGRINGROUPBY_PASS_NUMBER3 = 60;
    public static final String RQP_V5QUERYTORQPQUERY_PROCESSAGGRINGROUPBY_PASS_NAME3 = "Process Aggregates in Group-by Pass 3";

    /**
     * Passes 61 and 62 deal with the FOR clauses of analytic and running or moving functions:
     * first the clause is updated, then its items are put into MIN or GROUP BY.
     */
    public static final int RQP_V5QUERYTORQPQUERY_UPDATEFORCLAUSE_PASS_NUMBER = 61;
    public static final String RQP_V5QUERYTORQPQUERY_UPDATEFORCLAUSE_PASS_NAME = "Update for clause of analytic and running moving functions";

    public static final int RQP_V5QUERYTORQPQUERY_PUTFORCLAUSEITEMSINGROUPBY_PASS_NUMBER = 62;
    public static final String RQP_V5QUERYTORQPQUERY_PUTFORCLAUSEITEMSINGROUPBY_PASS_NAME = "Put FOR clause items in MIN or GROUP BY";

    /**
     * Pass 63's name text matches the ReplaceCalcsWithReferences class, registered without a pass
     * array.
     */
    public static final int RQP_V5QUERYTORQPQUERY_REPLACE_WITH_REFERENCES_PASS_NUMBER = 63;
    public static final String RQP_V5QUERYTORQPQUERY_REPLACE_WITH_REFERENCES_PASS_NAME = "ReplaceCalcsWithReferences";

    /**
     * Pass 64 pushes CASE/IF detail expressions to the tabular query, one number before the
     * general detail expression push at 65.
     */
    public static final int RQP_V5QUERYTORQPQUERY_PUSHDETAILCASEANDIFEXPRESSION_PASS_NUMBER = 64;
    public static final String RQP_V5QUERYTORQPQUERY_PUSHDETAILCASEANDIFEXPRESSION_PASS_NAME = "Push detail case/if expression in tabular query";

    public static final int RQP_V5QUERYTORQPQUERY_PUSHDETAILEXPRESSION_PASS_NUMBER = 65;
    public static final String RQP_V5QUERYTORQPQUERY_PUSHDETAILEXPRESSION_PASS_NAME = "Push detail expression in tabular query";

    /**
     * Pass 66 rewrites tabular references in the outermost query in terms of the lowest-level
     * summary query (LLSQ); no assignPassName call for 66 appears in either naming method.
     */
    public static final int RQP_V5QUERYTORQPQUERY_REWRITETABULARREFERENCESINTERMSOFLLSQ_PASS_NUMBER = 66;
    public static final String RQP_V5QUERYTORQPQUERY_REWRITETABULARREFERENCESINTERMSOFLLSQ_PASS_NAME = "Rewrite tabular references in outermost query in terms of LLSQ";

    public static final int RQP_V5QUERYTORQPQUERY_ADD_UNPROJECTED_REFERENCE_PASS_NUMBER = 67;
    public static final String RQP_V5QUERYTORQPQUERY_ADD_UNPROJECTED_REFERENCE_PASS_NAME = "Add unprojected data item reference";

    public static final int RQP_V5QUERYTORQPQUERY_MOVEROLLUPEXPRHAVINGONLYREFITEMS_PASS_NUMBER = 68;
    public static final String RQP_V5QUERYTORQPQUERY_MOVEROLLUPEXPRHAVINGONLYREFITEMS_PASS_NAME = "Move rollup expressions having only references to the outermost query";

    public static final int RQP_V5QUERYTORQPQUERY_ADDNONPROJECTEDGROUPINGCOLUMNFORDETAIL_PASS_NUMBER = 69;
    public static final String RQP_V5QUERYTORQPQUERY_ADDNONPROJECTEDGROUPINGCOLUMNFORDETAIL_PASS_NAME = "Add non-projected grouping items into projection.";


    /**
     * Second lowest-level summary query creation, numbered 70; set-lowest-level at 71 follows it.
     */
    public static final int RQPQUERY_OPTIMIZATION_CREATELOWESTLEVELSQ_PASS_NUMBER =70;
    public static final String RQPQUERY_OPTIMIZATION_CREATELOWESTLEVELSQ_PASS_NAME = "Create lowest level grouping summary query";

    /**
     * Shares number 71 with the distinct-aggregate rewrite below; assignPassName(71, ...) is
     * called with the distinct-aggregate text first and with this text later, from the
     * optimization naming method.
     */
    public static final int RQPQUERY_OPTIMIZATION_SETLOWESTLEVELSQ_PASS_NUMBER = 71;
    public static final String RQPQUERY_OPTIMIZATION_SETLOWESTLEVELSQ_PASS_NAME = "Set lowest level summary query";

    /**
     * Value 71 again, so the distinct-aggregate-of-grouping-column rewrite and the
     * set-lowest-level name share one pass number.
     */
    public static final int RQP_V5QUERYTORQPQUERY_REWRITEDISTINCTAGGREGATEOFGROUPINGCOLUMN_PASS_NUMBER = 71;
    public static final String RQP_V5QUERYTORQPQUERY_REWRITEDISTINCTAGGREGATEOFGROUPINGCOLUMN_PASS_NAME = "Rewrite distinct aggregate of grouping column in terms of lowest level summary query";

    /**
     * Pass 72's name text differs from its class, RewriteDistinctAggregateInTermsOfLowestScope, by
     * a plural "Aggregates".
     */
    public static final int RQP_V5QUERYTORQPQUERY_REWRITE_DISTINCTAGG_LOWESTSCOPE_PASS_NUMBER = 72;
    public static final String RQP_V5QUERYTORQPQUERY_REWRITE_DISTINCTAGG_LOWESTSCOPE_PASS_NAME= "RewriteDistinctAggregatesInTermsOfLowestScope";

    public static final int RQPQUERY_OPTIMIZATION_PUSHMEDIANTOTABQUERY_PASS_NUMBER = 73;
    public static final String RQPQUERY_OPTIMIZATION_PUSHMEDIANTOTABQUERY_PASS_NAME = "Push the median function over detail value expression to tabular query";

    public static final int RQP_V5QUERYTORQPQUERY_SPLITSUMMARYQUERY_PASS_NUMBER = 74;
    public static final String RQP_V5QUERYTORQPQUERY_SPLITSUMMARYQUERY_PASS_NAME = "Split summary query to avoid joining with tabular query.";

    /**
     * The number constant for 75 speaks of pushing an aggregate to avoid stitching, while its name
     * constant speaks of simplifying nested aggregates; assignPassName is not called for 75.
     */
    public static final int RQP_V5QUERYTORQPQUERY_PUSHAGGREGATE_AVOIDSTITCH_PASS_NUMBER = 75;
    public static final String RQP_V5QUERYTORQPQUERY_SIMPLIFYNESTEDAGGREGATE_AVOIDSTITCH_PASS_NAME = "SimplifyNestedStdAggregatesToAvoidStitchingTQAndSQ.";

    public static final int RQP_V5QUERYTORQPQUERY_SPLITSQ_AVOIDNESTEDAGG_PASS_NUMBER = 76;
    public static final String RQP_V5QUERYTORQPQUERY_SPLITSQ_AVOIDNESTEDAGG_PASS_NAME = "Split summary query to avoid generating nested std aggregates.";

    /**
     * Second filter-subquery number, 77; no name constant is declared for it, and
     * assignPassName(77, ...) reuses pass 14's text.
     */
    public static final int RQP_GENERATE_FILTER_SUBQUERY_PASS_NUMBER2 = 77;

    /**
     * First of two join plan passes (78 and 114); BuildJoinPlan is constructed with no arguments.
     */
    public static final int RQP_FIND_JOIN_PATH_PASS_NUMBER = 78;
    public static final String RQP_FIND_JOIN_PATH_PASS_NAME = "BuildJoinPlan";

    /**
     * Pass 79's name text is the truncated "AvoidDoubleCountingOf", passed the same way to
     * assignPassName(79, ...).
     */
    public static final int RQP_AVOID_DOUBLECOUNTING_OF_DETERMINANT_ATTRIBUTE_PASS_NUMBER = 79;

    public static final String RQP_AVOID_DOUBLECOUNTING_OF_DETERMINANT_ATTRIBUTE_PASS_NAME = "AvoidDoubleCountingOf";

    public static final int RQP_V5QUERYTORQPQUERY_CREATESUBQUERYFORDOUBLECOUNTING_PASS_NUMBER = 80;
    public static final String RQP_V5QUERYTORQPQUERY_CREATESUBQUERYFORDOUBLECOUNTING_PASS_NAME = "Create RQPSummaryQuery To Avoid Double Counting.";

    /**
     * Passes 81 to 86 form the summary-filter sequence: create the subquery, add projections,
     * convert to detail, recompute aggregates, update LLSQ references, and finally remove the
     * summary filters.
     */
    public static final int RQP_V5QUERYTORQPQUERY_CREATESUBQUERYFORSUMMARYFILTERS_PASS_NUMBER = 81;
    public static final String RQP_V5QUERYTORQPQUERY_CREATESUBQUERYFORSUMMARYFILTERS_PASS_NAME = "Create Subquery for summary filters.";

    public static final int RQP_V5QUERYTORQPQUERY_CREATEPROJFORSUMMARYFILTERONAGGRSHAREDDIM_PASS_NUMBER = 82;
    public static final String RQP_V5QUERYTORQPQUERY_CREATEPROJFORSUMMARYFILTERONAGGRSHAREDDIM_PASS_NAME = "CreateProjectionForSummaryFilterOnAggrSharedDim";

    public static final int RQP_V5QUERYTORQPQUERY_CONVERTSUMMARYFILTERSTODETAIL_PASS_NUMBER = 83;
    public static final String RQP_V5QUERYTORQPQUERY_CONVERTSUMMARYFILTERSTODETAIL_PASS_NAME = "Convert summary filters to detail filters.";

    public static final int RQP_V5QUERYTORQPQUERY_PUSHPREFILTEREDAGGSTOSUBQUERYFORSUMMARYFILTERS_PASS_NUMBER = 84;
    public static final String RQP_V5QUERYTORQPQUERY_PUSHPREFILTEREDAGGSTOSUBQUERYFORSUMMARYFILTERS_PASS_NAME = "Recompute aggregates for summary filters.";

    public static final int RQP_V5QUERYTORQPQUERY_UPDATELLSQREFS_PASS_NUMBER = 85;
    public static final String RQP_V5QUERYTORQPQUERY_UPDATELLSQREFS_PASS_NAME = "Update references to lowest-level summary query.";

    public static final int RQP_V5QUERYTORQPQUERY_REMOVESUMMARYFILTERS_PASS_NUMBER = 86;
    public static final String RQP_V5QUERYTORQPQUERY_REMOVESUMMARYFILTERS_PASS_NAME = "Remove summary filters.";

    /**
     * Pass 87 initializes decoration; the grouped and ungrouped V5 value set decoration
     * initializers are registered without pass arrays.
     */
    public static final int RQP_INITIALIZE_DECORATION_PASS_NUMBER = 87;
    public static final String RQP_INITIALIZE_DECORATION_PASS_NAME = "Initialize Decoration";

    public static final int RQPQUERY_OPTIMIZATION_COLLAPSEUNGROUPEDLLSQ_PASS_NUMBER = 88;
    public static final String RQPQUERY_OPTIMIZATION_COLLAPSEUNGROUPEDLLSQ_PASS_NAME = "Collapse ungrouped lowest-level summary query";

    public static final int RQPQUERY_OPTIMIZATION_REWRITEGROUPINGCOLUMNS_PASS_NUMBER = 89;
    public static final String RQPQUERY_OPTIMIZATION_REWRITEGROUPINGCOLUMNS_PASS_NAME = "Rewrite grouping columns";

    /**
     * Pass 90 has no assignPassName call in either naming method; its name text describes
     * rewriting tabular references in terms of the aggregate summary query.
     */
    public static final int RQPQUERY_OPTIMIZATION_REWRITETABUlARREFERENCES_PASS_NUMBER = 90;
    public static final String RQPQUERY_OPTIMIZATION_REWRITETABUlARREFERENCES_PASS_NAME = "RewriteTabularReferencesInTermsAggregateSummaryQuery";

    public static final int RQPQUERY_OPTIMIZATION_REWRITENESTEDMAXMINSUM_PASS_NUMBER = 91;
    public static final String RQPQUERY_OPTIMIZATION_REWRITENESTEDMAXMINSUM_PASS_NAME = "Rewrite nested Max/Min/Sum";

    public static final int RQPQUERY_OPTIMIZATION_REWRITEAGGSINTERMSOFLLSQ_PASS_NUMBER = 92;
    public static final String RQPQUERY_OPTIMIZATION_REWRITEAGGSINTERMSOFLLSQ_PASS_NAME = "Rewrite standard aggregates in terms of lowest level summary query";

    public static final int RQPQUERY_OPTIMIZATION_SPLITSQWITHTQANDSQ_PASS_NUMBER = 93;
    public static final String RQPQUERY_OPTIMIZATION_SPLITSQWITHTQANDSQ_PASS_NAME = "SplitSummaryQueryWithRefsToSQAndTQ";

    public static final int RQPQUERY_OPTIMIZATION_SETCANREWRITEFOOTERSINTERMSOFLLSQ_PASS_NUMBER = 94;
    public static final String RQPQUERY_OPTIMIZATION_SETCANREWRITEFOOTERSINTERMSOFLLSQ_PASS_NAME = "Set property canRewriteAsWindowedAggregates";

    /**
     * Pass 95's name text keeps the spelling "exression", and assignPassName(95, ...) repeats it.
     */
    public static final int RQP_CONVERT_JOINOP_EXP_PASS_NUMBER = 95;
    public static final String RQP_CONVERT_JOINOP_EXP_PASS_NAME = "Convert join op exression";

    /**
     * Pass 96 names ROW_NUMBER() as the means of avoiding double counting; three double-counting
     * rewrite classes are registered without pass arrays.
     */
    public static final int RQPQUERY_OPTIMIZATION_REWRITEAGGREGATETOAVOIDDOUBLECOUNTING_PASS_NUMBER = 96;
    public static final String RQPQUERY_OPTIMIZATION_REWRITEAGGREGATETOAVOIDDOUBLECOUNTING_PASS_NAME = "Rewrite an aggregate using ROW_NUMBER() to avoid double counting";

    public static final int RQPQUERY_OPTIMIZATION_REWRITESUMMARIESINTERMSOFLLSQ_PASS_NUMBER = 97;
    public static final String RQPQUERY_OPTIMIZATION_REWRITESUMMARIESINTERMSOFLLSQ_PASS_NAME = "Rewrite summaries as windowed aggregates over lowest level summary query";

    public static final int RQP_AGGREGATE_THEN_JOIN_PASS_NUMBER = 98;
    public static final String RQP_AGGREGATE_THEN_JOIN_PASS_NAME = "AggregateThenJoin";

    /**
     * Pass 99 is shared by the last bound-identifier arrays ({24, 46, 99}) and by
     * CollectV5Parameters ({114, 99}).
     */
    public static final int RQP_METADATA_INSTANTIATION_PASS_NUMBER = 99;
    public static final String RQP_METADATA_INSTANTIATION_PASS_NAME = "RQP Metadata Instantiation";

    /**
     * Passes 100 to 102 bind member unique names, bind value unique names, then turn the bound
     * value names into V5Literals; each class receives a one-element array with its own number.
     */
    public static final int RQP_METADATA_BIND_V5_MUN_PASS_NUMBER = 100;
    public static final String RQP_METADATA_BIND_V5_MUN_PASS_NAME = "Bind V5 Member Unique Name Identifiers";

    public static final int RQP_METADATA_BIND_V5_VUN_PASS_NUMBER = 101;
    public static final String RQP_METADATA_BIND_V5_VUN_PASS_NAME = "Bind V5 Bound Value Unique Name Identifiers";

    public static final int RQP_CONVERT_VUN_TO_V5LITERALS_PASS_NUMBER = 102;
    public static final String RQP_CONVERT_VUN_TO_V5LITERALS_PASS_NAME = "Convert V5 Bound Value Unique Name Identifiers to V5Literals";
    /**
     * The name constant for pass 103 is declared above its number constant;
     * ThrowExceptionForInvalidQueryItems is the only class given 103.
     */
    public static final String RQP_METADATA_INSTANTIATION_CHECK_UNRESOLVED_PASS_NAME = "RQP Metadata Check Unresolved Identifiers";

    public static final int RQP_METADATA_INSTANTIATION_CHECK_UNRESOLVED_PASS_NUMBER = 103;

	/**
	 * Pass 104 is given to BindV5Parameter (with 115) and to ApplyDeMorgansLaws.
	 */
	public static final int RQPQUERY_BIND_PARAMETERS_PASS_NUMBER = 104;
	public static final String RQPQUERY_BIND_PARAMETERS_PASS_NAME = "Convert a V5Parameter to V5BoundParameter";

    /**
     * Pass 105 is given to BindV5ParameterWithNoDataType and to ApplyInvolutionLaw, one number
     * after the typed parameter binding at 104.
     */
    public static final int RQPQUERY_BIND_PARAMETERS_NO_DATATYPE_PASS_NUMBER = 105;
    public static final String RQPQUERY_BIND_PARAMETERS_NO_DATATYPE_PASS_NAME = "Convert a V5Parameter with no datatype to V5BoundParameter";

    public static final int RQP_EVALUATE_MODULE_LOCAL_CACHE_PASS_NUMBER = 106;
    public static final String RQP_MODULE_LOCAL_CACHE_EVALUATION_PASS_NAME = "EvaluateModuleLocalCache";

    public static final int RQP_PREPARE_DATABASE_CONNECTIONS_PASS_NUMBER = 107;
    public static final String RQP_PREPARE_DATABASE_CONNECTIONS_PASS_NAME = "Resolve Connection Strings";

    public static final int RQP_CHECK_UNRESOLVED_PROMPTS_PASS_NUMBER = 108;
    public static final String RQP_CHECK_UNRESOLVED_PROMPTS_PASS_NAME = "Check for unresolved prompts";

    /**
     * Pass 109 is the single number given to ConnectToRelationalDatabase, even though the name
     * text for 109 is "Validate processing has completed".
     */
    public static final int RQP_VALIDATE_PROCESSING_HAS_COMPLETED_PASS_NUMBER = 109;
    public static final String RQP_VALIDATE_PROCESSING_HAS_COMPLETED_PASS_NAME = "Validate processing has completed";

	/**
	 * Pass 110 pairs with 115 in the array given to ReplaceV5BoundParameterWithParameterValue.
	 */
	public static final int RQPQUERY_REPLACE_BOUND_PARAMETERS_PASS_NUMBER = 110;
	public static final String RQPQUERY_REPLACE_BOUND_PARAMETERS_PASS_NAME = "Replace V5 bound parameter node with parameter value";

    /**
     * Pass 111 is the last element of ConvertV5InRangeToCondition's array {24, 46, 111}.
     */
    public static final int RQPQUERY_CONVERT_INRANGE_CONDITION_PASS_NUMBER = 111;
    public static final String RQPQUERY_CONVERT_INRANGE_CONDITION_PASS_NAME = "Convert V5InRangeExpression To Conditional Expression";


    public static final int RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NUMBER3 = 112;
    public static final String RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NAME3 = "Convert Embedded Model Security Filters for Dynamic or asView (pass 3)";

    public static final int RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NUMBER3 = 113;
    public static final String RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NAME3 = "Convert Embedded Model Filters for Dynamic (pass 3)";

    /**
     * Second join plan number, 114; it is also the first element of CollectV5Parameters' array.
     */
    public static final int RQP_FIND_JOIN_PATH_PASS_NUMBER2 = 114;
    public static final String RQP_FIND_JOIN_PATH_PASS_NAME2 = "BuildJoinPlan (pass 2)";

    /**
     * Pass 115 appears in two arrays: {115, 104} for BindV5Parameter and {115, 110} for
     * ReplaceV5BoundParameterWithParameterValue.
     */
    public static final int RQP_BIND_LITERALPROMPT_AFTER_RM_INSTANTIATION_PASS_NUMBER = 115;
    public static final String RQP_BIND_LITERALPROMPT_AFTER_RM_INSTANTIATION_PASS_NAME = "Bind model parameter in embedded filter";

    /**
     * Pass 116 is the only number given to RemoveOptionalFilterWithIgnoredParameter; the trailing
     * space in its name text is repeated in the assignPassName call.
     */
    public static final int RQP_REMOVE_OPTIONALFILTER_FROM_RM_QUERY_PASS_NUMBER = 116;
    public static final String RQP_REMOVE_OPTIONALFILTER_FROM_RM_QUERY_PASS_NAME = "Remove optional filter after the bind ";

    public static final int RQP_PUSH_FILTER_ON_UNPROJECTEDITEM_PASS_NUMBER = 117;
    public static final String RQP_PUSH_FILTER_ON_UNPROJECTEDITEM_PASS_NAME = "Push filter on unprojected item";

    public static final int RQPQUERY_OPTIMIZATION_REMOVEREDUNDANTSUBQUERIES_PASS_NUMBER = 118;
    public static final String RQPQUERY_OPTIMIZATION_REMOVEREDUNDANTSUBQUERIES_PASS_NAME = "Remove Redundant subqueries";

    /**
     * Pass 119 generates the DISTINCT for the outer query; GenerateDistinctForOuterQuery is
     * registered without a pass array.
     */
    public static final int RQPQUERY_OPTIMIZATION_GENERATEDISTINCTFOROUTERQUERY_PASS_NUMBER = 119;
    public static final String RQPQUERY_OPTIMIZATION_GENERATEDISTINCTFOROUTERQUERY_PASS_NAME = "Generate the Distinct for the Outer Query";

    public static final int RQPQUERY_ADDDETAILSUMMARYFILTERS_TO_SUBQUERIES_PASS_NUMBER = 120;
    public static final String RQPQUERY_ADDDETAILSUMMARYFILTERS_TO_SUBQUERIES_PASS_NAME = "Add Summary Detail filters to subqueries";

    /**
     * Pass 121 either adds for-report aggregate scope or, going by the class name
     * AddForReportScopeOrRemoveAgg, removes the aggregate; that class is registered without a pass
     * array.
     */
    public static final int RQPQUERY_ADDFORREPORTSCOPE_PASS_NUMBER = 121;
    public static final String RQPQUERY_ADDFORREPORTSCOPE_PASS_NAME = "Add for-report aggregate scope";

    /**
     * Pass 122 pulls out footer projections, numbered far above the footer-item move at 45.
     */
    public static final int RQP_V5QUERYTORQPQUERY_PULLOUTFOOTERPROJECTION_PASS_NUMBER = 122;
    public static final String RQP_V5QUERYTORQPQUERY_PULLOUTFOOTERPROJECTION_PASS_NAME = "Pull out footer projections";

    public static final int RQPQUERY_OPTIMIZATION_REMOVEREDUNDANTPROJECTIONS_PASS_NUMBER = 123;
    public static final String RQPQUERY_OPTIMIZATION_REMOVEREDUNDANTPROJECTIONS_PASS_NAME = "Remove redundant projections in sub-queries.";

    public static final int RQPQUERY_OPTIMIZATION_REMOVEUNREFERENCEDPROJECTIONS_PASS_NUMBER = 124;
    public static final String RQPQUERY_OPTIMIZATION_REMOVEUNREFERENCEDPROJECTIONS_PASS_NAME = "Remove unreferenced projections in sub-query for summary filter.";

    public static final int RQPQUERY_OPTIMIZATION_SET_ISNULLABLE_PASS_NUMBER = 125;
    public static final String RQPQUERY_OPTIMIZATION_SET_ISNULLABLE_PASS_NAME = "Set IsNullable property.";

    /**
     * Pass 126 joins RQP summary queries and is the highest numbered pass in the library.
     */
    public static final int RQPQUERY_OPTIMIZATION_JOIN_SUMMARYQUERIES_PASS_NUMBER = 126;
    public static final String RQPQUERY_OPTIMIZATION_JOIN_SUMMARYQUERIES_PASS_NAME = "Join RQPSummaryQueries";


    /**
     * Upper bound of the pass range, given to the base class by the constructor; it equals the
     * largest pass constant, 126, so a new pass numbered above 126 also needs this value raised.
     */
    public static final int HIGHEST_PASS_NUMBER = 126;

    /**
     * Constructs an instance of V5QueryRelationalPlanningTransformationLibrary.
     *
     * @param startingPassNumber the pass number to start the current library on
     */
    public V5QueryRelationalPlanningTransformationLibrary(final int startingPassNumber) {

        // The base class receives the starting pass and the fixed upper bound before any names are
        // assigned, so assignPassName runs against a library whose range is already set.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);
        // Names for the V5-to-RQP passes are assigned first and the optimization names second;
        // where both methods name the same number (43 and 71), the optimization method's call
        // comes later.
        assignV5QueryToRQPQueryPassNames();
        assignRQPQueryOptimizationPassNames();

    }

    /**
     * Calls are not in numeric order, and each call passes a literal copy of the matching
     * constant's text, so editing a name constant alone leaves the assigned name unchanged.
     */
    private void assignV5QueryToRQPQueryPassNames() {

        assignPassName(1, "Unwind dynamic summary query subjects");
        assignPassName(2, "Distribute grouping columns and filters in dynamic SQS");
        assignPassName(3, "Remove duplicate static grouping columns in dynamic SQS query");
        assignPassName(4, "Expand AUTO FOR clause for olap aggregates in dynamic SQS");
        assignPassName(5, "Generate QRD for dynamic SQS queries");
        assignPassName(6, "Replace QRD with RQPQuery");
        assignPassName(7, "Issue warning for summary filter with for clause and level");
        assignPassName(8, "Adjust aggregation operators for detail scope.");
        assignPassName(9, "Resolve data item references.");
        assignPassName(10, "CleanupV5Queries");
        assignPassName(11, "ProcessDataItemRefInValueSet");
        // Numbers 49, 67 and 44 come between 11 and 60 here, showing that these calls are keyed by
        // pass number and not by their position in the method.
        assignPassName(49, "Move Detail Filters to tabular query");
        assignPassName(67, "Add unprojected data item reference");
        assignPassName(44, "Process Aggregates in Group-by Pass 1");
        assignPassName(51, "Process Aggregates in Group-by Pass 2");
        assignPassName(60, "Process Aggregates in Group-by Pass 3");
        assignPassName(52, "Convert nested generic function to stardard aggregate");
        assignPassName(53, "Detect noop aggregates");
        assignPassName(54, "Process noop aggregates");
        assignPassName(55, "DropExplicitForClauseContainingLiteralOnly");
        assignPassName(21, "Convert function Aggregate to regular aggregate.");
        assignPassName(28, "Convert function aggregate in model expressions to regular aggregate.");
        assignPassName(13, "Copy V5 Detail and Summary Filters to RQPQuery");
        assignPassName(14, "Generates the ANY, ALL, or IN filter expression to be a subquery");
        // Pass 77 receives the same text as pass 14, since no separate name constant exists for
        // the second filter-subquery pass.
        assignPassName(77, "Generates the ANY, ALL, or IN filter expression to be a subquery");
        assignPassName(15, "Determines if a detail query from master-detail can be optimized");
        assignPassName(16, "Apply Aggregate Attribute on RQPDataItem");
        assignPassName(34, "Refine collapsible detail query expression");
        assignPassName(35, "Distribute projections in fact queries");
        assignPassName(37, "Initialize Bridge Queries");
        assignPassName(38, "Wrap Bridge Query");
        assignPassName(39, "Apply Summary Filter Across Bridge");
        assignPassName(40, "Apply Aggregates Across Bridge");
        assignPassName(36, "Distribute filters in fact queries");
        assignPassName(122, "Pull out footer projections");
        assignPassName(43, "Move grouping items to sub-query");

        // Second call for pass 44, with different text from the group-by call a few calls earlier.
        assignPassName(44, "Move expression  containing Detail and Aggregate Expression to Tabular query");
        assignPassName(45, "Move footer items to footer query");
        assignPassName(87, "Initialize Decoration");
        assignPassName(19, "Adjust sorting");

        assignPassName(23, "Resolve format of result");
        assignPassName(57, "Simplify nested standard aggregates");
        assignPassName(56, "Distribute aggregates in appropriate subqueries");
        // This text for 71 is followed later by the "Set lowest level summary query" call in the
        // optimization naming method, with the same number.
        assignPassName(71, "Rewrite distinct aggregate of grouping column in terms of lowest level summary query");
        assignPassName(61, "Update for clause of analytic and running moving functions");
        assignPassName(24, "Unwind V5BoundMultipartIdentifiers to dynamic query subjects");
        assignPassName(26, "Convert a format function into a dataItem property");
        assignPassName(46, "Unwind V5BoundMultipartIdentifiers to dynamic query subjects (pass 2)");
        assignPassName(64, "Push detail case/if expression in tabular query");
        assignPassName(65, "Push detail expression in tabular query");
        assignPassName(74, "Split summary query to avoid joining with tabular query.");
        assignPassName(76, "Split summary query to avoid generating nested std aggregates.");
        assignPassName(22, "Set query subjects in the initial query");
        assignPassName(12, "Add non-projected sort items into projection and group-by lists.");
        assignPassName(29, "Unwind module joins that reference packages.");
        assignPassName(30, "Initialize RQPFactManager");
        assignPassName(69, "Add non-projected grouping items into projection.");

        assignPassName(80, "Create RQPSummaryQuery To Avoid Double Counting.");
        assignPassName(81, "Create Subquery for summary filters.");
        assignPassName(120, "Add Summary Detail filters to subqueries");
        assignPassName(83, "Convert summary filters to detail filters.");
        assignPassName(84, "Recompute aggregates for summary filters.");
        assignPassName(85, "Update references to lowest-level summary query.");
        assignPassName(86, "Remove summary filters.");
        assignPassName(17, "Apply Rollup Aggregate");
        assignPassName(20, "TransformTypedInAtClauseToInnerForClause");
        assignPassName(25, "TransformTypedInAtClauseToInnerForClause (pass 2)");
        assignPassName(68, "Move rollup expressions having only references to the outermost query");
        assignPassName(117, "Push filter on unprojected item");
        assignPassName(31, "Detect aggregates that can not be applied in multi-fact query");
        assignPassName(82, "CreateProjectionForSummaryFilterOnAggrSharedDim");
        assignPassName(50, "Push summary filter to tabular query");

        assignPassName(72, "RewriteDistinctAggregatesInTermsOfLowestScope");
        assignPassName(63, "ReplaceCalcsWithReferences");
        assignPassName(18, "Check V5 CaseWhen and Lookup data types compatibilities.");
        assignPassName(121, "Add for-report aggregate scope");
        assignPassName(62, "Put FOR clause items in MIN or GROUP BY");
        assignPassName(27, "Convert RQP V5 detail filter to summary filter.");
        assignPassName(58, "Create subQuery for window aggregate with incompatible explicit FOR clause");

    }

    /**
     * Runs after the V5-to-RQP naming method; besides optimization passes, it also names the
     * binding, parameter, security-filter, embedded-filter and join-plan passes.
     */
    private void assignRQPQueryOptimizationPassNames() {
        assignPassName(118, "Remove Redundant subqueries");
        assignPassName(123, "Remove redundant projections in sub-queries.");
        assignPassName(124, "Remove unreferenced projections in sub-query for summary filter.");
        assignPassName(59, "Create lowest level grouping summary query (first time)");
        assignPassName(70, "Create lowest level grouping summary query");
        // Second call for number 71, following the distinct-aggregate rewrite text assigned in the
        // earlier method.
        assignPassName(71, "Set lowest level summary query");
        assignPassName(88, "Collapse ungrouped lowest-level summary query");
        assignPassName(89, "Rewrite grouping columns");
        assignPassName(91, "Rewrite nested Max/Min/Sum");
        assignPassName(92, "Rewrite standard aggregates in terms of lowest level summary query");
        assignPassName(125, "Set IsNullable property.");
        assignPassName(126, "Join RQPSummaryQueries");
        assignPassName(97, "Rewrite summaries as windowed aggregates over lowest level summary query");
        assignPassName(93, "SplitSummaryQueryWithRefsToSQAndTQ");
        assignPassName(119, "Generate the Distinct for the Outer Query");
        assignPassName(94, "Set property canRewriteAsWindowedAggregates");
        assignPassName(73, "Push the median function over detail value expression to tabular query");
        assignPassName(96, "Rewrite an aggregate using ROW_NUMBER() to avoid double counting");
        assignPassName(98, "AggregateThenJoin");

        assignPassName(99, "RQP Metadata Instantiation");
        assignPassName(100, "Bind V5 Member Unique Name Identifiers");
        assignPassName(101, "Bind V5 Bound Value Unique Name Identifiers");
        assignPassName(102, "Convert V5 Bound Value Unique Name Identifiers to V5Literals");
        assignPassName(103, "RQP Metadata Check Unresolved Identifiers");
        assignPassName(95, "Convert join op exression");
        assignPassName(104, "Convert a V5Parameter to V5BoundParameter");
        assignPassName(105, "Convert a V5Parameter with no datatype to V5BoundParameter");
        assignPassName(110, "Replace V5 bound parameter node with parameter value");
        assignPassName(111, "Convert V5InRangeExpression To Conditional Expression");

        assignPassName(115, "Bind model parameter in embedded filter");
        assignPassName(116, "Remove optional filter after the bind ");
        // Security-filter names for 32, 47 and 112 are set here, matching the three numbers in the
        // array given to ConvertSecurityFiltersForQSToDetail.
        assignPassName(32, "Convert Security Model Filters for Dynamic or asView");
        assignPassName(47, "Convert Embedded Model Security Filters for Dynamic or asView (pass 2)");
        assignPassName(112, "Convert Embedded Model Security Filters for Dynamic or asView (pass 3)");
        assignPassName(33, "Convert Embedded Model Filters for Dynamic");
        assignPassName(113, "Convert Embedded Model Filters for Dynamic (pass 3)");
        assignPassName(78, "BuildJoinPlan");
        assignPassName(107, "Resolve Connection Strings");
        assignPassName(108, "Check for unresolved prompts");
        assignPassName(79, "AvoidDoubleCountingOf");
        assignPassName(42, "Convert RQPFactQuery to RQPQuery");
        assignPassName(48, "Convert Embedded Model Filters for Dynamic (pass 2)");
        assignPassName(114, "BuildJoinPlan (pass 2)");
        // Second call for number 43, following the move-grouping-items text set in the earlier
        // method.
        assignPassName(43, "Nag sort warning");


    }

    /**
     * Reports INITIAL from the QTEAbstractTransformation.ApplicableIterations enum for this whole
     * library.
     */
    @Override
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations() {
        return QTEAbstractTransformation.ApplicableIterations.INITIAL;
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    protected QTEAbstractTransformation.Mode
            getTransformationMode() {
        // Reports INDEXED from the QTEAbstractTransformation.Mode enum; this library ties some
        // transformations to explicit pass numbers through int arrays.
        return QTEAbstractTransformation.Mode.INDEXED;
    }

    /**
     * Fills the inherited transformations list: the V5-to-RQP group goes in before the
     * optimization group.
     */
    @Override
    protected void buildTransformationLibrary() {
        loadV5QueryToRQPQueryTransformations();
        loadRQPQueryOptimizationTransformations();

    }

    /**
     * Appends the optimization, metadata binding, join and connection-related transformations;
     * each new instance is added once, and the single local variable is only a holder between
     * construction and add.
     */
    private void loadRQPQueryOptimizationTransformations() {

        Transformation transformation;
        // The first two classes and the double-counting rewrites at the end of this block are
        // constructed without pass arrays.
        transformation = new RemoveRedundantProjectionsInSubQueries();
        transformations.add(transformation);
        transformation = new RemoveUnreferencedProjectionsInSubqueryForSummaryFilter();
        transformations.add(transformation);
        transformation = new AddSummaryDetailFiltersToSubqueries();
        transformations.add(transformation);
        transformation = new RemoveRedundantRQPSubqueries();
        transformations.add(transformation);
        transformation = new CreateLowestLevelSummaryQuery();
        transformations.add(transformation);
        transformation = new SetLowestLevelSummaryQueryProperty();
        transformations.add(transformation);
        transformation = new PushMedianOverDetailValueExprToTabularQuery();
        transformations.add(transformation);
        transformation = new CollapseUngroupedLowestLevelSQ();
        transformations.add(transformation);
        transformation = new PushAggregateToTabularQueryForAutoFalse();
        transformations.add(transformation);
        transformation = new RewriteGroupingColumnsInTermsOfLowestLevelSQ();
        transformations.add(transformation);
        transformation = new RewriteTabularReferencesInTermsOfSummaryQuery();
        transformations.add(transformation);
        transformation = new ReplaceRefsToTQWithRefToLowestLevelSQ();
        transformations.add(transformation);
        transformation = new RewriteNestedMaxMinSum();
        transformations.add(transformation);
        transformation = new RewriteMaxMinSumInTermsOfLowestScope();
        transformations.add(transformation);
        transformation = new RewriteCountInTermsOfLowestScope();
        transformations.add(transformation);
        transformation = new RewriteAvgInTermsOfLowestScope();
        transformations.add(transformation);
        transformation = new RewriteStdevVarInTermsOfLowestScope();
        transformations.add(transformation);
        transformation = new RewriteDistinctAggregateInTermsOfLowestScope();
        transformations.add(transformation);
        transformation = new SetCanRewriteFootersInTermsOfLowestLevel();
        transformations.add(transformation);
        transformation = new GenerateColumnDependency();
        transformations.add(transformation);
        transformation = new SplitSummaryQueryWithRefsToSQAndTQ();
        transformations.add(transformation);
        transformation = new RewriteSummariesAsWindowedAggregates();
        transformations.add(transformation);
        transformation = new GenerateDistinctForOuterQuery();
        transformations.add(transformation);
        transformation = new JoinSummaryQueries();
        transformations.add(transformation);
        transformation = new RewriteAggregateToAvoidDoubleCounting();
        transformations.add(transformation);
        transformation = new RewriteAggregateToAvoidDoubleCountingOData();
        transformations.add(transformation);
        transformation = new RewriteNestedAggrContainingForClauseToAvoidDoubleCounting();
        transformations.add(transformation);


        // The array {32, 47, 112} lets one ConvertSecurityFiltersForQSToDetail instance serve all
        // three security-filter passes.
        int[] passNumbersSecurityFilters = {RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NUMBER, RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NUMBER2, RQPQUERY_CONVERTSECURITYFILTERSFORDYNAMICQS_PASS_NUMBER3};
        transformation = new ConvertSecurityFiltersForQSToDetail(passNumbersSecurityFilters);
        transformations.add(transformation);

        // The array {33, 48, 113} lets one instance serve all three embedded-filter passes, each
        // one above the matching security-filter pass.
        int[] passNumbersForEmbeddedFilters = {RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NUMBER, RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NUMBER2, RQPQUERY_CONVERTEMBEDDEDFILTERSFORDYNAMICQS_PASS_NUMBER3};
        transformation = new ConvertEmbeddedFilterForDynamicQSToDetail(passNumbersForEmbeddedFilters);
        transformations.add(transformation);



        transformation = new AggregateThenJoin();
        transformations.add(transformation);


        transformation = new BuildRQPMetadataInstances();
        transformations.add(transformation);


        // Passes 100, 101 and 102 each go to exactly one of these three classes, as one-element
        // arrays.
        transformation = new BindV5MemberUniqueName(new int[] {RQP_METADATA_BIND_V5_MUN_PASS_NUMBER});
        transformations.add(transformation);

        transformation = new BindV5ValueUniqueName(new int[]{RQP_METADATA_BIND_V5_VUN_PASS_NUMBER});
        transformations.add(transformation);

        transformation = new ConvertVUNToLiteral(new int[]{RQP_CONVERT_VUN_TO_V5LITERALS_PASS_NUMBER});
        transformations.add(transformation);

        // Takes pass 100 as a single int rather than an array, the same number given to
        // BindV5MemberUniqueName.
        transformation = new ExtractCrossJoinIntoProduct (RQP_METADATA_BIND_V5_MUN_PASS_NUMBER);
        transformations.add(transformation);

        transformation = new ConvertJoinExpressionToFilter();
        transformations.add(transformation);

        // BuildJoinPlan gets no pass array, though the constants name two join plan passes, 78 and
        // 114.
        transformation = new BuildJoinPlan();
        transformations.add(transformation);

        transformation = new EvaluateModuleLocalCache();
        transformations.add(transformation);

        transformation = new PrepareDatabaseConnections();
        transformations.add(transformation);

        transformation = new CheckUnresolvedPrompts();
        transformations.add(transformation);


        // The last three classes in this method are constructed without arguments.
        transformation = new AddForReportScopeOrRemoveAgg();
        transformations.add(transformation);

        transformation = new AvoidDoubleCountingOfDetAttribute();
        transformations.add(transformation);

        transformation = new AvoidDoubleCountingItemNormalization();
        transformations.add(transformation);
    }

    /**
     * Appends the V5-to-RQP transformations; some of them, such as the parameter, null-comparison
     * and connection classes, are tied to later pass numbers through their arrays.
     */
    private void loadV5QueryToRQPQueryTransformations() {
        Transformation transformation;
        // ReplaceQRDWithRQPQuery is added first, while the dynamic SQS classes, whose pass names
        // sit at 1 to 5, are added near the end, so list position here does not follow the pass
        // numbering.
        transformation = new ReplaceQRDWithRQPQuery();
        transformations.add(transformation);

        transformation = new DetectSummaryFilterWithForClauseAndLevel();
        transformations.add(transformation);
        transformation = new SetDetailContextOfV5DataItem();
        transformations.add(transformation);
        transformation = new CleanupV5Queries();
        transformations.add(transformation);
        transformation = new RemoveSubqueryReference();
        transformations.add(transformation);
        transformation = new ProcessDataItemRefInValueSet();
        transformations.add(transformation);
        transformation = new ProcessNonProjectedSortItems();
        transformations.add(transformation);

        transformation = new AddNonProjectedGroupingColumnForAutoSummaryFalse();
        transformations.add(transformation);
        transformation = new AddNonProjectedMUNDataItemForDistinct();
        transformations.add(transformation);

        // Three ResolveDataItemReference variants and two summary-filter resolvers are registered
        // together without pass arrays.
        transformation = new ResolveDataItemReferenceCalculateAggregate();
        transformations.add(transformation);

        transformation = new ResolveDataItemReferenceAutomaticAggregate();
        transformations.add(transformation);

        transformation = new ResolveDataItemReference();
        transformations.add(transformation);
        transformation = new ResolveDataItemReferenceInSummaryFilter();
        transformations.add(transformation);
        transformation = new ResolveDetailExpressionInSummaryFilter();
        transformations.add(transformation);

        transformation = new ApplyAggregateAttributeOnDataItem();
        transformations.add(transformation);
        transformation = new ApplyAggregateAttributeOnRQPDataItem();
        transformations.add(transformation);
        transformation = new ApplyRollupAggregate();
        transformations.add(transformation);

        // The array {20, 25} binds one TransformTypedInAtClauseToInnerForClause instance to both
        // typed IN/AT clause passes.
        int[] passNumbers = {RQP_V5QUERYTORQPQUERY_TRANSFORMTYPEDINATCLAUSETOINNERFORCLAUSE_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_TRANSFORMTYPEDINATCLAUSETOINNERFORCLAUSE_PASS_NUMBER2};
        transformation = new TransformTypedInAtClauseToInnerForClause(passNumbers);
        transformations.add(transformation);

        transformation = new ResolveResultFormat();
        transformations.add(transformation);

        transformation = new CopyV5FiltersToRQPQuery();
        transformations.add(transformation);
        transformation = new GenerateFilterSubQuery();
        transformations.add(transformation);
        transformation = new DistributeProjectionsInFactQueries();
        transformations.add(transformation);
        transformation = new DistributeProjectionsInBridgeFactQueries();
        transformations.add(transformation);

        transformation = new InitializeBridgeQueries();
        transformations.add(transformation);

        transformation = new WrapBridgeQuery();
        transformations.add(transformation);

        transformation = new ApplySummaryFilterAcrossBridge();
        transformations.add(transformation);

        transformation = new ApplyAggregatesAcrossBridge();
        transformations.add(transformation);

        transformation = new DistributeFiltersInFactQueries();
        transformations.add(transformation);


        transformation = new PullOutFooterProjectionsToApplyRollupAggAfterSummaryFilter();
        transformations.add(transformation);

        transformation = new DetectAggregateThatCanNotBeAppliedInMultiFactQuery();
        transformations.add(transformation);
        transformation = new DetectMultiFactOperationsInvolvingDetailItems();
        transformations.add(transformation);



        transformation = new PushFilterOnUnProjectedItem();
        transformations.add(transformation);

        transformation = new MoveGroupingItemsToSubQuery();
        transformations.add(transformation);

        transformation = new PushExprContainsDetailAndAggregateExprToTabularQuery();
        transformations.add(transformation);
        transformation = new MoveFooterItemsToFooterQuery();
        transformations.add(transformation);



        transformation = new PushSummaryFilterContainingDetailValueToTabularQuery();
        transformations.add(transformation);
        transformation = new AddSummaryFilterInvolvingDetailValueInSubQueries();
        transformations.add(transformation);

        transformation = new MoveRollupExprsHavingOnlyRefItems();
        transformations.add(transformation);
        transformation = new SimplifyNestedStandardAggregate();
        transformations.add(transformation);
        transformation = new ProcessStdAggregatesInGroupBy();
        transformations.add(transformation);
        transformation = new DistributeAggregatesInAppropriateSubQueries();
        transformations.add(transformation);
        transformation = new RewriteDistinctAggregateOfGroupingColumnInTermsOfLLSQ();
        transformations.add(transformation);
        transformation = new RewriteTabularReferencesInOutermostQueryInTermsOfLLSQ();
        transformations.add(transformation);

        transformation = new DistributeRunningMovingAnalyticAggregatesToSubquery();
        transformations.add(transformation);
        transformation = new UpdateExplicitForClauseOfAnalyticAndRunningMovingFunctions();
        transformations.add(transformation);
        transformation = new PutForClauseItemsInMinOrGroupByForAnalyticFunctions();
        transformations.add(transformation);

        transformation = new PushDetailCaseAndIfExpressionToTabularQuery();
        transformations.add(transformation);
        transformation = new PushDetailExpressionToTabularQuery();
        transformations.add(transformation);
        transformation = new SplitSummaryQueryToAvoidJoiningWithTabularQuery();
        transformations.add(transformation);
        transformation = new PushAggregateToOperandToAvoidStitchingTQandSQ();
        transformations.add(transformation);
        transformation = new SplitSummaryQueryToAvoidGeneratingNestedStdAggregates();
        transformations.add(transformation);


        transformation = new SplitSummaryQueryToAvoidCircularReference();
        transformations.add(transformation);


        transformation = new MoveAnalyticFromLLSQ();
        transformations.add(transformation);
        transformation = new SetQuerySubjectsInInitialQuery();
        transformations.add(transformation);


        // The array {24, 46, 99} covers both bound-identifier unwinding passes and the metadata
        // instantiation pass.
        int[] passNumbers1 = {RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER2, RQP_METADATA_INSTANTIATION_PASS_NUMBER};
        transformation = new UnwindV5BoundMultipartIdentifier(passNumbers1);
        transformations.add(transformation);


        // A second array with the same values {24, 46, 99} is built for the binding class rather
        // than reusing passNumbers1, so the two classes hold separate array objects.
        int[] passNumbers2 = {RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER2, RQP_METADATA_INSTANTIATION_PASS_NUMBER};
        transformation = new BindV5MultiPartIdentifierToModel(passNumbers2);
        transformations.add(transformation);

        // Holds only pass 103, the unresolved-identifier check.
        int[] passNumbers1658 = {RQP_METADATA_INSTANTIATION_CHECK_UNRESOLVED_PASS_NUMBER};
        transformation = new ThrowExceptionForInvalidQueryItems(passNumbers1658);
        transformations.add(transformation);


        // Only pass 46, the second unwinding pass, is given here; pass 24 is not.
        int[] passNumbersUpdateV5GenericFunctionDatatype = {RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER2};
        transformation = new UpdateV5GenericFunctionDatatype(passNumbersUpdateV5GenericFunctionDatatype);
        transformations.add(transformation);

        // The array {114, 99} lists the second join plan pass before metadata instantiation; the
        // values come from the constants.
        int[] passNumbers3a = {RQP_FIND_JOIN_PATH_PASS_NUMBER2, RQP_METADATA_INSTANTIATION_PASS_NUMBER};
        transformation = new CollectV5Parameters(passNumbers3a);
        transformations.add(transformation);

        // The array {115, 104} is given to BindV5Parameter; the variable is later pointed at new
        // arrays.
        int[] passNumbers3 = {RQP_BIND_LITERALPROMPT_AFTER_RM_INSTANTIATION_PASS_NUMBER, RQPQUERY_BIND_PARAMETERS_PASS_NUMBER};
        transformation = new BindV5Parameter(passNumbers3);
        transformations.add(transformation);

        // Reassigns the variable to a fresh array {105}; the array already given to
        // BindV5Parameter is a separate object and keeps its values, whereas writing into the old
        // array would also reach that object.
        passNumbers3 = new int[]{RQPQUERY_BIND_PARAMETERS_NO_DATATYPE_PASS_NUMBER};
        transformation = new BindV5ParameterWithNoDataType(passNumbers3);
        transformations.add(transformation);

        transformation = new ValidateProcessingHasCompleted();
        transformations.add(transformation);

        // Another fresh array, {115, 110}; it shares 115 with BindV5Parameter's array.
        passNumbers3 = new int[] { RQP_BIND_LITERALPROMPT_AFTER_RM_INSTANTIATION_PASS_NUMBER, RQPQUERY_REPLACE_BOUND_PARAMETERS_PASS_NUMBER };
        transformation = new ReplaceV5BoundParameterWithParameterValue(passNumbers3);
        transformations.add(transformation);

        // Holds only pass 116.
        int[] passNumbers3Plus1 = { RQP_REMOVE_OPTIONALFILTER_FROM_RM_QUERY_PASS_NUMBER };
        transformation = new RemoveOptionalFilterWithIgnoredParameter(passNumbers3Plus1);
        transformations.add(transformation);

        transformation = new InitializeGroupedV5ValueSetDecoration();
        transformations.add(transformation);
        transformation = new InitializeUnGroupedV5ValueSetDecoration();
        transformations.add(transformation);

        transformation = new MoveDetailFiltersToTabularQuery();
        transformations.add(transformation);

        transformation = new AddUnprojectedDataItemReferenceExpression();
        transformations.add(transformation);


        // The array {21, 28} ties the function-aggregate conversion to both its query-expression
        // and its model-expression pass.
        int[] passNumbers4 = {RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGR_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINMODELEXP_PASS_NUMBER};
        transformation = new ConvertFunctionAggregateToStandardAggregate(passNumbers4);
        transformations.add(transformation);

        transformation = new CreateSummaryQueryToAvoidDoubleCounting();
        transformations.add(transformation);

        transformation = new CreateRQPSubqueryForSummaryFilters();
        transformations.add(transformation);
        transformation = new ConvertSummaryFiltersToDetail();
        transformations.add(transformation);
        transformation = new PullOutAnalyticFunctionWithDifferentOperandScopes();
        transformations.add(transformation);
        transformation = new PushPrefilteredAggsToSubqueryForSummaryFilters();
        transformations.add(transformation);

        transformation = new UpdateReferencesToLowestLevelSQ();
        transformations.add(transformation);
        transformation = new RemoveSummaryFilters();
        transformations.add(transformation);
        transformation = new AdjustRQPSortBasedOnV5GroupSort();
        transformations.add(transformation);

        transformation = new NagSortWarning();
        transformations.add(transformation);

        // Holds only pass 29, the module-join unwinding pass.
        int[] passNumbersUnwind = {RQP_UNWINDMODULEJOINSREFSTOPACKAGE_PASS_NUMBER};
        transformation = new UnwindModuleJoinsReferencingPackages(passNumbersUnwind);
        transformations.add(transformation);


        transformation = new InitializeFactManager();
        transformations.add(transformation);

        transformation = new InitializeRelationalDataItemDependency();
        transformations.add(transformation);

        transformation = new ConvertRQPFactQueryToRQPQuery();
        transformations.add(transformation);

        transformation = new ConvertRQPBridgeTabularQueryToRQPQuery();
        transformations.add(transformation);

        transformation = new ReplaceCalcsWithReferences();
        transformations.add(transformation);

        transformation = new CheckCaseDataTypesCompatibility();
        transformations.add(transformation);

        transformation = new ConvertNestedGenericFunctionToStdAggregate();
        transformations.add(transformation);

        transformation = new DetectNoOpAggregates();
        transformations.add(transformation);
        transformation = new ProcessNoOpAggregates();
        transformations.add(transformation);

        transformation = new DropExplicitForClauseContainingLiteralOnly();
        transformations.add(transformation);

        // The array {24, 46, 99} matches the arrays of the bound-identifier classes; the next two
        // statements each build a fresh array instead of editing this one.
        int[] passNumbers5 = {RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER2, RQP_METADATA_INSTANTIATION_PASS_NUMBER};
        transformation = new ConvertV5EqualsNullToIsNull(passNumbers5);
        transformations.add(transformation);

        // Same values {24, 46, 99} in a new array for the not-equals-null conversion.
        passNumbers5 = new int[] { RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER2, RQP_METADATA_INSTANTIATION_PASS_NUMBER };
        transformation = new ConvertV5NotEqualsNullToNotIsNull(passNumbers5);
        transformations.add(transformation);

        // Replaces 99 with 111 in the last position, giving {24, 46, 111} for the IN-range
        // conversion.
        passNumbers5 = new int[] { RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_UNWINDV5BOUNDID_PASS_NUMBER2, RQPQUERY_CONVERT_INRANGE_CONDITION_PASS_NUMBER };
        transformation = new ConvertV5InRangeToCondition(passNumbers5);
        transformations.add(transformation);

        transformation = new SetDataItemCustomFormatProperty();
        transformations.add(transformation);


        transformation = new ConvertForAutoToForExplicitInPostAggrDetailFilter();
        transformations.add(transformation);
        transformation = new CanReuseMasterDetailFilter();
        transformations.add(transformation);

        transformation = new ConvertDetailFilterToSummaryFilter();
        transformations.add(transformation);


        transformation = new RefineCollapsibleDetailQueryExpression();
        transformations.add(transformation);

        transformation = new CreateSubQueryForWindowAggrWithIncompatibleForClause();
        transformations.add(transformation);

        // relational optimization
        transformation = new ComputeOOMforRelationalCrossTab();
        transformations.add(transformation);
        transformation = new SetRQPDataItemIsNullableForLowestLevelSummaryQuery();
        transformations.add(transformation);


        // The six dynamic SQS transformations are constructed without pass arrays.
        transformation = new UnwindDynamicSQS();
        transformations.add(transformation);
        transformation = new CreateV5QueryForDynamicSQS();
        transformations.add(transformation);
        transformation = new GenerateQRDForDynamicSQSQuery();
        transformations.add(transformation);
        transformation = new RemoveRedundantProjectionsInDynamicSQS();
        transformations.add(transformation);
        transformation = new ExpandAutoForClauseForOlapAggregates();
        transformations.add(transformation);
        transformation = new DistributeDynamicGroupingColumnAndFilterInDSQS();
        transformations.add(transformation);
        transformation = new OptimizePushdownQuery();
        transformations.add(transformation);

        transformation = new SetAggregateTypeInFeedback();
        transformations.add(transformation);

        transformation = new OrderRelationalGroupBodyV5DataItemRefForShowAll();
        transformations.add(transformation);

        // Only pass 104, the parameter binding pass, is given to ApplyDeMorgansLaws.
        int[] passNumbersDeMorgansLaws = { RQPQUERY_BIND_PARAMETERS_PASS_NUMBER };
        transformation = new ApplyDeMorgansLaws(passNumbersDeMorgansLaws);
        transformations.add(transformation);

        // Only pass 105, the binding pass for parameters with no data type, is given to
        // ApplyInvolutionLaw.
        int[] passNumbersInvolutionLaw = { RQPQUERY_BIND_PARAMETERS_NO_DATATYPE_PASS_NUMBER};
        transformation = new ApplyInvolutionLaw(passNumbersInvolutionLaw);
        transformations.add(transformation);


        transformation = new ApplySamplingQueryHintToTables();
        transformations.add(transformation);

        // Only pass 109 is given to ConnectToRelationalDatabase, the last transformation added to
        // the list.
        int[] passNumbersForConnectToRelationalDatabase = { RQP_VALIDATE_PROCESSING_HAS_COMPLETED_PASS_NUMBER };
        transformation = new ConnectToRelationalDatabase(passNumbersForConnectToRelationalDatabase);
        transformations.add(transformation);
    }
}

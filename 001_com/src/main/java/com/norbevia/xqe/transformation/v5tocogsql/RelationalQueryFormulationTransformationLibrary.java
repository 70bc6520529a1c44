/*
 * Declares the pass numbers 0 to 69 and the display labels of a pass-based transformation library,
 * and fills that library with transformation instances. The constructor hands the caller's
 * starting pass and the highest pass, 69, to the base library. It then attaches labels to pass
 * numbers through assignPassName, in two helper methods. When buildTransformationLibrary is
 * called, it appends each transformation to the inherited transformations list, the query
 * formulation group first and then the query-to-SQL group. Nine formulation transformations and
 * GenerateColumnAlias get explicit pass-number arrays here, every other instance is built with no
 * arguments, and HarvestPlanningSQL joins the list only when the HarvestSQL system property is
 * set.
 */
package com.norbevia.xqe.transformation.v5tocogsql;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.decomposition.NormalizeV5ValueExpression;
import com.norbevia.xqe.transformation.v5.BindV5Parameter;
import com.norbevia.xqe.transformation.v5.CollectV5Parameters;
import com.norbevia.xqe.transformation.v5.RefineCaseExpression;
import com.norbevia.xqe.transformation.v5.RefineIfThenElseExpression;
import com.norbevia.xqe.transformation.v5.RemoveOptionalFilterWithIgnoredParameter;
import com.norbevia.xqe.transformation.v5.ReplaceV5BoundParameterWithParameterValue;
import com.norbevia.xqe.transformation.v5.binding.BindV5MultiPartIdentifierToModel;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.AddSourcesToRMSqlCalcFilter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.AdjustModFilterStringLiteralType;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplyDeterminantInfo;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplyForceJoinFilterOptimization;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ApplyJoinFilterOptimization;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.BuildFullOuterJoin;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CollapseDynamicSQSStitchQueries;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CollapseSqlStarInDBQS;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertJoinsToWherePredicate;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ConvertStandardAggrToWindowedAggrInRQPQueryFromRMQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CopyEmbeddedFilter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CopyRMQIAndCalcToRMSqlValueList;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CopySecurityFilterNodes;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CreateRQPQueriesForSetOperation;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CreateRQPQueryFromAggregateRMQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.CreateRQPQueryFromRMQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ExpandEmbeddedCalcsFilters;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.GenerateCastOverExactNumericDivision;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.GenerateCastOverNullLiteral;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.GenerateDistinctForRMQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.GenerateOuterASTForDBQS;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.GenerateUniqueCorrelationNameForRMQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.OrderFactStreams;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ProcessSummaryQuerySubject;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ProjectEmbeddedFilterDataItemReferencingSubquery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.PushEmbeddedFilterToSubRMQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.PushExpressionsToDBQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.PushFilterToSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.RebuildJoinPlan;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.RemoveEmbeddedSQLFilter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.ReplaceRMSqlValueListToSqlValueList;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.SetExpandSelfRefCalcs;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.TransferJoinPathToFromClause;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.TransferJoinPathToFromClauseForRMSqlCalcFilter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.TransferRMQuerySQLASTToFromClause;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.TransferRQPSubqueryToFromClause;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.TransferRQPSummaryQueryToFromClause;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryFormulation.TransferV5SQLQueryToFromClause;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.AddSQLColumnForRQPDataItemRef;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.AdjustRQPQueryWithOuterJoins;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.BuildOuterJoins;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.BuildQueryDependencyList;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CastBlobToVarchar;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CollapseSimpleCommonTable;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CollectSources;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ConvertJoinPathToSQL;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ConvertTopNRowsToSQLTop;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CreateNestedSQLSetOperator;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.CreateUniqueValidSqlIdentifierForSqlRangeVar;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.DetachCountStarChildren;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.DisableQueryReuseForUDF;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.FinalizeSQL;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateCTEInWithClauseForRQPSubQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateCTEInWithClauseForV5Query;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateCastOverDateTimeForInPredicate;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateColumnAlias;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateCommentsInSQL;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateDetailQueryForReuse;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateRQPSQL;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateSQLWithNode;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GenerateSubqueriesForSelfReferencingCalcs;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.GroupInnerJoins;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.HarvestPlanningSQL;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.IsQueryReusable;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.LogicalAndFilters;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.MoveDetailFilterToInsideOuterJoin;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ProcessNativeSQLInCTEGovernor;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ProcessNullValueSorting;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.RemoveRQPJoinInfo;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.RemoveRQPQueryNode;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.RemoveRQPSqlNode;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.RemoveV5Objects;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReorderCTEsInWithClause;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReorderSQLFilter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceAggregateWithSummaryTable;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceDataItemRefWithSQLColumn;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceDataItemSelfRefInSortWithSQLColumnAlias;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceQueryItemRefWithSQLColumn;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceRMQueryItemRefIWithSQLColumn;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceRQPNodesWithSQLNodes;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceRQPQueryItemRefWithSQLColumn;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceRQPQueryRefWithQueryPlan;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceRQPSortItemWithSQLSortKey;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceSQLFromClause;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceSQLQueryItemRefWithSQLColumn;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceSelfRefsWithExpressions;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceSimpleRQPQueryWithSQLRelation;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5Alias;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5BetweenWithSQLBetween;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5BoundModelIdenitifierWithSQLColumn;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5BoundParameterToSQLParameter;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5CaseAndV5LookupExpressions;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5CastFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5CoalesceFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5ComparisonExpression;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5ExtractFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5GenericFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5IfExpression;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5InExpression;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5IsNullAndIsMissingPredicates;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5JsonFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5Literal;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5LiteralNull;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5LiteralSpecial;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5LogicalExpression;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5NullIf;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5Option;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5OrderedValueExpression;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5Passthrough;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5PeriodPredicate;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5PeriodValueConstructor;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5RowValueConstructor;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5ScalarFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5StringFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5StringPredicate;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5SummaryFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5TrimFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5ValueExpression;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5VariableArgumentList;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceV5XmlFunction;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReplaceValueTableInFilterSubquery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ReuseQuery;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.TrimUnprojectedColumn;
import com.norbevia.xqe.transformation.v5tocogsql.RQPQueryToSQL.ValidateNumberOfProjectionsOfSetOperator;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ConvertFunctionAggregateToStandardAggregate;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.CreateValueTable;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.MakeDerivedColumnListValid;
import com.norbevia.xqe.transformation.v5tocogsql.V5QueryToRQPQuery.ReplaceNullValuesWithIsNull;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Declares no instance fields, only static constants. After construction the pass range lives in
 * the base library, and the transformations live in its inherited list. Each number is written as
 * -1 + n, so its value is n minus one; for example -1 + 23 is 22. Several constants share a value,
 * and from 46 onward the declaration order departs from numeric order, so read the arithmetic
 * rather than the position before adding or renumbering a pass.
 */
public class RelationalQueryFormulationTransformationLibrary extends TransformationLibrary {
 
	/**
	 * Zero, the smallest value declared here; each integer from 0 up to HIGHEST_PASS_NUMBER (69)
	 * is taken by at least one constant in this class.
	 */
	public final static int LOWEST_PASS_NUMBER = 0;
	
	/**
	 * -1 + 2 is 1, the same value as RQP_QUERYFORMULATION_PASS1_PASS_NUMBER on the next
	 * declaration, so both names refer to the first formulation pass.
	 */
	public final static int RELATIONAL_QUERY_FORMULATION_START_PASS_NUMBER = -1 + 2;
	
	/**
	 * Pass 1; it is labelled second in assignRQPQueryFormulationPassNames, right after pass 35.
	 */
	public final static int RQP_QUERYFORMULATION_PASS1_PASS_NUMBER =  -1 + 2;
	public final static String RQP_QUERYFORMULATION_PASS1_PASS_NAME = "RQP Query Formulation Pass 1";
	
	/**
	 * Pass 2 (-1 + 3), between formulation pass 1 and the self-referencing calc pass at 3.
	 */
	public final static int RQP_QUERYFORMULATION_PUSH_EXPRESSIONS_TO_DBQUERY_PASS_NUMBER =  -1 + 3;
	public final static String RQP_QUERYFORMULATION_PUSH_EXPRESSIONS_TO_DBQUERY_PASS_NAME = "PushExpressionsToDBQuery";

	/**
	 * Pass 3; the two passes that follow take 4 and 5, which leaves 6 for formulation pass 2.
	 */
	public final static int RQP_QUERYFORMULATION_EXPAND_SELFREF_CALCS_PASS_NUMBER =  -1 + 4;
	public final static String RQP_QUERYFORMULATION_EXPAND_SELFREF_CALCS_PASS_NAME = "Set whether self referencing calcs should be expanded";

	public final static int RQP_QUERYFORMULATION_EXPAND_EMBEDDED_CALC_FILTER_PASS_NUMBER = -1 + 5;
	public final static String RQP_QUERYFORMULATION_EXPAND_EMBEDDED_CALC_FILTER_PASS_NAME = "Expand embedded calculations and filters";

	/**
	 * Pass 5, the last value before formulation pass 2 at 6.
	 */
	public final static int RQP_QUERYFORMULATION_APPLY_DETERMINANTS_PASS_NUMBER = -1 + 6;
	public final static String RQP_QUERYFORMULATION_APPLY_DETERMINANTS_PASS_NAME = "Apply determinants of query subject";

	/**
	 * Pass 6 (-1 + 7); RefineIfThenElseExpression and RefineCaseExpression are each constructed
	 * with an array holding this value.
	 */
	public final static int RQP_QUERYFORMULATION_PASS2_PASS_NUMBER =  -1 + 7;
	public final static String RQP_QUERYFORMULATION_PASS2_PASS_NAME = "RQP Query Formulation Pass 2";

	/**
	 * Pass 7; the exact numeric division cast below is 8, so both cast passes fall between
	 * formulation pass 2 (6) and formulation pass 3 (9).
	 */
	public final static int RQP_QUERYFORMULATION_PASS_GENERATECASTOVERNULLLITERAL_NUMBER =  -1 + 8;
	public static final String RQP_QUERYFORMULATION_PASS_GENERATECASTOVERNULLLITERAL_NAME = "Generate cast over null literals";

	public final static int RQP_QUERYFORMULATION_PASS_GENERATECASTOVEREXACTNUMERICDIVISION_NUMBER =  -1 + 9;
	public static final String RQP_QUERYFORMULATION_PASS_GENERATECASTOVEREXACTNUMERICDIVISION_NAME = "Generate cast over exact numeric division";

	/**
	 * Pass 9; formulation passes 3 to 6 take the consecutive values 9, 10, 11 and 12.
	 */
	public final static int RQP_QUERYFORMULATION_PASS3_PASS_NUMBER =  -1 + 10;
	public final static String RQP_QUERYFORMULATION_PASS3_PASS_NAME = "RQP Query Formulation Pass 3";

	public final static int RQP_QUERYFORMULATION_PASS4_PASS_NUMBER =  -1 + 11;
	public final static String RQP_QUERYFORMULATION_PASS4_PASS_NAME = "RQP Query Formulation Pass 4";

	public final static int RQP_QUERYFORMULATION_PASS5_PASS_NUMBER =  -1 + 12;
	public final static String RQP_QUERYFORMULATION_PASS5_PASS_NAME = "RQP Query Formulation Pass 5";

	/**
	 * Pass 12 (-1 + 13); NormalizeV5ValueExpression is constructed with this number.
	 */
	public final static int RQP_QUERYFORMULATION_PASS6_PASS_NUMBER =  -1 + 13;
	public final static String RQP_QUERYFORMULATION_PASS6_PASS_NAME = "RQP Query Formulation Pass 6";
	
	/**
	 * Pass 13, directly after formulation pass 6.
	 */
	public final static int RQP_GEN_DISTINCT_RMCALCFILTER_PASS_NUMBER = -1 + 14;
	public final static String RQP_GEN_DISTINCT_RMCALCFILTER_PASS_NAME = "Generate distinct for RMQuery with calculation/filter";
	
	/**
	 * Pass 14; ConvertFunctionAggregateToStandardAggregate is constructed with an array holding
	 * only this value.
	 */
	public final static int RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINRMQUERYEXP_PASS_NUMBER = -1 + 15;
	public final static String RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINRMQUERYEXP_PASS_NAME = "Convert function aggregate in RMQuery expressions to regular aggregate.";

	/**
	 * Pass 15. It is labelled in assignRQPQueryToSQLPassNames even though it sits among the
	 * formulation values, so the two naming methods do not split at a single number.
	 */
	public final static int RQP_REPLACE_V5SUMMARYFUNCTION_WITH_SQLAGGREGATE_NUMBER = -1 + 16;
	public final static String RQP_REPLACE_V5SUMMARYFUNCTION_WITH_SQLAGGREGATE_NAME = "Replace V5Summary Function with SQLAggregate";

	/**
	 * Pass 16; GenerateColumnAlias receives this value together with 19.
	 */
	public final static int RQP_GENERATE_ALIAS_PASS_PASS_NUMBER = -1 + 17;
	public final static String RQP_GENERATE_ALIAS_PASS_PASS_NAME = "GenerateColumnAlias";
	
	/**
	 * Pass 17, followed by 18 for the RMQuery correlation name pass.
	 */
	public final static int RQP_GENERATE_SQLCOLUMN_FOR_REFS_PASS_NUMBER = -1 + 18;
	public final static String RQP_GENERATE_SQLCOLUMN_FOR_REFS_PASS_NAME = "Generate SQLColumn";

	public final static int RQP_GENERATE_UNIQUE_CORRELATION_RMQUERY_PASS_NUMER = -1 + 19;
	public final static String RQP_GENERATE_UNIQUE_CORRELATION_RMQUERY_PASS_NAME = "Generate Unique Correlation Name for RMQuery";
	
	/**
	 * Pass 19 appears in two explicit arrays: BindV5MultiPartIdentifierToModel gets it as its
	 * second entry after 30, and GenerateColumnAlias gets it after 16.
	 */
	public final static int RQP_CREATE_RQPQUERY_FROM_RMQUERY_PASS_NUMBER = -1 + 20;
	public final static String RQP_CREATE_RQPQUERY_FROM_RMQUERY_PASS_NAME = "Create RQPQuery from RMQuery";
	
	public final static int RQP_CONVERT_STANDARD_AGGREGATES_TO_WINDOWED_AGGREGATES_IN_RQPQUERY_FROM_RMQUERY_PASS_NUMBER = -1 + 21;
	public final static String RQP_CONVERT_STANDARD_AGGREGATES_TO_WINDOWED_AGGREGATES_IN_RQPQUERY_FROM_RMQUERY_PASS_NAME = "Adjust standard aggregates in RQPQuery from RMQuery";	
	
	/**
	 * Pass 21, immediately before the two from-clause transfer constants that share 22.
	 */
	public final static int RQP_GENERATE_SUBQUERIES_FOR_SELFREF_CALCS_PASS_NUMBER = -1 + 22;
	public final static String RQP_GENERATE_SUBQUERIES_FOR_SELFREF_CALCS_PASS_NAME = "GenerateSubqueriesForSelfReferencingCalcs";

	/**
	 * -1 + 23 gives 22.
	 */
	public final static int RQP_TRANSFER_RQPSUBQUERY_TO_FROMCLAUSE_PASS_NUMBER = -1 + 23;
	public final static String RQP_TRANSFER_RQPSUBQUERY_TO_FROMCLAUSE_PASS_NAME = "TransferRQPSubqueryToFromClause";

	/**
	 * Also -1 + 23, so this equals RQP_TRANSFER_RQPSUBQUERY_TO_FROMCLAUSE_PASS_NUMBER (22), and
	 * both labels are registered against that one number; editing only one of the two expressions
	 * would split them into separate passes.
	 */
	public final static int RQP_TRANSFER_RMQUERYSQLAST_PLUS_V5SQLQUERY_TO_FROMCLAUSE_PASS_NUMBER = -1 + 23;
	public final static String RQP_TRANSFER_RMQUERYSQLAST_PLUS_V5SQLQUERY_TO_FROMCLAUSE_PASS_NAME = "TransferRMQuerySQLASTPlusV5SQLQueryToFromClause";

	/**
	 * Pass 23; the next value, 24, is the summary query transfer.
	 */
	public final static int RQP_PROCESS_SUMMARY_QUERY_SUBJECT_PASS_NUMBER = -1 + 24;
	public final static String RQP_PROCESS_SUMMARY_QUERY_SUBJECT_PASS_NAME = "ProcessSummaryQuerySubject";

	public final static int RQP_TRANSFER_RQPSUMMARYQUERY_TO_FROMCLAUSE_PASS_NUMBER = -1 + 25;
	public final static String RQP_TRANSFER_RQPSUMMARYQUERY_TO_FROMCLAUSE_PASS_NAME = "TransferRQPSummaryQueryToFromClause";

	/**
	 * Pass 25, then 26 for fact stream ordering and 27 for the full outer join.
	 */
	public final static int RQP_CONVERT_JOINS_TO_WHERE_PREDICATE_PASS_NUMBER = -1 + 26;
	public final static String RQP_CONVERT_JOINS_TO_WHERE_PREDICATE_PASS_NAME = "ConvertJoinsToWherePredicate";

	public final static int RQP_ORDER_FACT_STREAMS_PASS_NUMBER = -1 + 27;
	public final static String RQP_ORDER_FACT_STREAMS_PASS_NAME = "Order Fact Streams.";

	public final static int RQP_BUILD_FULL_OUTER_JOIN_PASS_NUMBER= -1 + 28;
	public final static String RQP_BUILD_FULL_OUTER_JOIN_PASS_NAME= "Build Full Outer join for FactZipper.";

	/**
	 * Pass 28, the join path transfer, followed by inner join grouping at 29.
	 */
	public final static int RQP_TRANSFER_JOIN_PATH_TO_FROMCLAUSE_PASS_NUMBER = -1 + 29;
	public final static String RQP_TRANSFER_JOIN_PATH_TO_FROMCLAUSE_PASS_NAME = "RQP Transfer Join Path to from clause";

	public final static int RQP_GROUP_INNER_JOIN_PATH_PASS_NUMBER = -1 + 30;
	public final static String RQP_GROUP_INNER_JOIN_PATH_PASS_NAME = "RQP Group Inner Join Path";
	
	/**
	 * Pass 30; BindV5MultiPartIdentifierToModel lists it first in its array, ahead of 19.
	 */
	public final static int RQP_REPLACE_SQLJOIN_PASS_NUMBER = -1 + 31;
	public final static String RQP_REPLACE_SQLJOIN_PASS_NAME = "RQP Replace Join Path with SQLJoin";
	
	/**
	 * Pass 31. CollectV5Parameters is also constructed with this constant, so parameter collection
	 * shares 31 with the outer join pass instead of having a constant of its own.
	 */
	public final static int RQP_BUILD_OUTERJOIN_PASS_NUMBER = -1 + 32;
	public final static String RQP_BUILD_OUTERJOIN_PASS_NAME = "Build outer joins";

	public final static int RQP_ADJUST_RQPQUERY_WITH_OUTERJOINS_PASS_NUMBER = -1 + 33;
	public final static String RQP_ADJUST_RQPQUERY_FOR_OUTERJOINS_PASS_NAME = "AdjustRQPQueryWithOuterJoins";

	/**
	 * Pass 33, the last value before parameter binding at 34.
	 */
	public final static int RQP_MOVE_DETAILFILTER_TO_INSIDE_OUTERJOIN_PASS_NUMBER = -1 + 34;
	public final static String RQP_MOVE_DETAILFILTER_TO_INSIDE_OUTERJOIN_PASS_NAME = "Move a detail filter to inside an outer join";

	/**
	 * Pass 34; BindV5Parameter and ReplaceV5BoundParameterWithParameterValue are each constructed
	 * with an array holding this value.
	 */
	public final static int RQP_BIND_LITERALPROMPT_PASS_NUMBER = -1 + 35;
	public final static String RQP_BIND_LITERALPROMPT_PASS_NAME = "Bind V5 parameter";

	/**
	 * Pass 35 (-1 + 36), one after binding at 34.
	 */
	public final static int RQP_REMOVE_OPTIONALFILTER_FROM_V5_PASS_NUMBER = -1 + 36;
	public final static String RQP_REMOVE_OPTIONALFILTER_FROM_V5_PASS_NAME = "Remove optional filter from the v5 query";
	
	/**
	 * Also -1 + 36, equal to RQP_REMOVE_OPTIONALFILTER_FROM_V5_PASS_NUMBER (35); that one is
	 * labelled by the formulation naming method and this one by the SQL naming method, both under
	 * 35.
	 */
	public final static int RQP_REPLACE_V5BOUNDPARAMETER_WITH_SQLPARAMETER_PASS_NUMBER = -1 + 36;
	public final static String RQP_REPLACE_V5BOUNDPARAMETER_WITH_SQLPARAMETER_PASS_NAME = "RQP Replace V5 bound parameter with SQL parameter";

	/**
	 * Pass 36; the blob cast, SQLWith node, dependency list, V5 CTE and CTE reordering constants
	 * take 36 to 40 in declaration order.
	 */
	public final static int RQP_CAST_BLOB_TO_VARCHAR_PASS_NUMBER = -1 + 37;
	public static final String RQP_CAST_BLOB_TO_VARCHAR_PASS_NAME = "Cast blob to varchar";
	
	public final static int RQP_GENERATE_SQLWITHNODE_PASS_NUMBER = -1 + 38;
	public static final String RQP_GENERATE_SQLWITHNODE_PASS_NAME = "Generate SQLWith node";

	public final static int RQP_BUILD_QUERY_DEPENDENCY_PASS_NUMBER = -1 + 39;
	public static final String RQP_BUILD_QUERY_DEPENDENCY_PASS_NAME = "Build query dependency list";
	
	public final static int RQP_GENERATE_CTE_FOR_V5QUERY_PASS_NUMBER = -1 + 40;
	public static final String RQP_GENERATE_CTE_FOR_V5QUERY_PASS_NAME = "Generate common table expression in WITH clause for V5 query";
	
	public final static int RQP_REORDER_CTE_PASS_NUMBER = -1 + 41;
	public static final String RQP_REORDER_CTE_PASS_NAME = "Reorder common table expressions in WITH clause";

	/**
	 * Pass 41. Its name, unlike its neighbours', has no _PASS_NUMBER suffix, while its label
	 * constant on the next line does end in _PASS_NAME.
	 */
	public final static int RQP_APPLY_JOIN_FILTER_OPTIMIZATION = -1 + 42;
	public static final String RQP_APPLY_JOIN_FILTER_OPTIMIZATION_PASS_NAME = "Apply Join Filter Optimization";

	/**
	 * Pass 42, then 43 for collapsing stitch queries and 44 for the first node conversion pass.
	 */
	public final static int RQP_REPLACESIMPLERQPQUERYWITHSQLRELATION_PASS_NUMBER = -1 + 43;
	public static final String RQP_REPLACESIMPLERQPQUERYWITHSQLRELATION_PASS_NAME = "Replace simple RQPQuery with SQLRelation";

	public final static int RQP_COLLAPSE_STITCH_QUERY_PASS_NUMBER = -1 + 44;
	public static final String RQP_COLLAPSE_STITCH_QUERY_PASS_NAME = "Collapse stitch queries for dynamic SQS";
	
	public final static int RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS1 = -1 + 45;
	public static final String RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS1_NAME = "RQP Nodes to SQL Nodes Pass 1";

	/**
	 * -1 + 46 is 45, the same value as RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS2 on the next
	 * declaration; both labels are registered under 45.
	 */
	public final static int RQP_VALIDATE_NUMBER_OF_PROJECTIONS_OF_SETOPERATOR_PASS_NUMBER = -1 + 46;
	public final static String RQP_VALIDATE_NUMBER_OF_PROJECTIONS_OF_SETOPERATOR_PASS_NAME = "Validate the number of projection items in set operator";

	public final static int RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS2 =-1 + 46;
	public static final String RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS2_NAME = "RQP Nodes to SQL Nodes Pass 2";

	/**
	 * Pass 46, the last value before the jump to 59.
	 */
	public final static int RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS3 = -1 + 47;
	public static final String RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS3_NAME = "RQP Nodes to SQL Nodes Pass 3";
	
	/**
	 * -1 + 60 is 59, although it is declared between 46 and 47. This constant and the next two
	 * take 59, 60 and 61, while 47 is RQP_REMOVE_V5NODES_PASS_NUMBER further down.
	 */
	public final static int RQP_CREATE_NESTED_SQLOPERATOR_FOR_3_OR_MORE_LEGS = -1 + 60;
	public static final String RQP_CREATE_NESTED_SQLOPERATOR_FOR_3_OR_MORE_LEGS_NAME = "RQP Create Nested SQLSetOperator for 3 or more legs";

	public final static int RQP_MAKE_DERIVED_COLUMN_LIST_VALID = -1 + 61;
	public final static String RQP_MAKE_DERIVED_COLUMN_LIST_VALID_NAME = "Make valid sql identifier for dervied column list";

	/**
	 * Pass 61, the highest of the three out-of-order values.
	 */
	public static final int RQP_VALID_UNIQUE_CORRELATION_PASS_NUMBER = -1 + 62;
	public static final String RQP_VALID_UNIQUE_CORRELATION_PASS_NAME = "Makes a valid and unique correlation name";
	
	/**
	 * Back to 47 (-1 + 48). From here the values rise by one per declaration up to 54, then 62
	 * appears, then 55 to 58, then 63 to 69.
	 */
	public final static int RQP_REMOVE_V5NODES_PASS_NUMBER = -1 + 48;
	public static final String RQP_REMOVE_V5NODES_PASS_NAME = "Remove remaining V5 Objects";
	
	public final static int RQP_REMOVE_JOININFO_PASS_NUMBER = -1 + 49;
	public static final String RQP_REMOVE_JOININFO_PASS_NAME = "Remove RQPJoinInfo node";
	
	/**
	 * Pass 49. Its label numbers it as the fourth node conversion pass after those at 44, 45 and
	 * 46, even though 47 and 48 lie between.
	 */
	public final static int RQP_FINALIZE_SQLAST_PASS_NUMBER = -1 + 50;
	public static final String RQP_FINALIZE_SQLAST_PASS_NAME = "RQP Nodes to SQL Nodes Pass 4";
	
	public final static int RQP_REORDER_FILTER_PASS_NUMBER = -1 + 51;
	public static final String RQP_REORDER_FILTER_PASS_NAME = "Reorder SQLFilter";
	
	public final static int RQP_REPLACE_RQPQUERYREF_PASS_NUMBER = -1 + 52;
	public static final String RQP_REPLACE_RQPQUERYREF_PASS_NAME = "Replace RQPQueryRef with the query plan tree";

	public final static int RQP_EXPAND_MACROS_IN_SQLRELATION_PASS_NUMBER = -1 + 53;
	public static final String RQP_EXPAND_MACROS_IN_SQLRELATION_PASS_NAME = "Expand macros in the datasource properties of the SQLRelation node.";
	
	public final static int RQP_REPLACE_FROMCLAUSE_PASS_NUMBER = -1 + 54;
	public static final String RQP_REPLACE_FROMCLAUSE_PASS_NAME = "Replace SQLFromClause";

	/**
	 * Pass 54, the last in-order value before 62 interrupts the sequence.
	 */
	public final static int RQP_IS_QUERY_REUSABLE_PASS_NUMBER = -1 + 55;
	public static final String RQP_IS_QUERY_REUSABLE_PASS_NAME = "Is Query Reusable?";
	
	/**
	 * -1 + 63 is 62, declared between 54 and 55; the values 59 to 62 are the ones declared out of
	 * numeric order.
	 */
	public static final int RQP_GENERATE_COMMENTSINSQL_PASS_NUMBER = -1 + 63;
	public static final String RQP_GENERATE_COMMENTSINSQL_PASS_NAME = "Generate comments in sql";

	
	/**
	 * Pass 55, resuming after 54.
	 */
	public final static int RQP_GENERATE_DETAIL_QUERY_FOR_REUSE_PASS_NUMBER = -1 + 56;
	public static final String RQP_GENERATE_DETAIL_QUERY_FOR_REUSE_PASS_NAME = "Generate a detail query for reuse.";
	
	public final static int RQP_GENERATE_CAST_OVER_DATETIME_FOR_IN_PREDICATE_PASS_NUMBER = -1 + 57;
	public static final String RQP_GENERATE_CAST_OVER_DATETIME_FOR_IN_PREDICATE_PASS_NAME = "Generate cast over DateTime for IN predicate.";
	
	public final static int RQP_REUSE_QUERY_PASS_NUMBER = -1 + 58;
	public static final String RQP_REUSE_QUERY_PASS_NAME = "Reuse Query";
	
	/**
	 * Pass 58. Since 59 to 62 were declared earlier, the next declaration continues at 63.
	 */
	public static final int RQP_GENERATE_CTE_FOR_RQPSUBQUERY_PASS_NUMBER = -1 + 59;
	public static final String RQP_GENERATE_CTE_FOR_RQPSUBQUERY_PASS_NAME = "Generate common table expressions in WITH clause for RQP sub-queries";

	public final static int RQP_REMOVE_RQPQUERYNODE_PASS_NUMBER = -1 + 64;
	public static final String RQP_REMOVE_RQPQUERYNODE_PASS_NAME = "Remove RQPQuery node";
	
	/**
	 * Pass 64, followed by null value sorting at 65, value table replacement at 66 and RQP SQL
	 * generation at 67.
	 */
	public final static int RQP_PROCESS_NATIVE_SQL_IN_CTE_GOVERNOR_PASS_NUMBER = -1 + 65;
	public static final String RQP_PROCESS_NATIVE_SQL_IN_CTE_GOVERNOR_PASS_NAME = "Process governor nativeSQLInCTE";
	
	public final static int RQP_PROCESS_NULL_VALUE_SORTING_PASS_NUMBER = -1 + 66;
	public static final String RQP_PROCESS_NULL_VALUE_SORTING_PASS_NAME = "Process null value sorting";
	
	public final static int RQP_REPLACE_VALUE_TABLE_IN_SUBQUERY_PASS_NUMBER = -1 + 67;
	public static final String RQP_REPLACE_VALUE_TABLE_IN_SUBQUERY_PASS_NAME = "Replace value table in filter subquery";
	
	public final static int RQP_GENERATE_RQP_SQL_PASS_NUMBER = -1 + 68;
	public static final String RQP_GENERATE_RQP_SQL_PASS_NAME = "Generate RQP SQL";
	
	/**
	 * Pass 68, one below the final pass.
	 */
	public final static int RQP_HARVEST_PLANNING_SQL_PASS_NUMMBER = -1 + 69;
	public static final String RQP_HARVEST_PLANNING_SQL_PASS_NAME = "Harvest planning SQL";

	/**
	 * Pass 69, equal to HIGHEST_PASS_NUMBER.
	 */
	public final static int RQP_REMOVE_RQPSQLNODE_PASS_NUMBER = -1 + 70;
	public static final String RQP_REMOVE_RQPSQLNODE_PASS_NAME = "Remove RQPSql node";
	
	/**
	 * -1 + 70 is 69, the same value as RQP_REMOVE_RQPSQLNODE_PASS_NUMBER, and it is the upper
	 * bound passed to the base constructor. A new constant above 69 would lie past the range this
	 * library is constructed with unless this value is raised along with it.
	 */
	public final static int HIGHEST_PASS_NUMBER = -1 + 70;



	/**
	 * Forwards startingPassNumber unchanged, with HIGHEST_PASS_NUMBER as the second argument; any
	 * range check on it belongs to the base constructor. Labels are registered in the body after
	 * the base constructor has returned, formulation labels first and SQL labels second.
	 */
	public RelationalQueryFormulationTransformationLibrary(int startingPassNumber) {
		super(startingPassNumber, HIGHEST_PASS_NUMBER);
		assignRQPQueryFormulationPassNames();
		assignRQPQueryToSQLPassNames();
	}

	/**
	 * Registers labels in no numeric order: the first call uses 35 and the second uses 1. Pass 35
	 * is labelled here and again in assignRQPQueryToSQLPassNames, through a second constant with
	 * the same value.
	 */
	private void assignRQPQueryFormulationPassNames() {
		assignPassName(RQP_REMOVE_OPTIONALFILTER_FROM_V5_PASS_NUMBER, RQP_REMOVE_OPTIONALFILTER_FROM_V5_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS1_PASS_NUMBER, RQP_QUERYFORMULATION_PASS1_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_EXPAND_SELFREF_CALCS_PASS_NUMBER, RQP_QUERYFORMULATION_EXPAND_SELFREF_CALCS_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_EXPAND_EMBEDDED_CALC_FILTER_PASS_NUMBER, RQP_QUERYFORMULATION_EXPAND_EMBEDDED_CALC_FILTER_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_APPLY_DETERMINANTS_PASS_NUMBER, RQP_QUERYFORMULATION_APPLY_DETERMINANTS_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS2_PASS_NUMBER, RQP_QUERYFORMULATION_PASS2_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS_GENERATECASTOVERNULLLITERAL_NUMBER, RQP_QUERYFORMULATION_PASS_GENERATECASTOVERNULLLITERAL_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS_GENERATECASTOVEREXACTNUMERICDIVISION_NUMBER, RQP_QUERYFORMULATION_PASS_GENERATECASTOVEREXACTNUMERICDIVISION_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS3_PASS_NUMBER, RQP_QUERYFORMULATION_PASS3_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS4_PASS_NUMBER, RQP_QUERYFORMULATION_PASS4_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS5_PASS_NUMBER, RQP_QUERYFORMULATION_PASS5_PASS_NAME);
		assignPassName(RQP_QUERYFORMULATION_PASS6_PASS_NUMBER, RQP_QUERYFORMULATION_PASS6_PASS_NAME);
		assignPassName(RQP_GEN_DISTINCT_RMCALCFILTER_PASS_NUMBER, RQP_GEN_DISTINCT_RMCALCFILTER_PASS_NAME);
		// This call and the one two lines below both use the value 22, each with a different
		// label.
		assignPassName(RQP_TRANSFER_RQPSUBQUERY_TO_FROMCLAUSE_PASS_NUMBER, RQP_TRANSFER_RQPSUBQUERY_TO_FROMCLAUSE_PASS_NAME);
		assignPassName(RQP_CONVERT_JOINS_TO_WHERE_PREDICATE_PASS_NUMBER, RQP_CONVERT_JOINS_TO_WHERE_PREDICATE_PASS_NAME);
		assignPassName(RQP_TRANSFER_RMQUERYSQLAST_PLUS_V5SQLQUERY_TO_FROMCLAUSE_PASS_NUMBER, RQP_TRANSFER_RMQUERYSQLAST_PLUS_V5SQLQUERY_TO_FROMCLAUSE_PASS_NAME);
		assignPassName(RQP_TRANSFER_RQPSUMMARYQUERY_TO_FROMCLAUSE_PASS_NUMBER, RQP_TRANSFER_RQPSUMMARYQUERY_TO_FROMCLAUSE_PASS_NAME);
		assignPassName(RQP_CREATE_RQPQUERY_FROM_RMQUERY_PASS_NUMBER, RQP_CREATE_RQPQUERY_FROM_RMQUERY_PASS_NAME); 
		assignPassName(RQP_CONVERT_STANDARD_AGGREGATES_TO_WINDOWED_AGGREGATES_IN_RQPQUERY_FROM_RMQUERY_PASS_NUMBER, RQP_CONVERT_STANDARD_AGGREGATES_TO_WINDOWED_AGGREGATES_IN_RQPQUERY_FROM_RMQUERY_PASS_NAME);
		assignPassName(RQP_GENERATE_SUBQUERIES_FOR_SELFREF_CALCS_PASS_NUMBER, RQP_GENERATE_SUBQUERIES_FOR_SELFREF_CALCS_PASS_NAME);
		assignPassName(RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINRMQUERYEXP_PASS_NUMBER, RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINRMQUERYEXP_PASS_NAME);
		assignPassName(RQP_TRANSFER_JOIN_PATH_TO_FROMCLAUSE_PASS_NUMBER, RQP_TRANSFER_JOIN_PATH_TO_FROMCLAUSE_PASS_NAME);
		assignPassName(RQP_BUILD_FULL_OUTER_JOIN_PASS_NUMBER, RQP_BUILD_FULL_OUTER_JOIN_PASS_NAME);
		assignPassName(RQP_ORDER_FACT_STREAMS_PASS_NUMBER, RQP_ORDER_FACT_STREAMS_PASS_NAME);
		assignPassName(RQP_GENERATE_UNIQUE_CORRELATION_RMQUERY_PASS_NUMER, RQP_GENERATE_UNIQUE_CORRELATION_RMQUERY_PASS_NAME);
		// Pass 60 is labelled here, while its neighbours 59 and 61 are labelled in
		// assignRQPQueryToSQLPassNames.
		assignPassName(RQP_MAKE_DERIVED_COLUMN_LIST_VALID, RQP_MAKE_DERIVED_COLUMN_LIST_VALID_NAME);
		assignPassName(RQP_PROCESS_SUMMARY_QUERY_SUBJECT_PASS_NUMBER, RQP_PROCESS_SUMMARY_QUERY_SUBJECT_PASS_NAME);
	}


	/**
	 * Labels the later pass numbers, and also several low values: 15, 16, 17, 29, 30, 31, 33, 34
	 * and 35. Membership in this method is therefore not a numeric range.
	 */
	private void assignRQPQueryToSQLPassNames() {
		assignPassName(RQP_GENERATE_ALIAS_PASS_PASS_NUMBER, RQP_GENERATE_ALIAS_PASS_PASS_NAME);
		assignPassName(RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS1, RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS1_NAME);
		assignPassName(RQP_GENERATE_SQLCOLUMN_FOR_REFS_PASS_NUMBER, RQP_GENERATE_SQLCOLUMN_FOR_REFS_PASS_NAME);
		// 45 is registered here and again by the set operator projection call further down, each
		// time with its own label.
		assignPassName(RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS2, RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS2_NAME);
		assignPassName(RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS3, RQP_REPLACE_V5NODE_WITH_SQLNODE_PASS3_NAME);
		assignPassName(RQP_REMOVE_V5NODES_PASS_NUMBER, RQP_REMOVE_V5NODES_PASS_NAME);
		assignPassName(RQP_REMOVE_JOININFO_PASS_NUMBER, RQP_REMOVE_JOININFO_PASS_NAME);
		assignPassName(RQP_FINALIZE_SQLAST_PASS_NUMBER, RQP_FINALIZE_SQLAST_PASS_NAME);
		assignPassName(RQP_REPLACE_FROMCLAUSE_PASS_NUMBER, RQP_REPLACE_FROMCLAUSE_PASS_NAME);
		assignPassName(RQP_REORDER_FILTER_PASS_NUMBER, RQP_REORDER_FILTER_PASS_NAME);
		assignPassName(RQP_REPLACE_SQLJOIN_PASS_NUMBER, RQP_REPLACE_SQLJOIN_PASS_NAME);
		assignPassName(RQP_PROCESS_NATIVE_SQL_IN_CTE_GOVERNOR_PASS_NUMBER, 
				RQP_PROCESS_NATIVE_SQL_IN_CTE_GOVERNOR_PASS_NAME);
		assignPassName(RQP_PROCESS_NULL_VALUE_SORTING_PASS_NUMBER, 
				RQP_PROCESS_NULL_VALUE_SORTING_PASS_NAME);
		assignPassName(RQP_REPLACE_VALUE_TABLE_IN_SUBQUERY_PASS_NUMBER, RQP_REPLACE_VALUE_TABLE_IN_SUBQUERY_PASS_NAME);
		assignPassName(RQP_GENERATE_RQP_SQL_PASS_NUMBER, RQP_GENERATE_RQP_SQL_PASS_NAME);
		assignPassName(RQP_REMOVE_RQPSQLNODE_PASS_NUMBER, RQP_REMOVE_RQPSQLNODE_PASS_NAME);
		assignPassName(RQP_HARVEST_PLANNING_SQL_PASS_NUMMBER, RQP_HARVEST_PLANNING_SQL_PASS_NAME);
		assignPassName(RQP_GROUP_INNER_JOIN_PATH_PASS_NUMBER, RQP_GROUP_INNER_JOIN_PATH_PASS_NAME);
		assignPassName(RQP_BUILD_OUTERJOIN_PASS_NUMBER, RQP_BUILD_OUTERJOIN_PASS_NAME);
		assignPassName(RQP_MOVE_DETAILFILTER_TO_INSIDE_OUTERJOIN_PASS_NUMBER, RQP_MOVE_DETAILFILTER_TO_INSIDE_OUTERJOIN_PASS_NAME);
		assignPassName(RQP_BIND_LITERALPROMPT_PASS_NUMBER, RQP_BIND_LITERALPROMPT_PASS_NAME);
		assignPassName(RQP_REPLACE_V5BOUNDPARAMETER_WITH_SQLPARAMETER_PASS_NUMBER, RQP_REPLACE_V5BOUNDPARAMETER_WITH_SQLPARAMETER_PASS_NAME);
		assignPassName(RQP_REPLACE_V5SUMMARYFUNCTION_WITH_SQLAGGREGATE_NUMBER, RQP_REPLACE_V5SUMMARYFUNCTION_WITH_SQLAGGREGATE_NAME);
		assignPassName(RQP_VALID_UNIQUE_CORRELATION_PASS_NUMBER, RQP_VALID_UNIQUE_CORRELATION_PASS_NAME);
		assignPassName(RQP_VALIDATE_NUMBER_OF_PROJECTIONS_OF_SETOPERATOR_PASS_NUMBER, RQP_VALIDATE_NUMBER_OF_PROJECTIONS_OF_SETOPERATOR_PASS_NAME);
		assignPassName(RQP_CAST_BLOB_TO_VARCHAR_PASS_NUMBER, RQP_CAST_BLOB_TO_VARCHAR_PASS_NAME);
		assignPassName(RQP_EXPAND_MACROS_IN_SQLRELATION_PASS_NUMBER, RQP_EXPAND_MACROS_IN_SQLRELATION_PASS_NAME);
		assignPassName(RQP_CREATE_NESTED_SQLOPERATOR_FOR_3_OR_MORE_LEGS, RQP_CREATE_NESTED_SQLOPERATOR_FOR_3_OR_MORE_LEGS_NAME);
		assignPassName(RQP_IS_QUERY_REUSABLE_PASS_NUMBER, RQP_IS_QUERY_REUSABLE_PASS_NAME);
		assignPassName(RQP_GENERATE_DETAIL_QUERY_FOR_REUSE_PASS_NUMBER, RQP_GENERATE_DETAIL_QUERY_FOR_REUSE_PASS_NAME);
		assignPassName(RQP_GENERATE_CAST_OVER_DATETIME_FOR_IN_PREDICATE_PASS_NUMBER, RQP_GENERATE_CAST_OVER_DATETIME_FOR_IN_PREDICATE_PASS_NAME);
		assignPassName(RQP_REUSE_QUERY_PASS_NUMBER, RQP_REUSE_QUERY_PASS_NAME);
		assignPassName(RQP_REPLACESIMPLERQPQUERYWITHSQLRELATION_PASS_NUMBER, RQP_REPLACESIMPLERQPQUERYWITHSQLRELATION_PASS_NAME);
		assignPassName(RQP_GENERATE_SQLWITHNODE_PASS_NUMBER, RQP_GENERATE_SQLWITHNODE_PASS_NAME);
		assignPassName(RQP_GENERATE_CTE_FOR_RQPSUBQUERY_PASS_NUMBER, RQP_GENERATE_CTE_FOR_RQPSUBQUERY_PASS_NAME);
		assignPassName(RQP_GENERATE_COMMENTSINSQL_PASS_NUMBER, RQP_GENERATE_COMMENTSINSQL_PASS_NAME);
		assignPassName(RQP_BUILD_QUERY_DEPENDENCY_PASS_NUMBER, RQP_BUILD_QUERY_DEPENDENCY_PASS_NAME);
		assignPassName(RQP_GENERATE_CTE_FOR_V5QUERY_PASS_NUMBER, RQP_GENERATE_CTE_FOR_V5QUERY_PASS_NAME);
		assignPassName(RQP_REPLACE_RQPQUERYREF_PASS_NUMBER, RQP_REPLACE_RQPQUERYREF_PASS_NAME);
		assignPassName(RQP_REORDER_CTE_PASS_NUMBER, RQP_REORDER_CTE_PASS_NAME);
		assignPassName(RQP_APPLY_JOIN_FILTER_OPTIMIZATION, RQP_APPLY_JOIN_FILTER_OPTIMIZATION_PASS_NAME);
		assignPassName(RQP_REMOVE_RQPQUERYNODE_PASS_NUMBER, RQP_REMOVE_RQPQUERYNODE_PASS_NAME);
	}

	/**
	 * Returns the same enum constant for every instance without reading any state, so the
	 * iteration scope does not vary with the starting pass.
	 */
	@Override
	public QTEAbstractTransformation.ApplicableIterations getApplicableIterations() {
		return QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}
	
	/**
	 * Returns INDEXED unconditionally, overriding the base class for this library's mode.
	 */
	@Override
	protected QTEAbstractTransformation.Mode getTransformationMode(){
		return QTEAbstractTransformation.Mode.INDEXED;
	}
	
	/**
	 * Calls the formulation loader before the SQL loader, so in the shared list every formulation
	 * transformation precedes every query-to-SQL transformation. Both loaders only append; neither
	 * clears the list first.
	 */
	@Override
	protected void buildTransformationLibrary() {
		loadRQPQueryFormulationTransformations();
		loadRQPQueryToSQLTransformations();
	}

	/**
	 * Appends one instance per step and reuses the local variable, so only the appended reference
	 * matters. Instances constructed with an int[] take their pass numbers from the constants
	 * named here; the no-argument ones receive no number from this file. The notes below tie
	 * correctness to list position, so moving an add call can matter even when no pass number
	 * changes.
	 */
	private void  loadRQPQueryFormulationTransformations() {

		// One instance gets two passes: 30, the SQLJoin replacement pass, and 19, the RQPQuery
		// creation pass. The array lists the higher value first, and nothing here sorts it.
		int[] passNumbers2 = {RQP_REPLACE_SQLJOIN_PASS_NUMBER, 
				RQP_CREATE_RQPQUERY_FROM_RMQUERY_PASS_NUMBER};
		Transformation transformation = new BindV5MultiPartIdentifierToModel(passNumbers2);
		transformations.add(transformation);
		
		// Collect parameters
		int[] passNumbers3a = {RQP_BUILD_OUTERJOIN_PASS_NUMBER};
		// Uses the outer join constant, 31, which is three passes before binding at 34.
		transformation = new CollectV5Parameters(passNumbers3a);
		transformations.add(transformation);
		
		// Binding uses 34. ReplaceV5BoundParameterWithParameterValue further down gets the same
		// value, so optional filter removal at 35 comes after both.
		int[] passNumbers3 = {RQP_BIND_LITERALPROMPT_PASS_NUMBER};
		transformation = new BindV5Parameter(passNumbers3);
		transformations.add(transformation);
		
		// RQP_REMOVE_OPTIONALFILTER_FROM_V5_PASS_NUMBER is pass 35. This is one pass after binding, so
		// parameters are bound before optional filters with ignored parameters are removed.
		int[] passNumbers3Plus1 = {RQP_REMOVE_OPTIONALFILTER_FROM_V5_PASS_NUMBER};
		transformation = new RemoveOptionalFilterWithIgnoredParameter(passNumbers3Plus1);
		transformations.add(transformation);
		
		// RefineIfThenElseExpression and RefineCaseExpression each get a separate array, and both
		// arrays hold the same value, 6.
		int[] passNumbers4 = {RQP_QUERYFORMULATION_PASS2_PASS_NUMBER};
		transformation = new RefineIfThenElseExpression(passNumbers4);
		transformations.add(transformation);
		
		int[] passNumbers5 = {RQP_QUERYFORMULATION_PASS2_PASS_NUMBER};
		transformation = new RefineCaseExpression(passNumbers5);
		transformations.add(transformation);
		
		// Built without arguments; the constants for passes 7 and 8, whose labels mention these
		// casts, are not handed to either instance here.
		transformation = new GenerateCastOverNullLiteral();
		transformations.add(transformation);
		
		transformation = new GenerateCastOverExactNumericDivision();
		transformations.add(transformation);

		// Appended several entries after BindV5Parameter, with the refine and cast transformations
		// between them, although both hold pass 34.
		int[] passNumberReplaceV5BoundParameter = {RQP_BIND_LITERALPROMPT_PASS_NUMBER};
		transformation = new ReplaceV5BoundParameterWithParameterValue(passNumberReplaceV5BoundParameter);
		transformations.add(transformation);
		
		// Needs CONVERT_STANDARD_AGGREGATES_TO_WINDOWED_AGGREGATES_IN_RQPQUERY_FROM_RMQUERY in order to be able to find the replacement for each FunctionASV5 aggregate instance. 
		int[] passNumbers6 = {RQP_V5QUERYTORQPQUERY_CONVERTFUNCAGGRINRMQUERYEXP_PASS_NUMBER}; 
		// The array holds only 14, the function aggregate conversion pass.
		transformation = new ConvertFunctionAggregateToStandardAggregate(passNumbers6);
		transformations.add(transformation);
		
		// Should be applied only after any pass which may have caused RMQuery subjects to be injected for RMQueryRef instances that were pointing to a query.
		// However the pass creating the injected subjects must be a pass that runs in a one iteration scope (v5?), and should be run an even number of times.
		transformation = new TransferJoinPathToFromClause();
		transformations.add(transformation);

		// Follows TransferJoinPathToFromClause directly in the list; neither receives a pass
		// number here.
		transformation = new TransferJoinPathToFromClauseForRMSqlCalcFilter();
		transformations.add(transformation);
		
		// This pass must run after the pass where RMQuery instances may become categorized as RMSQLQuery.
		transformation = new GenerateDistinctForRMQuery();
		transformations.add(transformation);

		// From here to CollapseSqlStarInDBQS, each instance is built with no arguments, and all of
		// them sit before the RQPQuery creation steps in the list.
		transformation = new GenerateOuterASTForDBQS();
		transformations.add(transformation);

		transformation = new CopyRMQIAndCalcToRMSqlValueList();
		transformations.add(transformation);

		transformation = new CopyEmbeddedFilter();
		transformations.add(transformation);
		
		transformation = new AddSourcesToRMSqlCalcFilter();
		transformations.add(transformation);
		
		transformation = new CopySecurityFilterNodes();
		transformations.add(transformation);

		transformation = new RemoveEmbeddedSQLFilter();
		transformations.add(transformation);
		
		transformation = new ReplaceRMSqlValueListToSqlValueList();
		transformations.add(transformation);
		
		transformation = new CollapseSqlStarInDBQS();
		transformations.add(transformation);

		// CreateRQPQueryFromRMQuery and CreateRQPQueryFromAggregateRMQuery are appended back to
		// back, before the set operation step.
		transformation = new CreateRQPQueryFromRMQuery();
		transformations.add(transformation);

		transformation = new CreateRQPQueryFromAggregateRMQuery();
		transformations.add(transformation);
		
		// Should run twice for nested SetOperator
		transformation = new CreateRQPQueriesForSetOperation();
		transformations.add(transformation);
		
		transformation = new RebuildJoinPlan();
		transformations.add(transformation);
		
		// Must run after RebuildJoinPlan and the pass where RMQueryRef instances are created. 
		transformation = new GenerateSubqueriesForSelfReferencingCalcs();
		transformations.add(transformation);
		
		// Must run after GenerateSubqueriesForSelfReferencingCalcs
		transformation = new TransferRQPSubqueryToFromClause();
		transformations.add(transformation);

		transformation = new ConvertJoinsToWherePredicate();
		transformations.add(transformation);

		// Needs RMQueryRef elements to have been created.
		transformation = new TransferRMQuerySQLASTToFromClause();
		transformations.add(transformation);

		// Needs RMQueryRef elements to have been created.
		transformation = new TransferV5SQLQueryToFromClause();
		transformations.add(transformation);
		
		transformation = new TransferRQPSummaryQueryToFromClause();
		transformations.add(transformation);
		
		transformation = new SetExpandSelfRefCalcs();
		transformations.add(transformation);
		
		transformation = new ExpandEmbeddedCalcsFilters();
		transformations.add(transformation);
		
		transformation = new AdjustModFilterStringLiteralType();
		transformations.add(transformation);
		
		transformation = new ProjectEmbeddedFilterDataItemReferencingSubquery();
		transformations.add(transformation);

		transformation = new ApplyDeterminantInfo();
		transformations.add(transformation);
		
		transformation = new PushEmbeddedFilterToSubRMQuery();
		transformations.add(transformation);

		transformation = new OrderFactStreams();
		transformations.add(transformation);
		
		transformation = new BuildFullOuterJoin();
		transformations.add(transformation);
		
		// Must run after the transformation where RMQueryRef instances are created.
		transformation = new GenerateUniqueCorrelationNameForRMQuery();
		transformations.add(transformation);
		
		// Must come last in RQPQueryFormulation pass1 since it might inject dataItems into RMQuery/RQPFilter/RQPSummaryQuery items.
		transformation = new PushFilterToSubQuery();
		transformations.add(transformation);

		// Needs to be executed last to take effect
		transformation = new PushExpressionsToDBQuery();
		transformations.add(transformation);
		
		// The array holds 12, formulation pass 6; NormalizeV5ValueExpression comes from the
		// decomposition package rather than from v5tocogsql.
		int[] passNumbersNormalizeV5ValueExpression = {RQP_QUERYFORMULATION_PASS6_PASS_NUMBER};
		transformation = new NormalizeV5ValueExpression(passNumbersNormalizeV5ValueExpression);
		transformations.add(transformation);

		// Receives no pass number from this file; it sits after NormalizeV5ValueExpression and
		// before the final windowed aggregate step.
		transformation = new MakeDerivedColumnListValid();
		transformations.add(transformation);
		
		// Must be last pass in RQPQueryFormulation transformations, because some passes might need the non-windowed aggregates.
		transformation = new ConvertStandardAggrToWindowedAggrInRQPQueryFromRMQuery();
		transformations.add(transformation);
	}
	/**
	 * Appends the query-to-SQL group. GenerateColumnAlias is the only instance here with explicit
	 * pass numbers, and the HarvestSQL property test is the only conditional add in either loader.
	 * The list also holds classes from other packages, such as CreateValueTable and
	 * ReplaceNullValuesWithIsNull from V5QueryToRQPQuery, and ProcessSummaryQuerySubject,
	 * ApplyJoinFilterOptimization and CollapseDynamicSQSStitchQueries from RQPQueryFormulation, so
	 * a class's package does not decide which loader holds it.
	 */
	private void loadRQPQueryToSQLTransformations() {
	
		// Holds 16 and 19; BindV5MultiPartIdentifierToModel also receives 19.
		int[] passNumbersForGenerateColumnAlias = {RQP_GENERATE_ALIAS_PASS_PASS_NUMBER, RQP_CREATE_RQPQUERY_FROM_RMQUERY_PASS_NUMBER};
		Transformation transformation = new GenerateColumnAlias(passNumbersForGenerateColumnAlias);
		transformations.add(transformation);
		
		transformation = new ReplaceRQPNodesWithSQLNodes();
		transformations.add(transformation);
		
		// This add and the next five build classes whose names end in WithSQLColumn; all six come
		// before AddSQLColumnForRQPDataItemRef and CollectSources.
		transformation = new ReplaceSQLQueryItemRefWithSQLColumn();
		transformations.add(transformation);
		
		transformation = new ReplaceV5BoundModelIdenitifierWithSQLColumn();
		transformations.add(transformation);
		
		transformation = new ReplaceRMQueryItemRefIWithSQLColumn();
		transformations.add(transformation);
		
		transformation = new ReplaceRQPQueryItemRefWithSQLColumn();
		transformations.add(transformation);
		
		transformation = new ReplaceDataItemRefWithSQLColumn();
		transformations.add(transformation);
		
		transformation = new ReplaceQueryItemRefWithSQLColumn();
		transformations.add(transformation);
		
		transformation = new AddSQLColumnForRQPDataItemRef();
		transformations.add(transformation);
		
		transformation = new CollectSources();
		transformations.add(transformation);
		
		// RemoveV5Objects and RemoveRQPJoinInfo sit well before the many ReplaceV5 classes later
		// in this method; list position alone does not show when each one acts.
		transformation = new RemoveV5Objects();
		transformations.add(transformation);
		
		transformation = new RemoveRQPJoinInfo();
		transformations.add(transformation);
		
		transformation = new DetachCountStarChildren();
		transformations.add(transformation);
		
		transformation = new FinalizeSQL();
		transformations.add(transformation);
		
		transformation = new ReplaceSimpleRQPQueryWithSQLRelation();
		transformations.add(transformation);

		transformation = new GenerateSQLWithNode();
		transformations.add(transformation);

		transformation = new GenerateCTEInWithClauseForRQPSubQuery();
		transformations.add(transformation);
		
		transformation = new GenerateCommentsInSQL();
		transformations.add(transformation);
		
		transformation = new ReplaceSQLFromClause();
		transformations.add(transformation);
		
		transformation = new ReplaceSelfRefsWithExpressions();
		transformations.add(transformation);
		
		// From ReplaceV5SummaryFunction down to ReplaceV5JsonFunction, the adds are classes named
		// ReplaceV5, interleaved with LogicalAndFilters, ReorderSQLFilter,
		// ReplaceRQPSortItemWithSQLSortKey and ReplaceDataItemSelfRefInSortWithSQLColumnAlias.
		transformation = new ReplaceV5SummaryFunction();
		transformations.add(transformation);
		
		transformation = new LogicalAndFilters();
		transformations.add(transformation);
		
		transformation = new ReplaceV5LogicalExpression();
		transformations.add(transformation);
		
		transformation = new ReplaceV5ComparisonExpression();
		transformations.add(transformation);
		
		transformation = new ReplaceV5Literal();
		transformations.add(transformation);
		
		transformation = new ReplaceV5Passthrough();
		transformations.add(transformation);
		
		transformation = new ReplaceV5LiteralSpecial();
		transformations.add(transformation);
		
		transformation = new ReorderSQLFilter();
		transformations.add(transformation);
		
		transformation = new ReplaceV5InExpression();
		transformations.add(transformation);
		
		transformation = new ReplaceV5IsNullAndIsMissingPredicates();
		transformations.add(transformation);

		transformation = new ReplaceV5StringPredicate();
		transformations.add(transformation);
		
		transformation = new ReplaceV5CaseAndV5LookupExpressions();
		transformations.add(transformation);
		
		transformation = new ReplaceV5GenericFunction();
		transformations.add(transformation);
		
		transformation = new ReplaceV5StringFunction();
		transformations.add(transformation);
		
		transformation = new ReplaceV5TrimFunction();
		transformations.add(transformation);

		transformation = new ReplaceV5ScalarFunction();
		transformations.add(transformation);

		transformation = new ReplaceV5ExtractFunction();
		transformations.add(transformation);
		
		// ConvertTopNRowsToSQLTop near the end of this method carries a note that it must follow
		// this entry, so keep this add above it.
		transformation = new ReplaceV5BetweenWithSQLBetween();
		transformations.add(transformation);

		transformation = new ReplaceV5BoundParameterToSQLParameter();
		transformations.add(transformation);
		
		transformation = new ReplaceV5OrderedValueExpression();
		transformations.add(transformation);
		
		transformation = new ReplaceV5ValueExpression();
		transformations.add(transformation);
		
		transformation = new ReplaceRQPSortItemWithSQLSortKey();
		transformations.add(transformation);
		
		transformation = new ReplaceDataItemSelfRefInSortWithSQLColumnAlias();
		transformations.add(transformation);

		transformation = new ReplaceV5IfExpression();
		transformations.add(transformation);

		transformation = new ReplaceV5CoalesceFunction();
		transformations.add(transformation);

		transformation = new ReplaceV5LiteralNull();
		transformations.add(transformation);
		
		transformation = new ReplaceV5CastFunction();
		transformations.add(transformation);
		
		transformation = new ReplaceV5NullIf();
		transformations.add(transformation);
		
		transformation = new ReplaceV5XmlFunction();
		transformations.add(transformation);

		transformation = new ReplaceV5JsonFunction();
		transformations.add(transformation);
		
		// Five join-named transformations follow one another here, ending with
		// MoveDetailFilterToInsideOuterJoin.
		transformation = new ConvertJoinPathToSQL();
		transformations.add(transformation);
		
		transformation = new GroupInnerJoins();
		transformations.add(transformation);
		
		transformation = new BuildOuterJoins();
		transformations.add(transformation);

		transformation = new AdjustRQPQueryWithOuterJoins();
		transformations.add(transformation);
		
		transformation = new MoveDetailFilterToInsideOuterJoin();
		transformations.add(transformation);
		
		// Must run after all transformations where V5 nodes can be created and after all RQPValueExpressions have been converted to SQLValueExpressions.
		transformation = new ReplaceNullValuesWithIsNull();
		transformations.add(transformation);

		transformation = new CastBlobToVarchar();
		transformations.add(transformation);
		
		transformation = new ValidateNumberOfProjectionsOfSetOperator();
		transformations.add(transformation);
		
		// The SQL string can only be generated when we don't have any V5 expression anymore. 
		if (System.getProperty("HarvestSQL") != null) {
			// The property is read once, when this loader runs. Any non-null value adds
			// HarvestPlanningSQL, and changing the property afterwards neither adds nor removes it
			// in a library that is already built. Without the property, the label for pass 68 is
			// still registered.
			transformation = new HarvestPlanningSQL();
			transformations.add(transformation);
		}
		
		// ProcessNativeSQLInCTEGovernor, ProcessNullValueSorting and
		// ReplaceValueTableInFilterSubquery follow the optional harvest step in the same order as
		// the labels for 64, 65 and 66 name them.
		transformation = new ProcessNativeSQLInCTEGovernor();
		transformations.add(transformation);

		transformation = new ProcessNullValueSorting();
		transformations.add(transformation);
		
		transformation = new ReplaceValueTableInFilterSubquery();
		transformations.add(transformation);
		
		// TrimUnprojectedColumn at the end of this method is noted as needing to follow this
		// entry.
		transformation = new CollapseSimpleCommonTable();
		transformations.add(transformation);
		
		// GenerateRQPSQL is followed directly by RemoveRQPSqlNode; the labels naming these two
		// steps use 67 and 69, with harvesting at 68 between them.
		transformation = new GenerateRQPSQL();
		transformations.add(transformation);
		
		transformation = new RemoveRQPSqlNode();
		transformations.add(transformation);
		
		transformation = new CreateValueTable();
		transformations.add(transformation);
		
		transformation = new CreateUniqueValidSqlIdentifierForSqlRangeVar();
		transformations.add(transformation);
		
		transformation = new ReplaceV5VariableArgumentList();
		transformations.add(transformation);
		
		transformation = new ReplaceV5Alias();
		transformations.add(transformation);
		
		transformation = new ReplaceV5Option();
		transformations.add(transformation);
		
		// Should run twice for nested SetOperator
		transformation = new CreateNestedSQLSetOperator();
		transformations.add(transformation);
		
		// Running this here, so that it runs after the reordering of the ctes, and it can work with ctes which are actually
		// alias to a base table.
		transformation = new IsQueryReusable();
		transformations.add(transformation);
		
		// Must run after IsQueryReusable transformation
		transformation = new GenerateDetailQueryForReuse();
		transformations.add(transformation);

		// Sits between GenerateDetailQueryForReuse and ReuseQuery, and the label numbers 55, 56
		// and 57 follow the same order.
		transformation = new GenerateCastOverDateTimeForInPredicate();
		transformations.add(transformation);
		
		// Must run after GenerateDetailQueryForReuse
		transformation = new ReuseQuery();
		transformations.add(transformation);

		// BuildQueryDependencyList, GenerateCTEInWithClauseForV5Query and ReorderCTEsInWithClause
		// are added in the order of the labels numbered 38, 39 and 40.
		transformation = new BuildQueryDependencyList();
		transformations.add(transformation);

		transformation = new GenerateCTEInWithClauseForV5Query();
		transformations.add(transformation);

		transformation = new ReorderCTEsInWithClause();
		transformations.add(transformation);

		// Two join filter optimization classes are added back to back; only one label, at 41,
		// carries that name.
		transformation = new ApplyJoinFilterOptimization();
		transformations.add(transformation);
		
		transformation = new ApplyForceJoinFilterOptimization();
		transformations.add(transformation);
		
		// ReplaceRQPQueryRefWithQueryPlan precedes RemoveRQPQueryNode here, in the same order as
		// the label numbers 51 and 63.
		transformation = new ReplaceRQPQueryRefWithQueryPlan();
		transformations.add(transformation);

		transformation = new RemoveRQPQueryNode();
		transformations.add(transformation);
		
		transformation = new ReplaceV5RowValueConstructor();
		transformations.add(transformation);
		
		// An RQPQueryFormulation class appended late in this SQL loader; its label, at 23, is
		// registered by the formulation naming method.
		transformation = new ProcessSummaryQuerySubject();
		transformations.add(transformation);

		// Added after IsQueryReusable, GenerateDetailQueryForReuse and ReuseQuery, which all sit
		// higher in this list.
		transformation = new DisableQueryReuseForUDF();
		transformations.add(transformation);

		transformation = new ReplaceAggregateWithSummaryTable();
		transformations.add(transformation);
		
		// ReplaceV5PeriodValueConstructor and ReplaceV5PeriodPredicate, appended back to back, are
		// the last two classes named ReplaceV5 in the whole list.
		transformation = new ReplaceV5PeriodValueConstructor();
		transformations.add(transformation);
		
		transformation = new ReplaceV5PeriodPredicate();
		transformations.add(transformation);
		
		// must after ReplaceV5BetweenWithSQLBetween
		transformation = new ConvertTopNRowsToSQLTop();
		transformations.add(transformation);
	
		transformation = new CollapseDynamicSQSStitchQueries();
		transformations.add(transformation);
		
		// run it at the end to make sure it runs after CollapseStitchQueryTrim, and
		// CollapseSimpleCommonTable.
		transformation = new TrimUnprojectedColumn();
		// TrimUnprojectedColumn is the final element of the whole list, after
		// CollapseDynamicSQSStitchQueries and CollapseSimpleCommonTable.
		transformations.add(transformation);
	}
}

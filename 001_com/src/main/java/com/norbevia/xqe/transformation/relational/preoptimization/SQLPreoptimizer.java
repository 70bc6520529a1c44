package com.norbevia.xqe.transformation.relational.preoptimization;

import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.util.CollapseAdjacentProjections;
import com.norbevia.xqe.transformation.relational.util.FoldConstants;
import com.norbevia.xqe.transformation.relational.util.SwapFilterAndProjection;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/** 
 * This class is a transformation library to prepare optimizer for last optimization path
 * 
 */
public final class SQLPreoptimizer extends TransformationLibrary 
{
	
	/**
	 * Perform transformations that are used to convert an FDS query to syntax that can be 
	 * mapped to the physical SQL.
	 */
	static public final int CANONICAL_SYNTAX_TRANSFORMATION_PASS_NUMBER = 0;

	/** 
	 * The name of this pass 
	 */
	static public final String CANONICAL_SYNTAX_TRANSFORMATION_PASS_NAME = 
		"Canonical syntax transformations.";

	/**
	 * Transformations to workaround project and filter plans that move unsupported windowed count distinct to other inner blocks
	 */
	static public final int REWRITE_UNSUPPORTED_WINDOWED_COUNT_DISTINCT_PASS_NUMBER = 1;

	/** 
	 * The name of this pass 
	 */
	static public final String REWRITE_UNSUPPORTED_WINDOWED_COUNT_DISTINCT_PASS_NAME =
		"Rewrite unsupported windowed count distinct.";

	/**
	 * Tag unsupported nodes.
	 */
	static public final int TAG_UNSUPPORTED_NODES_PASS_NUMBER = 2;

	/** 
	 * The name of this pass 
	 */
	static public final String TAG_UNSUPPORTED_NODES_PASS_NAME = 
		"Tag unsupported nodes.";

	/**
	 * Perform transformations to convert the FDS query to syntax that can be optimized better 
	 */
	static public final int OPTIONAL_SYNTAX_TRANSFORMATION_PASS_NUMBER = 3;

	/** 
	 * The name of this pass 
	 */
	static public final String OPTIONAL_SYNTAX_TRANSFORMATION_PASS_NAME = 
		"Optional syntax transformations.";

	/** 
	 * Remove SQLSorts, SQLWiths, CTE Refs from SQLWith node
	 */
	static public final int DECOMPOSE_SQLWITH_PASS_NUMBER = 4;

	/** 
	 * The name of this pass 
	 */
	static public final String DECOMPOSE_SQLWITH_PASS_NAME = 
		"Decompose SQLWith.";

	/**
	 * Perform fold-able expressions - should occur prior to decompose of queries.
	 */
	static public final int FOLD_CONSTANTS_PASS_NUMBER = 5;

	/** 
	 * The name of this pass 
	 */
	static public final String FOLD_CONSTANTS_PASS_NAME = 
		"Fold constants.";

	/**
	 * Replace SQLQueryBlocks that have a common SQLSelectQuery child
	 */
	static public final int COLLAPSE_QUERY_BLOCK_PASS_NUMBER = 6;

	/** 
	 * The name of this pass 
	 */
	static public final String COLLAPSE_QUERY_BLOCK_PASS_NAME = 
		"Collapse redundant query block.";

	/**
	 * Drop outer product nodes in a join query, and fold joined tables with a product
	 */
	static public final int FLATTEN_JOIN_QUERY_PASS_NUMBER = 7;

	/** 
	 * The name of this pass 
	 */
	static public final String FLATTEN_JOIN_QUERY_PASS_NAME = 
		"Flatten join query.";

	/**
	 * Perform boolean algebra simplification
	 */
	static public final int BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS1_NUMBER = 8;

	/** 
	 * The name of this pass 
	 */
	static public final String BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS1_NAME = 
		"Boolean expression simplification.";

	/**
	 * Rewrites a boolean expression for simplification using the associativity law of boolean algebra.
	 */
	static public final int APPLY_BOOLEAN_ALGEBRA_ASSOCIATIVITY_LAW_PASS_NUMBER = 9;

	/** 
	 * The name of this pass 
	 */
	static public final String APPLY_BOOLEAN_ALGEBRA_ASSOCIATIVITY_LAW_PASS_NAME = 
		"Apply boolean algebra associativity law.";

	/**
	 * Perform a second pass on boolean expressions (but by simplifying only Disjunction / Conjunction nodes
	 * this time round
	 */
	static public final int BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS2_NUMBER = 10;

	/** 
	 * The name of this pass 
	 */
	static public final String BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS2_NAME = 
		"Boolean expression normalization.";

	/**
	 * Create SQL for database functions and pushes into derived query if needed. 
	 */
	static public final int PUSH_DATABASE_FUNCTIONS_DOWN_PASS_NUMBER = 11;

	/** 
	 * The name of this pass 
	 */
	static public final String PUSH_DATABASE_FUNCTIONS_DOWN_PASS_NAME = 
		"Push database functions in derived query.";

	/**
	 * Remove limit offset, sort, non-deterministic references from SQLFilter and replace them with SQLQueryBlocks
	 */
	static public final int DECOMPOSE_SQLFILTER_PASS_NUMBER = 12;

	/** 
	 * The name of this pass 
	 */
	static public final String DECOMPOSE_SQLFILTER_PASS_NAME = 
		"Decompose SQLFilter node.";

	/**
	 * Remove limit offset, sort, non-deterministic references from SQLProject and replace them with SQLQueryBlocks
	 */
	static public final int DECOMPOSE_SQLPROJECT_PASS_NUMBER = 13;

	/** 
	 * The name of this pass 
	 */
	static public final String DECOMPOSE_SQLPROJECT_PASS_NAME = 
		"Decompose SQLProject/SQLGroupBy node.";

	/**
	 * Replace SQLQueryBlock children for SQLSelectQuery with a child that contains
	 * the relational operations
	 */
	static public final int DECOMPOSE_QUERY_BLOCK_PASS_NUMBER = 14;

	/** 
	 * The name of this pass 
	 */
	static public final String DECOMPOSE_QUERY_BLOCK_PASS_NAME = 
		"Decompose query block.";

	/** 
	 * Perform fold-able expressions after decompose SQLFilters, SQLProjects into query blocks
	 */
	static public final int FOLD_CONSTANTS_AFTER_DECOMPOSE_QUERY_BLOCK_PASS_NUMBER = 15;

	/** 
	 * Performs Boolean Simplication after fold constants 
	 */
	static public final int BOOLEAN_EXPRESSION_SIMPLIFICATION_AFTER_DECOMPOSE_QUERY_BLOCK_PASS_NUMBER = 16;

	/**
	 * Create projection with compatible aggregates.
	 */
	static public final int CREATE_PROJECT_WITH_COMPATIBLE_AGGR_PASS_NUMBER = 17;

	/** 
	 * The name of this pass 
	 */
	static public final String CREATE_PROJECT_WITH_COMPATIBLE_AGGR_PASS_NAME = 
		"Create projection with compatible aggregates.";

	/**
	 * Create semi-join query block
	 */
	static public final int CREATE_SEMI_JOIN_PASS_NUMBER = 18;

	/** 
	 * The name of this pass 
	 */
	static public final String CREATE_SEMI_JOIN_PASS_NAME = 
		"Create semi-join query.";

	/**
	 * Replace innermost SQLProduct with SQLJoin
	 */
	static public final int DECOMPOSE_PRODUCT_QUERY_BLOCK_PASS_NUMBER = 19;

	/** 
	 * The name of this pass 
	 */
	static public final String DECOMPOSE_PRODUCT_QUERY_BLOCK_PASS_NAME = 
		"Decompose PRODUCT query block.";

	/**
	 * Drop query blocks
	 */
	static public final int DROP_QUERY_BLOCK_PASS_NUMBER = 20;

	/** 
	 * The name of this pass 
	 */
	static public final String DROP_QUERY_BLOCK_PASS_NAME = 
		"Drop query block.";

	/**
	 * Push WITH clause objects into foreign query blocks
	 */
	static public final int PUSH_WITH_CLAUSE_PASS_NUMBER = 21;

	/** 
	 * The name of this pass 
	 */
	static public final String PUSH_WITH_CLAUSE_PASS_NAME = 
		"Push WITH clause to foreign query blocks.";

	/**
	 * Replace a CTE ref with a derived table so that a query block or other query representation can be placed in
	 * a SQLSelect node.
	 */
	static public final int REPLACE_CTE_REF_WITH_DERIVED_TABLE_PASS_NUMBER = 22;

	/** 
	 * The name of this pass 
	 */
	static public final String REPLACE_CTE_REF_WITH_DERIVED_TABLE_PASS_NAME = 
		"Replace CTE ref with derived table.";

	/**
	 * Replace SQLQueryBlock with a SQLSelectQuery node or SQLSubQuery node
	 */
	static public final int REPLACE_QUERY_BLOCK_PASS_NUMBER = 23;

	/** 
	 * The name of this pass 
	 */
	static public final String REPLACE_QUERY_BLOCK_PASS_NAME = 
		"Replace query block.";

	/**
	 * Add SQL Select Node for readability and connection to external components.
	 */
	static public final int ADD_SQLSELECT_PASS_NUMBER = 24;

	/** 
	 * The name of this pass 
	 */
	static public final String ADD_SQLSELECT_PASS_NAME = 
		"Add SQLSelect node.";
	
	/**
	 * Create Sort nodes (SQLSelect tagged with sort spec needs Sort parent)
	 */
	static public final int ADD_SORT_NODES_PASS_NUMBER = 25;

	/** 
	 * The name of this pass 
	 */
	static public final String ADD_SORT_NODES_PASS_NAME = 
		"Create sort nodes.";

	/**
	 * Adjusts data item datatypes in SQLDerivedColumns and SQLSelect nodes.
	 */
	static public final int ADJUST_DATATYPES_PASS_NUMBER = 26;

	/** 
	 * The name of this pass 
	 */
	static public final String ADJUST_DATATYPES_PASS_NAME = 
		"Adjust data types.";

	/**
	 * Add notes to SQLQueryBlock for external visibility
	 */
	static public final int ADD_NOTES_PASS_NUMBER = 27;

	/** 
	 * The name of this pass 
	 */
	static public final String ADD_NOTES_PASS_NAME = 
		"Add notes.";
	
	/** 
	 * The highest numbered pass.
	 */
	static public final int HIGHEST_PASS_NUMBER = 27;

	/**
	 * Builds a transformation library
	 * @param startingPassNumber Number of the first pass to run the transformation library.
	 */
	public SQLPreoptimizer(int startingPassNumber)
	{
		// Passes run from the given starting number up to HIGHEST_PASS_NUMBER, so a starting
		// number of 5 skips passes 0 through 4 and begins with fold constants. HIGHEST_PASS_NUMBER
		// must be raised whenever a pass is added past 27.
		super(startingPassNumber, HIGHEST_PASS_NUMBER);

		// Pass names are keyed by pass number, so the order of these calls does not matter. Each
		// pass constant with a name should be registered here so the pass can be identified by
		// name.
		assignPassName(TAG_UNSUPPORTED_NODES_PASS_NUMBER, TAG_UNSUPPORTED_NODES_PASS_NAME);
		assignPassName(REWRITE_UNSUPPORTED_WINDOWED_COUNT_DISTINCT_PASS_NUMBER, REWRITE_UNSUPPORTED_WINDOWED_COUNT_DISTINCT_PASS_NAME);
		assignPassName(CANONICAL_SYNTAX_TRANSFORMATION_PASS_NUMBER, CANONICAL_SYNTAX_TRANSFORMATION_PASS_NAME);
		assignPassName(PUSH_DATABASE_FUNCTIONS_DOWN_PASS_NUMBER, PUSH_DATABASE_FUNCTIONS_DOWN_PASS_NAME);
		assignPassName(OPTIONAL_SYNTAX_TRANSFORMATION_PASS_NUMBER, OPTIONAL_SYNTAX_TRANSFORMATION_PASS_NAME);
		assignPassName(FOLD_CONSTANTS_PASS_NUMBER, FOLD_CONSTANTS_PASS_NAME);
		assignPassName(FLATTEN_JOIN_QUERY_PASS_NUMBER, FLATTEN_JOIN_QUERY_PASS_NAME);
		assignPassName(BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS1_NUMBER, BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS1_NAME);
        assignPassName(APPLY_BOOLEAN_ALGEBRA_ASSOCIATIVITY_LAW_PASS_NUMBER, APPLY_BOOLEAN_ALGEBRA_ASSOCIATIVITY_LAW_PASS_NAME);
		assignPassName(BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS2_NUMBER, BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS2_NAME);
		assignPassName(DECOMPOSE_SQLFILTER_PASS_NUMBER, DECOMPOSE_SQLFILTER_PASS_NAME);
		assignPassName(DECOMPOSE_SQLPROJECT_PASS_NUMBER, DECOMPOSE_SQLPROJECT_PASS_NAME);
		assignPassName(DECOMPOSE_SQLWITH_PASS_NUMBER, DECOMPOSE_SQLWITH_PASS_NAME);
		// Passes 15 and 16 have no name constants and are never given a name here.
		assignPassName(DECOMPOSE_QUERY_BLOCK_PASS_NUMBER, DECOMPOSE_QUERY_BLOCK_PASS_NAME);
		// The name for pass 22 is assigned before the names for passes 17 through 21. This is
		// harmless because names are keyed by number and not by call order.
		assignPassName(REPLACE_CTE_REF_WITH_DERIVED_TABLE_PASS_NUMBER, REPLACE_CTE_REF_WITH_DERIVED_TABLE_PASS_NAME);
		assignPassName(CREATE_PROJECT_WITH_COMPATIBLE_AGGR_PASS_NUMBER, CREATE_PROJECT_WITH_COMPATIBLE_AGGR_PASS_NAME);
		assignPassName(CREATE_SEMI_JOIN_PASS_NUMBER, CREATE_SEMI_JOIN_PASS_NAME);
		assignPassName(DECOMPOSE_PRODUCT_QUERY_BLOCK_PASS_NUMBER, DECOMPOSE_PRODUCT_QUERY_BLOCK_PASS_NAME);
		assignPassName(COLLAPSE_QUERY_BLOCK_PASS_NUMBER, COLLAPSE_QUERY_BLOCK_PASS_NAME);
		assignPassName(DROP_QUERY_BLOCK_PASS_NUMBER, DROP_QUERY_BLOCK_PASS_NAME);
		assignPassName(PUSH_WITH_CLAUSE_PASS_NUMBER, PUSH_WITH_CLAUSE_PASS_NAME);
		assignPassName(REPLACE_QUERY_BLOCK_PASS_NUMBER, REPLACE_QUERY_BLOCK_PASS_NAME);
		assignPassName(ADD_SQLSELECT_PASS_NUMBER, ADD_SQLSELECT_PASS_NAME);
		assignPassName(ADD_SORT_NODES_PASS_NUMBER, ADD_SORT_NODES_PASS_NAME);
		assignPassName(ADJUST_DATATYPES_PASS_NUMBER, ADJUST_DATATYPES_PASS_NAME);
		assignPassName(ADD_NOTES_PASS_NUMBER, ADD_NOTES_PASS_NAME);
	}
	/** 
	 * Returns how many iterations of a pass the pass is designed to handle.
	 * @return UNDEFINED for this transformation library.
	 */
	@Override
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
	{
		// UNDEFINED leaves the number of iterations a pass may take to the library base class
		// rather than fixing it in this library.
		return QTEAbstractTransformation.ApplicableIterations.UNDEFINED;
	}
	/**
	 * Gets the transformation mode of this transformation library. 
	 * @return the transformation mode of this transformation library.
	 */
	@Override
    protected QTEAbstractTransformation.Mode getTransformationMode()
	{
		// INDEXED mode groups the transformations under numbered passes. This is why the pass
		// number constants in this class carry meaning.
		return QTEAbstractTransformation.Mode.INDEXED;
	}
	/** 
	 * Builds the transformation library.
	 */
	@Override
    protected void buildTransformationLibrary()
	{
		// Transformations are listed roughly alphabetically and not in pass order. Which pass a
		// transformation runs in is settled by the transformation itself or by the pass numbers
		// handed to its constructor, not by its place in this list.
		RQETransformation nextTransformation;

		// Add note subqueries
		nextTransformation = new AddNotes();
		transformations.add(nextTransformation);

		// Add a SQLQuery node, if necessary
		nextTransformation = new AddSQLQueryBlock();
		transformations.add(nextTransformation);

		// Adjust data item types
		nextTransformation = new AdjustDataItemTypes();
		transformations.add(nextTransformation);

		// Adjust data item types for Relational Crosstab RSAPI
		nextTransformation = new AdjustRSAPIDataItemDataTypesRelationalCrosstab();
		transformations.add(nextTransformation);
		
		// Apply Absorption laws
		nextTransformation = new ApplyAbsorptionLaws();
		transformations.add(nextTransformation);

        // Apply Complementary laws
        nextTransformation = new ApplyComplementaryLaws();
        transformations.add(nextTransformation);

        // Apply Contradiction laws
        nextTransformation = new ApplyContradictionLaws();
        transformations.add(nextTransformation);

        // Apply DeMorgan Laws
		nextTransformation = new ApplyDeMorgansLaws();
		transformations.add(nextTransformation);

        // Apply Distributive Laws
		nextTransformation = new ApplyDistributiveLaws();
		transformations.add(nextTransformation);

        // Apply Double Negative laws
        nextTransformation = new ApplyDoubleNegativeLaw();
        transformations.add(nextTransformation);

        // Apply Idempotent laws
        nextTransformation = new ApplyIdempotentLaws();
        transformations.add(nextTransformation);

        // Apply Intersection Laws
		nextTransformation = new ApplyIntersectionLaws();
		transformations.add(nextTransformation);

        // Apply Negation Laws
        nextTransformation = new ApplyNegationLaws();
        transformations.add(nextTransformation);

        // Apply Redundancy Laws
        nextTransformation = new ApplyRedundancyLaws();
        transformations.add(nextTransformation);

        // Apply Tautology Laws
        nextTransformation = new ApplyTautologyLaws();
        transformations.add(nextTransformation);

        // Apply Union Laws
		nextTransformation = new ApplyUnionLaws();
		transformations.add(nextTransformation);

		// workaround generation of divide-by -zero
		nextTransformation = new AvoidDivisionByZero();
		transformations.add(nextTransformation);

		// Build predicate transitive closure
		nextTransformation = new BuildPredicateTransitiveClosure();
		transformations.add(nextTransformation);

		// Combine two adjacent SQL projections into a single projection
		nextTransformation = new CollapseAdjacentProjections();
		transformations.add(nextTransformation);

		// Collapse "CASE WHEN condition THEN A ELSE CASE..." that originate as adjacent IF-THEN-ELSE
		// expressions in FDS. Doing this makes it easier to detect "tertiles" later.
		nextTransformation = new CollapseNestedCaseExpressionInElseClause();
		transformations.add(nextTransformation);

		// Collapse "CASE WHEN condition THEN CASE WHEN condition THEN...ELSE...END ELSE ...END" that originate as 
		// adjacent IF-THEN-IF-THEN-ELSE...-ELSE expressions in FDS. Doing this makes it easier to detect "tertiles" later.
		nextTransformation = new CollapseNestedCaseExpressionInThenClause();
		transformations.add(nextTransformation);

		// Collapse local expressions that contain NODATA literals 
        nextTransformation = new CollapseNoDataExpressions();
        transformations.add(nextTransformation);

		// Remove redundant query blocks (common between decomposition and fold constants)
		nextTransformation = new CollapseSQLQueryBlock(new int[]{0, 6, 14});
		transformations.add(nextTransformation);

		// Replace addition with concatenation where needed
		nextTransformation = new ConvertAddToConcat();
		transformations.add(nextTransformation);
		
        // Convert ALL predicate into a NOT ANY expression
        nextTransformation = new ConvertAllPredicate();
        transformations.add(nextTransformation);

        // Convert ANY predicate into an appropriate subquery
        nextTransformation = new ConvertAnyPredicate();
        transformations.add(nextTransformation);

        // Convert a CrossJoin into a Product
        nextTransformation = new ConvertCrossJoinToProduct();
        transformations.add(nextTransformation);

        // Convert date-time and time-stamp expressions into source-compatible SQL
		nextTransformation = new ConvertDateMinusTimeStampToCompatibleSQL();
		transformations.add(nextTransformation);

		// This has no comment of its own because it is the date-plus-time counterpart of the
		// conversion above.
		nextTransformation = new ConvertDatePlusTimeToCompatibleSQL();
		transformations.add(nextTransformation);

        // Convert date-time and interval expressions into source-compatible SQL
        nextTransformation = new ConvertDateTimeAndIntervalCastExpression();
        transformations.add(nextTransformation);

        // Convert date-time and interval literal expressions into source-compatible SQL
        nextTransformation = new ConvertDateTimeAndIntervalLiteralExpression();
        transformations.add(nextTransformation);

        // Convert date-time and interval expressions into source-compatible SQL
		nextTransformation = new ConvertDateTimeAndIntervalToCompatibleSQL();
		transformations.add(nextTransformation);

		// Convert comparisons involving datetime's or timestamps into source-compatible SQL
		nextTransformation = new ConvertDatetimeComparisonToCompatibleSQL();
		transformations.add(nextTransformation);

        // Convert date-time difference expressions into source-compatible SQL
        nextTransformation = new ConvertDateTimeDifferenceExpression();
        transformations.add(nextTransformation);

		// Changes the derived column list to an alias list: the aliases of the derived columns best match the 
		//columnNames in the derived query block's select
		nextTransformation = new ConvertDerivedColumnListToAliasList();
		transformations.add(nextTransformation);

        // Convert FDS CAST functions into SQLCast expressions
        nextTransformation = new ConvertFDSCastFunctionToCompatibleSQL();
        transformations.add(nextTransformation);

        // Convert query filter expression into a source-compatible expression (i.e. temporary conjunctive normal form expression)
        nextTransformation = new ConvertFilterToConjunctiveNormalForm();
        transformations.add(nextTransformation);

		//Swap a SQLJoin for a SQLProduct, if appropriate.
		nextTransformation = new ConvertJoinedTableToProduct();
		transformations.add(nextTransformation);

		// Rewrite calls to median aggregate 
		nextTransformation = new ConvertMedianAggregate();
		transformations.add(nextTransformation);

		// Rewrite calls to ratio-to-report aggregate 
		nextTransformation = new ConvertRatioToReport();
		transformations.add(nextTransformation);

		// Rewrite calls to row-number aggregate 
		nextTransformation = new ConvertRowNumber();
		transformations.add(nextTransformation);

		// Replace an EXISTS predicate with a semi-join, if appropriate
		nextTransformation = new CreateSemiJoinWithExistsPredicate();
		transformations.add(nextTransformation);

		// Replace an IN predicate with a semi-join, if appropriate
		nextTransformation = new CreateSemiJoinWithInPredicate();
		transformations.add(nextTransformation);

		// Rewrite local SQLExpressions that contain the SQLCoalesce function
		nextTransformation = new ConvertSQLCoalesce();
		transformations.add(nextTransformation);

		// Convert a SQLGroupBy (with duplicates but no aggregate calculation) to a SQLDistinct
		nextTransformation = new ConvertSQLGroupByToDistinct();
		transformations.add(nextTransformation);

        // Convert expressions that use the [NOT] IN set to an appropriate expression such as a set of disjuncts
        nextTransformation = new ConvertSQLIn();
        transformations.add(nextTransformation);

        // Rewrite SQLNullIf to a containing case expression
        nextTransformation = new ConvertSQLNullIf();
        transformations.add(nextTransformation);

		// Convert the aggregation of group-by members into a distinct projection
        nextTransformation = new ConvertSQLProjectToSQLGroupBy();
        transformations.add(nextTransformation);

		// Remove tertile filters
		nextTransformation = new ConvertSQLTertile();
		transformations.add(nextTransformation);

		// Convert summary filters that contain bureau:keepall into a QualifyExpression
        nextTransformation = new ConvertSummaryFilter();
		transformations.add(nextTransformation);

		// Convert date-time and time-stamp expressions into source-compatible SQL
		nextTransformation = new ConvertTimestampMinusDateToCompatibleSQL();
		transformations.add(nextTransformation);

		// This has no comment of its own because it is the timestamp-plus-time counterpart of the
		// conversion above.
		nextTransformation = new ConvertTimeStampPlusTimeToCompatibleSQL();
		transformations.add(nextTransformation);

		// Copy literal type to constant reference when appropriate
        nextTransformation = new ConvertToComparableTypes();
        transformations.add(nextTransformation);

		// Create distinct from lhs of subquery created for a quantified predicate
        nextTransformation = new CreateDistinctForQuantifiedPredicate();
        transformations.add(nextTransformation);

		// Duplicate orderings on window specifications in nested SQLProjects
		// to allow collapse phase to merge them together, if necessary
		nextTransformation = new CreateProjectionWithCompatibleWindowOrderings();
		transformations.add(nextTransformation);

		// Create sort node for subquery contained in FDS PERIOD predicate 
		nextTransformation = new CreateSortForSubQuery();
		transformations.add(nextTransformation);

		// Remove non-deterministic references from SQLFilter and replace them with SQLQueryBlocks
        nextTransformation = new DecomposeSQLFilter();
        transformations.add(nextTransformation);

		// Remove references to select list aliases in order by
        nextTransformation = new DecomposeSQLSortAliasInOrderByExpression();
        transformations.add(nextTransformation);

		// Remove non-deterministic references from ORDER BY clause
        nextTransformation = new DecomposeSQLSort();
        transformations.add(nextTransformation);

		// Expressions in ORDER BY clause are correlated references - probably in the derived column
        nextTransformation = new DecomposeSQLSortWithExpression();
        transformations.add(nextTransformation);

		// Decompose a SQL group by
		nextTransformation = new DecomposeSQLGroupBy();
		transformations.add(nextTransformation);

		// Decompose a SQL group by with nested windowed aggregate functions
		nextTransformation = new DecomposeSQLGroupByWithNestedWindowedAggregates();
		transformations.add(nextTransformation);

		// Split group by clauses with nested aggregates into windowed aggregates
		// e.g. SUM(SUM()) might be implemented as SUM(SUM() OVER ()) OVER()
		nextTransformation = new DecomposeSQLGroupByWithWindowedAggrNestedInStandardAggr();
		transformations.add(nextTransformation);

		// Decompose a SQL Distinct with nested windowed aggregate functions
		nextTransformation = new DecomposeSQLDistinctWithNestedWindowedAggregates();
		transformations.add(nextTransformation);

		// Split group by clauses with windowed aggregates into local windowed aggregates
		// and subsequent group by clause
		nextTransformation = new DecomposeSQLGroupByWithWindowedAggregates();
		transformations.add(nextTransformation);

		// Split having clauses with window aggregates into local windowed aggregates
		// and subsequent group by clause
		nextTransformation = new DecomposeSQLHaving();
		transformations.add(nextTransformation);

        // Remove limit offset, sort, non-deterministic references from SQLJoin and replace them with SQLQueryBlocks
        nextTransformation = new DecomposeSQLJoin();
        transformations.add(nextTransformation);

        // Remove limit offset, sort, non-deterministic references from SQLProduct and replace them with SQLQueryBlocks
        nextTransformation = new DecomposeSQLProduct();
        transformations.add(nextTransformation);

		// rewrite projection expressions containing subqueries to replace the subquery
		nextTransformation = new DecomposeSQLProject();
		transformations.add(nextTransformation);

		// Rewrite projections with nested aggregate functions
		nextTransformation = new DecomposeSQLProjectWithNestedAggregates();
		transformations.add(nextTransformation);

		// Replace SQLQueryBlock children for SQLSelectQuery with a child that contains
        // the relational operations
		nextTransformation = new DecomposeSQLQueryBlock();
		transformations.add(nextTransformation);

		// Replace SQLProjects that have a CTE Ref child with a SQLQueryBlock of SQLProduct of SQLCommonTableRef and nested SQLQueryBlock
		nextTransformation = new DecomposeSQLWith();
		transformations.add(nextTransformation);
		
		// Remove local sql query blocks (needed because of nested decomposition)
		nextTransformation = new DropSQLQueryBlock();
		transformations.add(nextTransformation);

		// Remove window-order elements from count aggregate functions
        nextTransformation = new EliminateExpressionFromAggregateWindow();
        transformations.add(nextTransformation);

		// Remove constant expressions and autocorrelated references from order by windows that are contained in an aggregate function
        nextTransformation = new EliminateExpressionFromOrderByClauseUnderAggregate();
        transformations.add(nextTransformation);

		// Remove all constants that occur in groupings sets (group-by members are local to a query block)
		nextTransformation = new EliminateExpressionsFromGroupBy();		
		transformations.add(nextTransformation);

        // Excise unreferenced WITH clause elements
        nextTransformation = new EliminateUnreferencedCommonTableExpression();
        transformations.add(nextTransformation);

		// Move SQLSort from WITH to derived query block
		nextTransformation = new ExtractSortFromWithClause();
		transformations.add(nextTransformation);

        // Flatten query-query,query-block and query-sort; and project-query if filter,sort are deterministic 
		nextTransformation = new FlattenQuery();
		transformations.add(nextTransformation);

		// Drop outer product nodes in a join query, and fold joined tables with a product
		nextTransformation = new FlattenJoinQuery();
		transformations.add(nextTransformation);

		// Add a floor function to numeric children
		nextTransformation = new FloorNumericChildren();
		transformations.add(nextTransformation);

        // Fold constant expressions
		nextTransformation = new FoldConstants();
		transformations.add(nextTransformation);

        // Generate cast over exact numeric division if all terminals are exact numeric
        nextTransformation = new GenerateCastOverExactNumericDivision();
        transformations.add(nextTransformation);

        // Generate JSON_TABLE function
        nextTransformation = new GenerateJSONTableFunction();
        transformations.add(nextTransformation);
        
        // Push down groupby even though lower level child is an error, to allow computation of local groupby expressions
        // in order to cope with translation of applicability. Suuport sources without reporting or sql extensions.
        nextTransformation = new GroupByPushDown();
        transformations.add(nextTransformation);

		//Create SQLDatabaseFunctionCall or replace it with literal value,
		// and pushes around derived query if needed.
		nextTransformation = new PushDatabaseFunctionsDown();
		transformations.add(nextTransformation);

		// Push WITH clause to nested query blocks
		nextTransformation = new PushSQLWith();
		transformations.add(nextTransformation);

        // Remove literals from GROUP BY clause
		nextTransformation = new RemoveLiteralsFromGroupBy(new int[]{0, 7});
		transformations.add(nextTransformation);

        // Remove redundant SQL Distinct
        nextTransformation = new RemoveRedundantSQLDistinct();
        transformations.add(nextTransformation);

		// Remove redundant WITH clause
		nextTransformation = new RemoveRedundantSQLWith();
		transformations.add(nextTransformation);

		// Remove extraneous sort from nested WITH
		// The outer WITH clause will be ordered
		nextTransformation = new RemoveSortFromNestedSQLWith();
		transformations.add(nextTransformation);

		// Replace a CTE ref with a derived table so that a query block or other query representation can be placed in
		// a SQLSelect node.
		nextTransformation = new ReplaceCTERefWithDerivedTable();
		transformations.add(nextTransformation);

		// Replace SQLQueryBlocks with an appropriate SQLSelect node
		nextTransformation = new ReplaceSQLQueryBlock();
		transformations.add(nextTransformation);

		// Replace tertile bureau:keepall filters in summary with a QualifyExpression
        nextTransformation = new ReplaceSummaryFilter();
        transformations.add(nextTransformation);

		// Resolves windows named after an equivalent window defined in a productBy.
		nextTransformation = new ResolveWindowReferences();
		transformations.add(nextTransformation);

		// Rewrite a concatenation expression to an addition expression with castfunctions
		nextTransformation = new RewriteConcatenationExpression();
		transformations.add(nextTransformation);

		// Rewrite an EXISTS predicate as a join, if appropriate
		nextTransformation = new RewriteExistsSubqueryAsJoin();
		transformations.add(nextTransformation);

		// Replace an IS DISTINCT predicate with an expression that SQL can understand
		nextTransformation = new RewriteIsDistinctFromPredicate();
		transformations.add(nextTransformation);

		// Rewrite NOT ( X IS NOT DISTINCT ) expression to X IS DISTINCT
		nextTransformation = new RewriteIsNotDistinctFromExpression();
		transformations.add(nextTransformation);
		
		// Rewrite a NOT EXISTS predicate as an OuterJoin has_null predicate, if appropriate
		nextTransformation = new RewriteNotExistsSubqueryAsOuterJoin();
		transformations.add(nextTransformation);

		// Rewrite NOT IN
		nextTransformation = new RewriteNotInSubqueryAsInnerJoin();
		transformations.add(nextTransformation);
		
		// Rewrite NOT IN
		nextTransformation = new RewriteNotInSubqueryAsOuterJoin();
		transformations.add(nextTransformation);
		
		// Rewrite a PERIOD predicate into comparisons, if appropriate
		nextTransformation = new RewritePeriodPredicate();
		transformations.add(nextTransformation);

		// Rewrite a SQLProduct as a joined table, if appropriate
		nextTransformation = new RewriteProductAsJoinedTable();
		transformations.add(nextTransformation);

		// Rewrite a subquery as a join, if appropriate
		nextTransformation = new RewriteSubqueryAsJoin();
		transformations.add(nextTransformation);
		
		// Rewrite a simple predicate containing an integer as a truth value expression if the contained value is a truth value, if appropriate
		nextTransformation = new RewriteSimpleTruthValuePredicate();
		transformations.add(nextTransformation);
		
		// Rewrite a case expression containing a boolean to a boolean operator
		nextTransformation = new RewriteSearchedCaseBooleanValue();
		transformations.add(nextTransformation);

		// Simplify simple CASE expressions
		nextTransformation = new SimplifySimpleCase();
		transformations.add(nextTransformation);

		// Replace Local expressions, particularly searches by appropriate expressions.
		nextTransformation = new SimplifySearchedCase(new int[]{FOLD_CONSTANTS_PASS_NUMBER,
                                                    BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS2_NUMBER});
		transformations.add(nextTransformation);
		
		// Simplifies various expressions such as bureau:if() that have value expressions as children
		// when some of the children evaluate to literals.  The type of these expressions is such
		// that the conditional expression children are actually values.
		nextTransformation = new SimplifyValueExpressions();
		transformations.add(nextTransformation);
		
		// Swap position of filter and project unless filter contains a windowed aggregate
		nextTransformation = new SwapFilterAndProjection();
		transformations.add(nextTransformation);

        // Tag unsupported nodes
        nextTransformation = new TagUnsupportedNodes();
		// Tagging unsupported nodes belongs to pass 2. It must come after the windowed count
		// distinct rewrite in pass 1 and before the optional syntax transformations in pass 3.
		transformations.add(nextTransformation);

		//Workaround project and filter plans that move unsupported windowed count distinct to other inner blocks
		nextTransformation = new RewriteUnsupportedWindowedCountDistinct();
		// This rewrite belongs to pass 1, so it runs before tagging in pass 2 even though it is
		// added last to the list.
		transformations.add(nextTransformation);
	}
}

/*
 * Registers the relational optimizer's transformation rules and gives names to the numbered passes
 * they run in. The pass constants run from 0 to HIGHEST_PASS_NUMBER, which is 12. The constructor
 * hands the starting pass and that ceiling to TransformationLibrary and then labels the passes.
 * buildTransformationLibrary fills the inherited transformations list with one instance of each
 * rule. Each rule declares its own pass numbers in its constructor, as RewriteLongInPredicates
 * does with FOLD_CONSTANTS_PASS_NUMBER, so these constants are what tie a rule to a pass. The
 * library itself reports BOTTOM_UP as its mode and UNDEFINED for applicable iterations.
 */
package com.norbevia.xqe.transformation.relational.optimization;

import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqe.transformation.relational.optimization.vqe.VectorizeSQLBetween;
import com.norbevia.xqe.transformation.relational.optimization.vqe.VectorizeSQLGroupBy;
import com.norbevia.xqe.transformation.relational.optimization.vqe.VectorizeSQLProject;
import com.norbevia.xqe.transformation.relational.preoptimization.SimplifySearchedCase;
import com.norbevia.xqe.transformation.relational.util.CollapseAdjacentDistincts;
import com.norbevia.xqe.transformation.relational.util.CollapseAdjacentFilters;
import com.norbevia.xqe.transformation.relational.util.CollapseAdjacentProjections;
import com.norbevia.xqe.transformation.relational.util.FoldConstantsForLocalProcessing;
import com.norbevia.xqe.transformation.relational.util.SwapFilterAndProjection;
import com.norbevia.xqe.transformation.runtree.relational.ResolveParametersForSubQuery;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * Contains the transformations for the relational query engine used during 
 * the relational optimization passes.
 *
 */
public class SQLOptimizer extends TransformationLibrary 
{
    /**
     * Pass number used to create sort criteria for aggregates with moving window attributes
     */
    public static final int CREATE_AGGREGATE_SORT_PASS_NUMBER = 0;

    /**
     * Passname used to create sort criteria for aggregates with moving window attributes
     */
    public static final String CREATE_AGGREGATE_SORT_PASS_NAME = "Generate window ordering sort.";

    /**
     * Pass number used to create plan nodes for joins
     */
    public static final int CREATE_JOIN_PLANS_PASS_NUMBER = 1;
    
    /**
     * Passname used to create plan nodes for joins
     */
    public static final String CREATE_JOIN_PLANS_PASS_NAME = "Generate join plan nodes.";
    
    /**
     * Pass number used to create plan nodes for store query blocks
     */
    public static final int CREATE_STORE_PLAN_PASS_NUMBER = 2;
    
    /**
     * Passname used to create plan nodes for store query blocks
     */
    public static final String CREATE_STORE_PLAN_PASS_NAME = "Generate store plan nodes.";
    
    /**
     * Pass number used to convert SQL expressions to a normalized form
     */
    public static final int NORMALIZE_EXPRESSIONS_PASS_NUMBER = 1;
    
    /**
     * Passname used to convert SQL expressions to a normalized form
     */
    public static final String NORMALIZE_EXPRESSIONS_PASS_NAME = "Normalize expressions";
 
    /**
     * Pass number used to restore OLAP members ordering
     */
    public static final int RESTORE_MEMBER_ORDER_PASS_NUMBER = 3;
    
    /**
     * Pass name used to restore OLAP member's ordering
     */
    public static final String RESTORE_MEMBER_ORDER_PASS_NAME = "Restore OLAP members order.";

    
    /**
     * Pass number used to remove query blocks
     */
    public static final int REMOVE_QUERY_BLOCKS_PASS_NUMBER = 4;
    
    /**
     * Pass name used to remove query blocks
     */
    public static final String REMOVE_QUERY_BLOCKS_PASS_NAME = "Remove query blocks.";

    /**
     * Pass number used to collapse query blocks with sort
     */
    public static final int COLLAPSE_SORT_QUERY_BLOCKS_PASS_NUMBER = 5;
    
    /**
     * Pass name used to collapse query blocks with sort
     */
    public static final String COLLAPSE_SORT_QUERY_BLOCKS_PASS_NAME = "Collapse sort query blocks.";

    /**
     * Pass number used to resolve null ordering for a sort-merge join
     */
    public static final int RESOLVE_NULL_ORDERING_PASS_NUMBER = 6;
    
    /**
     * Passname used to resolve null ordering for a sort-merge join
     */
    public static final String RESOLVE_NULL_ORDERING_PASS_NAME = "Resolve null ordering for sort-merge joins.";
    
    /**
     * Pass number used to push sort into foreign query block
     */
    public static final int PUSH_SORT_PASS_NUMBER = 7;
    
    /**
     * Pass name used to push sort into foreign query block
     */
    public static final String PUSH_SORT_PASS_NAME = "Push sort into foreign query block.";
 
    /**
     * Pass number for creating plans for query block nodes
     */
    public static final int CREATE_PLANS_PASS_NUMBER = 8;

    /**
     * Passname for creating plans for query block nodes
     */
    public static final String CREATE_PLANS_PASS_NAME = "Generate plan nodes.";
    
    /**
     * Pass number used for folding relational expression constants
     */
    public static final int FOLD_CONSTANTS_PASS_NUMBER = 9;
    
    /**
     * Passname used for folding relational expression constants
     */
    public static final String FOLD_CONSTANTS_PASS_NAME = "Fold constants.";
  
    /**
     * Passnumber used for removing common table expressions (WITH ...)
     */
    public static final int EXPAND_COMMON_TABLE_EXPRESSIONS_PASS_NUMBER = 10;
    
    /**
     * Passname used for removing common table expressions (WITH ...)
     */
    public static final String EXPAND_COMMON_TABLE_EXPRESSIONS_PASS_NAME = "Expand Common Table Expressions.";
    

    /**
     * Derived from the previous pass, so it is 10 + 1 = 11. Raising
     * EXPAND_COMMON_TABLE_EXPRESSIONS_PASS_NUMBER shifts this constant and every constant built
     * from it, up to and including HIGHEST_PASS_NUMBER.
     */
    public static final int RESOLVE_PARAMETERS_PASS_NUMBER = EXPAND_COMMON_TABLE_EXPRESSIONS_PASS_NUMBER + 1;
    
    /**
     * The first of two labels that the constructor gives to pass 11.
     */
    public static final String RESOLVE_PARAMETERS_PASS_NAME = "Resolve parameters for lateral derived tables.";
    
    /**
     * Uses the same number as RESOLVE_PARAMETERS_PASS_NUMBER, so the vectorization analysis and
     * parameter resolution are both pass 11 rather than separate passes.
     */
    public static final int ANALYZE_FOR_VQE_PASS_NUMBER = RESOLVE_PARAMETERS_PASS_NUMBER;
    /**
     * The second label for pass 11, assigned after the parameter-resolution name.
     */
    public static final String ANALYZE_FOR_VQE_PASS_NAME = "Analyze for vectorized query execution.";

    /**
     * Evaluates to 11 + 1 = 12. HIGHEST_PASS_NUMBER is defined from this value, so a new pass
     * placed after it must also move that ceiling.
     */
    public static final int VQE_PASS_NUMBER = RESOLVE_PARAMETERS_PASS_NUMBER + 1;
    /**
     * The label for pass 12, the last pass in this library.
     */
    public static final String VQE_PASS_NAME = "Vectorized query execution transformations.";
    
    /**
     * Highest pass number
     */
    public final static int HIGHEST_PASS_NUMBER = VQE_PASS_NUMBER;
    
    /**
     * Constructor
     * 
     * @param startingPassNumber PassNumber for the first iteration of transformations in this TransformationLibrary.
     *
     * @see TransformationLibrary 
     */
    public SQLOptimizer(int startingPassNumber) 
    {
        // The second argument is the ceiling HIGHEST_PASS_NUMBER, given next to the starting pass.
        // The names assigned below cover passes 0 through 12.
        super(startingPassNumber, HIGHEST_PASS_NUMBER);

        // Pass 0 is the sort generated for aggregates with moving window attributes.
        assignPassName( CREATE_AGGREGATE_SORT_PASS_NUMBER, CREATE_AGGREGATE_SORT_PASS_NAME );
        // CREATE_JOIN_PLANS_PASS_NUMBER and NORMALIZE_EXPRESSIONS_PASS_NUMBER are both 1. Pass 1
        // therefore gets two names: join planning here and normalization in the next call.
        assignPassName( CREATE_JOIN_PLANS_PASS_NUMBER, CREATE_JOIN_PLANS_PASS_NAME );
        // The second name for pass 1, given after the join-plan name.
        assignPassName( NORMALIZE_EXPRESSIONS_PASS_NUMBER, NORMALIZE_EXPRESSIONS_PASS_NAME );
        assignPassName( RESTORE_MEMBER_ORDER_PASS_NUMBER, RESTORE_MEMBER_ORDER_PASS_NAME );
        assignPassName( REMOVE_QUERY_BLOCKS_PASS_NUMBER, REMOVE_QUERY_BLOCKS_PASS_NAME );
        // Passes 5 to 8 are named in ascending order: collapsing sort query blocks, null ordering
        // for sort-merge joins, pushing sorts into foreign blocks, and plan generation.
        assignPassName( COLLAPSE_SORT_QUERY_BLOCKS_PASS_NUMBER, COLLAPSE_SORT_QUERY_BLOCKS_PASS_NAME );
        assignPassName( RESOLVE_NULL_ORDERING_PASS_NUMBER, RESOLVE_NULL_ORDERING_PASS_NAME );
        assignPassName( PUSH_SORT_PASS_NUMBER, PUSH_SORT_PASS_NAME );
        assignPassName( CREATE_PLANS_PASS_NUMBER, CREATE_PLANS_PASS_NAME );
        // Pass 9 is the pass that RewriteLongInPredicates registers for. The collapsing of IN
        // lists into BETWEEN and the splitting of long IN lists both run under this name.
        assignPassName( FOLD_CONSTANTS_PASS_NUMBER, FOLD_CONSTANTS_PASS_NAME);
        // Pass 10 removes WITH clauses. The next three pass numbers are computed from this one.
        assignPassName( EXPAND_COMMON_TABLE_EXPRESSIONS_PASS_NUMBER, EXPAND_COMMON_TABLE_EXPRESSIONS_PASS_NAME);
        // Passes 11 and 12 are assigned names here; pass 12 is HIGHEST_PASS_NUMBER.
        assignPassName( RESOLVE_PARAMETERS_PASS_NUMBER, RESOLVE_PARAMETERS_PASS_NAME);
        // Because this number equals the one named on the line above, pass 11 receives its label
        // twice, in this order.
        assignPassName( ANALYZE_FOR_VQE_PASS_NUMBER, ANALYZE_FOR_VQE_PASS_NAME );
        // Pass 12 is HIGHEST_PASS_NUMBER, the last pass named here.
        assignPassName( VQE_PASS_NUMBER, VQE_PASS_NAME );
    }

    /**
     * A rule belongs to this library only if it is added in this method. When it runs is decided
     * by the pass numbers it declares, which come from the constants above.
     */
    @Override
    protected void buildTransformationLibrary() 
    {
        // One variable is reused for every rule. Its type, RQETransformation, means every rule
        // added here must extend that class.
        RQETransformation transformation;
        
        // Each rule is created once and added to the inherited transformations list. A rule meant
        // to run in several passes lists those passes itself instead of being added twice.
        transformation = new AddExplicitTypeConversion();
        transformations.add(transformation);
                
        transformation = new AdjustSQLTop();
        transformations.add(transformation);
        
        transformation = new AnalyzeCharacterLiteralsForConversionErrors();
        transformations.add(transformation);
        
        transformation = new AnalyzeForVectorizedQueryExecution();
        transformations.add(transformation);
        
        // The three adjacent-collapse rules and SwapFilterAndProjection come from the util package
        // and are built with the same constructor argument.
        transformation = new CollapseAdjacentDistincts(4);
        transformations.add(transformation);
        
        transformation = new CollapseAdjacentFilters(4);
        transformations.add(transformation);

        transformation = new CollapseAdjacentProjections(4);
        transformations.add(transformation);
        
        transformation = new CollapseSortNodes();
        transformations.add(transformation);
        
        transformation = new CollapseSortOverMergeJoin();
        transformations.add(transformation);
                
        transformation = new ConvertDifference();
        transformations.add(transformation);

        transformation = new ConvertNullOrderingInSort();
        transformations.add(transformation);
        
        transformation = new ConvertSQLDistinctToGroupBy();
        transformations.add(transformation);
        
        transformation = new ConvertSQLWith();
        transformations.add(transformation);
                
        transformation = new CreateAntiJoinPlan();
        transformations.add(transformation);
        
        transformation = new CreateCrossJoinPlan();
        transformations.add(transformation);
        
        transformation = new CreateGroupByPlan();
        transformations.add(transformation);
        
        transformation = new CreateJoinPlan();
        transformations.add(transformation);
        
        transformation = new CreateParallelGroupByPlan();
        transformations.add(transformation);
                
        transformation = new CreateParallelJoinPlan();
        transformations.add(transformation);
        
        transformation = new CreateSemiJoinPlan();
        transformations.add(transformation);

        transformation = new CreateSortForWindowedAggregates();
        transformations.add(transformation);
        
        transformation = new CreateSQLSort();
        transformations.add(transformation);
        
        transformation = new CreateStorePlan();
        transformations.add(transformation);
        
        transformation = new DropSQLCast();
        transformations.add(transformation);
        
        transformation = new FlattenNativeQuery();
        transformations.add(transformation);
        
        transformation = new CreateAliasesForGroupBy();
        transformations.add(transformation);
        
        transformation = new CreateAliasListToAvoidDuplicateColumnNames();
        transformations.add(transformation);
        
        // FoldConstantsForLocalProcessing comes from the util package rather than this one.
        transformation = new FoldConstantsForLocalProcessing();
        transformations.add(transformation);
        
        transformation = new NormalizeSQLComparison();
        transformations.add(transformation);
    
        transformation = new NormalizeSQLExtract();
        transformations.add(transformation);
        
        transformation = new NormalizeSQLLiteral();
        transformations.add(transformation);

        transformation = new NormalizeSQLTrim();
        transformations.add(transformation);
        
        transformation = new NormalizeSQLSort();
        transformations.add(transformation);

        transformation = new NormalizeSQLValueExpression();
        transformations.add(transformation);
        
        transformation = new NormalizeUnionColumnNames();
        transformations.add(transformation);
        
        transformation = new NormalizeXMLFunction();
        transformations.add(transformation);

        transformation = new NormalizeRegexFunction();
        transformations.add(transformation);
        
        transformation = new OptimizeUnionDistinct();
        transformations.add(transformation);
        
        transformation = new PadCharacterLiterals();
        transformations.add(transformation);
        
        transformation = new ConvertDateToTimestampInCaseConstruct();
        transformations.add(transformation);
        
        transformation = new PredicatePushDown();
        transformations.add(transformation);
        
        transformation = new PredicatePushDownWithClause();
        transformations.add(transformation);

        transformation = new PushSQLSort();
        transformations.add(transformation);
        
        transformation = new RemoveEmptyGroupByLists();
        transformations.add(transformation);
        
        transformation = new RemoveGroupByBelowHashJoin();
        transformations.add(transformation);
        
        transformation = new RemoveOptionalCastFromNativeSQL();
        transformations.add(transformation);

        transformation = new RemoveQueryBlocks();
        transformations.add(transformation);

        transformation = new RemoveSQLDistinct();
        transformations.add(transformation);

        transformation = new CollapseGroupByAndSort();
        transformations.add(transformation);

        // Parameters for lateral derived tables are resolved here, and parameters for subqueries
        // by the run-tree rule registered two entries below.
        transformation = new ResolveParametersForLateralDerivedTable();
        transformations.add(transformation);        
        
        transformation = new ResolveNullOrdering();
        transformations.add(transformation);
        
        // Imported from the run-tree relational package but registered in this optimizer library.
        transformation = new ResolveParametersForSubQuery();
        transformations.add(transformation);

        transformation = new RestoreOlapMemberOrderForOrderDependentAggragates();
        transformations.add(transformation);

        transformation = new RestoreOlapMemberOrderSortedForAggregation();
        transformations.add(transformation);

        // Acts on SQLIN nodes in pass 9 with unlimited iterations and its own INDEXED mode. It
        // fires when the node carries the collapseInList hint, which it consumes. It also fires
        // when the enclosing query block is foreign and the in-list has more entries than the data
        // source's limits.maxLengthInClause. When the configuration allows it, the literals are
        // sorted and duplicates removed. Runs of consecutive integers or dates with at least 50
        // successor steps (or the minBlockSize hint) become ORed BETWEEN predicates.
        transformation = new RewriteLongInPredicates();
        // After collapsing, an empty in-list makes the rule detach the IN node and extract its
        // parent. Otherwise the list is split against the limit. For example, with a limit of 100
        // and 250 entries, two new IN predicates of 100 entries each are ORed in, and 50 entries
        // stay in the original.
        transformations.add(transformation);

        transformation = new RewriteJoinAsCrossJoin();
        transformations.add(transformation);
        
        transformation = new RewriteCastClobToVarchar();
        transformations.add(transformation);
        
        // Unlike most rules here, SimplifySearchedCase takes an explicit int array, and it comes
        // from the preoptimization package.
        transformation = new SimplifySearchedCase(new int[] { 10 });
        transformations.add(transformation);
        
        transformation = new SwapFilterAndProjection(4);
        transformations.add(transformation);

        transformation = new ConvertInRowValuesListToTableValue();
        transformations.add(transformation);

        transformation = new EliminateConstantFromWindows();
        transformations.add(transformation);
        
        transformation = new NormalizeComparisonsWithNotOperator();
        transformations.add(transformation);
        
        // The three vectorizing rules come from the vqe subpackage. They are added last, apart
        // from RewriteGroupedWindowedTable.
        transformation = new VectorizeSQLBetween();
        transformations.add(transformation);
        
        transformation = new VectorizeSQLGroupBy();
        transformations.add(transformation);
        
        transformation = new VectorizeSQLProject();
        transformations.add(transformation);
            
        transformation = new RewriteGroupedWindowedTable();
        transformations.add(transformation);
    }

        
    /**
     * UNDEFINED is the library-wide value. Rules can set their own value instead, as
     * RewriteLongInPredicates sets UNLIMITED.
     */
    @Override
    public QTEAbstractTransformation.ApplicableIterations getApplicableIterations() 
    {
        return QTEAbstractTransformation.ApplicableIterations.UNDEFINED;
    }
    /**
     * BOTTOM_UP is the library's mode. A rule can still choose its own, as RewriteLongInPredicates
     * chooses INDEXED.
     */
    @Override
    protected QTEAbstractTransformation.Mode getTransformationMode() 
    { 
        return QTEAbstractTransformation.Mode.BOTTOM_UP;
    }
}

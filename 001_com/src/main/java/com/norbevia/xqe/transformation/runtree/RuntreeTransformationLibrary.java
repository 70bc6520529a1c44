/*
 * Registers the rules of the runtree transformation library and describes its passes. The
 * constructor declares passes numbered 0 to 14 and gives them readable names.
 * buildTransformationLibrary fills the inherited transformations collection with one instance of
 * each rule class, drawn from the relational, vectorization, OLAP, edge-mapping, v5 and ma
 * packages plus this class's own package. The two overrides tell the engine to apply the library
 * only in the initial iteration and to walk the tree bottom up. Nothing here assigns a rule to a
 * pass: the class only pairs pass numbers with labels and lists the rules.
 */
package com.norbevia.xqe.transformation.runtree;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.olap.edgemapping.RebuildMemberUniqueNameRules;
import com.norbevia.xqe.transformation.olap.edgemapping.RemoveDecorationRuntreeNodes;
import com.norbevia.xqe.transformation.runtree.ma.ReplaceV5QuerySet;
import com.norbevia.xqe.transformation.runtree.olap.GenerateReinsertEdgePathElements;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXCellMappingNode;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXMdxNode;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXMissingMunValidateNode;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXOLAPComputeCellOrdinalDecorationNode;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXOLAPEmptyRowDecorationNode;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXOLAPEmptyValueSetDecorationNode;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXRemoveAxes;
import com.norbevia.xqe.transformation.runtree.olap.GenerateXV5ListSummaryNode;
import com.norbevia.xqe.transformation.runtree.olap.RemoveEmptyXOLAPEdgeDecoration;
import com.norbevia.xqe.transformation.runtree.olap.RemoveUnreferencedDecorationRuntreeNodes;
import com.norbevia.xqe.transformation.runtree.relational.AddSQLSelect;
import com.norbevia.xqe.transformation.runtree.relational.ConvertOracleTimestamp;
import com.norbevia.xqe.transformation.runtree.relational.CopyPlanningEnvForQueryReuseRuntrees;
import com.norbevia.xqe.transformation.runtree.relational.GenerateCursorReference;
import com.norbevia.xqe.transformation.runtree.relational.GenerateCursorReferenceInNestingCursorMode;
import com.norbevia.xqe.transformation.runtree.relational.GenerateExceptionOnNativeSQLExpression;
import com.norbevia.xqe.transformation.runtree.relational.GenerateJSONTableFunction;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXAggregate;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXArrayValueConstructor;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXBurstPrefetch;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXCollect;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXColumn;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXCrossJoin;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXDataset;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXDequeue;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXDistinct;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXDistribute;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXEnqueue;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXEqualAllPredicate;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXExcept;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXExists;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXFieldRef;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXFilter;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXFlatten;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXFormat;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXGroupBy;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXHashAntiJoin;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXHashGroupBy;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXHashJoin;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXHashSemiJoin;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXHttpGet;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXIntersect;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXLiteral;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXMergeJoin;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXMultisetValueConstructor;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXNestedLoopsJoin;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXNotEqualAnyPredicate;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXOrdinalDecoration;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXParameter;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXParameterMapper;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXPeriodValueConstructor;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXProcedure;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXProject;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXQuantifiedPredicate;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXRowValueConstructor;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXScalarFunction;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXScalarSubQuery;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXScan;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSearch;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSetFunction;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSort;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSql;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSqlForFlint;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXSqlForSQLCall;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXStitchJoin;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXStore;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXTableFunction;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXTableSample;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXTableValueConstructor;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXTop;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXUnion;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXValueComparator;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXValueDecoration;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXWindowFunction;
import com.norbevia.xqe.transformation.runtree.relational.GenerateXWith;
import com.norbevia.xqe.transformation.runtree.relational.RemoveQueryBlocks;
import com.norbevia.xqe.transformation.runtree.relational.RemoveRSAPIDatasetNode;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorAggregate;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorCoalesce;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorColumn;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorCrossJoin;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorDistinct;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorEqualAllPredicate;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorExcept;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorExists;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorExpression;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorFilter;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorGroupBy;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorHashAntiJoin;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorHashGroupBy;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorHashJoin;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorHashSemiJoin;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorInList;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorIntersect;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorLiteral;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorMergeJoin;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorNestedLoopsJoin;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorNotEqualAnyPredicate;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorParameter;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorProject;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorScalarSubQuery;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorScan;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorSearch;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorSearchedCase;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorSetFunction;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorSimpleGroupBy;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorSort;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorStitchJoin;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorStore;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorTableFunction;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorTableValueConstructor;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorTop;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorUnion;
import com.norbevia.xqe.transformation.runtree.relational.vectorization.GenerateXVectorWindowFunction;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXCellUpdateNode;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXErrorCellListUpdateNode;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXV5AlternateMeasureCellUpdateNode;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXV5ExternalUpdate;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXV5MasterDetailWindow;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXV5PositionRow;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXV5ShowAll;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXV5Suppress;
import com.norbevia.xqe.transformation.runtree.v5.GenerateXV5SuppressRowUsingEdgeContext;
import com.norbevia.xqe.transformation.runtree.v5.RemoveUnusedWindowMaster;
import com.norbevia.xqe.transformation.runtree.v5.ReplaceInWindowDetailXMDXQueryByCombinedQuery;
import com.norbevia.xqe.transformation.runtree.v5.ReplaceInWindowMasterQueryByCombinedQuery;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * transform to run tree
 */
public final class RuntreeTransformationLibrary extends TransformationLibrary {

	// Please keep the Pass#/names in the same order as the Passes.

	// pass 0
	public static final int GENERATE_DATAFLOW_BEFORE_LEAF_NODES_PASS_NUMBER = 0;

	/**
	 * Each *_PASS_NUMBER constant in this class is paired with a *_PASS_NAME string of the same
	 * prefix. The number identifies the pass, and the string is the readable label the constructor
	 * attaches to that number through assignPassName. The numbers run from 0 upward with no gaps,
	 * and the leading comment asks that declarations stay in pass order. A new pass is therefore
	 * inserted at its place with its number and name declared together.
	 */
	public static final String GENERATE_DATAFLOW_BEFORE_LEAF_NODES_PASS_NAME = "Generate dataflow before leaf nodes.";

	// pass 1
	public static final int CONVERTTIMESTAMPLITERAL_PASS_NUMBER = 1;

	/**
	 * These pass numbers are public static final ints initialised with literals, so Java treats
	 * them as compile-time constants and inlines them into any class that refers to them. Changing
	 * a value here means recompiling those classes as well, or they keep the old number.
	 */
	public static final String CONVERTTIMESTAMPLITERAL_PASS_NAME = "Convert oracle timestamp literal with 0 time to date";

	// pass 2
	public static final int GENERATE_NATIVE_SQL_PASS_NUMBER = 2;

	/**
	 * Native SQL generation is numbered 2, ahead of both data-flow leaf generation (3) and general
	 * data-flow generation (9). A renumbering that moved it past either would change that relative
	 * order, which the numbers alone express.
	 */
	public static final String GENERATE_NATIVE_SQL_PASS_NAME = "Generate native SQL.";
    
    // pass 3
    public static final int GENERATE_DATAFLOW_LEAF_NODES_PASS_NUMBER = 3;

    /**
     * Data-flow work is split across three separate numbers: the pre-leaf pass (0), this leaf pass
     * (3) and the general data-flow pass (9). Each has its own name constant, so a label lookup by
     * number distinguishes them.
     */
    public static final String GENERATE_DATAFLOW_LEAF_NODES_PASS_NAME = "Generate runtree data-flow leaf nodes";
    
   // pass 4
    public static final int GENERATE_COLUMN_NODES_PASS_NUMBER = 4;

    /**
     * Column nodes (4) and format nodes (5) get adjacent numbers. GenerateXColumn and
     * GenerateXFormat are likewise registered one after the other in buildTransformationLibrary,
     * although nothing in this class ties either rule to its number.
     */
    public static final String GENERATE_COLUMN_NODES_PASS_NAME = "Generate runtree column nodes";
    
    // pass 5
    public static final int GENERATE_FORMAT_NODES_PASS_NUMBER = 5;

    public static final String GENERATE_FORMAT_NODES_PASS_NAME = "Generate runtree format nodes";
    
    // pass 6
    public static final int GENERATE_HASH_ANTIJOIN_PASS_NUMBER = 6;

    /**
     * The hash anti join pass (6) is the only pass whose label names a single join kind. The rules
     * GenerateXHashAntiJoin and GenerateXVectorHashAntiJoin are added to the same collection as
     * every other rule, with nothing in this class tying them to this number.
     */
    public static final String GENERATE_HASH_ANTIJOIN_PASS_NAME = "Generate hash anti join nodes";

    // pass 7
    public static final int GENERATE_FUNCTION_NODES_PASS_NUMBER = 7;

    /**
     * Function-node generation (7) sits after the column, format and hash anti join passes and
     * before the master/detail copy pass (8).
     */
    public static final String GENERATE_FUNCTION_NODES_PASS_NAME = "Generate runtree function nodes";
    
    // pass 8
    public static final int MOVE_TRANSFORMED_MASTER_DETAIL_PASS_NUMBER = 8;

    /**
     * Unlike the surrounding labels, the pass 8 label describes copying MDX for a combined query
     * into a master and a detail rather than generating a node.
     */
    public static final String MOVE_TRANSFORMED_MASTER_DETAIL_PASS_NAME = "Copy the MDX for the combined query to the master and the detail";
    
    // pass 9
    public static final int GENERATE_DATAFLOW_NODES_PASS_NUMBER = 9;

    /**
     * General data-flow generation takes number 9, well after the leaf pass (3). Only the
     * numbering, not this class, records the order between the two.
     */
    public static final String GENERATE_DATAFLOW_NODES_PASS_NAME = "Generate runtree data-flow nodes";
    
    // pass 10
    public static final int ASSOCIATE_CONTEXT_PROVIDER_RULES_PASS_NUMBER = 10;

    /**
     * The pass 10 label is about associating context provider rules; unlike most labels, it names
     * no node type to generate.
     */
    public static final String ASSOCIATE_CONTEXT_PROVIDER_RULES_PASS_NAME = "Associate context provider rules.";

    // pass 11
    public static final int GENERATE_REINSERT_EDGEPATH_ELEMENTS_PASS_NUMBER = 11;
    /**
     * This label names an XV5ReinsertEdgePathElements node, while the rule registered for
     * reinserting edge path elements is GenerateReinsertEdgePathElements from the runtree.olap
     * package.
     */
    public static final String GENERATE_REINSERT_EDGEPATH_ELEMENTS_PASS_NAME = "Generate the XV5ReinsertEdgePathElements node.";

    // pass 12
    public static final int GENERATE_XTREE_NODE_PASS_NUMBER = 12;
    /**
     * Passes 12, 13 and 14 are the last three numbers. Their labels name the XTree,
     * XNoDataModeTree and XMissigMemberValidate nodes, quoted here exactly as the strings spell
     * them.
     */
    public static final String GENERATE_XTREE_NODE_PASS_NAME = "Generate XTree node";
    
    // pass 13
    public static final int GENERATE_NO_DATA_MODE_XTREE_NODE_PASS_NUMBER = 13;
    public static final String GENERATE_NO_DATA_MODE_XTREE_NODE_PASS_NAME = "Generate XNoDataModeTree node";
    
    // pass 14
    public static final int GENERATE_XMMVALIDATE_NODE_PASS_NUMBER = 14;
    /**
     * Pass 14 carries the highest number declared, matching the value of HIGHEST_PASS_NUMBER
     * below.
     */
    public static final String GENERATE_XMMVALIDATE_NODE_PASS_NAME = "Generate XMissigMemberValidate node";

	/**
	 * This is the upper bound handed to the superclass constructor together with the starting pass
	 * number. It is written as the literal 14 rather than as a reference to
	 * GENERATE_XMMVALIDATE_NODE_PASS_NUMBER. Adding a pass after 14 therefore means raising this
	 * value by hand, as well as declaring the new number and name pair.
	 */
	public static final int HIGHEST_PASS_NUMBER = 14;

	/**
	 * startingPassNumber is forwarded unchanged to TransformationLibrary. This class never
	 * compares it with the 0-to-14 constants, so how the two relate is left to the superclass.
	 */
	public RuntreeTransformationLibrary(int startingPassNumber) {

		// Java requires the superclass constructor call to come first, so the pass span is
		// established before any of the assignPassName calls below run.
		super(startingPassNumber, HIGHEST_PASS_NUMBER);

		// Each call pairs a number constant with the name constant of the same prefix. Because
		// both arguments are plain int and String values, mixing prefixes would still compile but
		// would attach the wrong label to a pass.
		assignPassName(GENERATE_DATAFLOW_BEFORE_LEAF_NODES_PASS_NUMBER,
				GENERATE_DATAFLOW_BEFORE_LEAF_NODES_PASS_NAME);

		assignPassName(GENERATE_NATIVE_SQL_PASS_NUMBER,
				GENERATE_NATIVE_SQL_PASS_NAME);
        
        // The data-flow leaf pass is labelled separately from the pre-leaf pass above it, so the
        // two read differently wherever labels are shown by number.
        assignPassName(GENERATE_DATAFLOW_LEAF_NODES_PASS_NUMBER,
                GENERATE_DATAFLOW_LEAF_NODES_PASS_NAME);
        
        assignPassName(GENERATE_COLUMN_NODES_PASS_NUMBER,
                GENERATE_COLUMN_NODES_PASS_NAME);


        assignPassName(GENERATE_HASH_ANTIJOIN_PASS_NUMBER,
                GENERATE_HASH_ANTIJOIN_PASS_NAME);

        assignPassName(GENERATE_FUNCTION_NODES_PASS_NUMBER,
                GENERATE_FUNCTION_NODES_PASS_NAME);        
        
        assignPassName(MOVE_TRANSFORMED_MASTER_DETAIL_PASS_NUMBER,
                MOVE_TRANSFORMED_MASTER_DETAIL_PASS_NAME);  
        
        // The general data-flow pass (9) gets its own label, distinct from the leaf pass (3)
        // labelled earlier in this constructor.
        assignPassName(GENERATE_DATAFLOW_NODES_PASS_NUMBER,
                GENERATE_DATAFLOW_NODES_PASS_NAME);

        assignPassName(ASSOCIATE_CONTEXT_PROVIDER_RULES_PASS_NUMBER,
                ASSOCIATE_CONTEXT_PROVIDER_RULES_PASS_NAME);
        
        assignPassName(GENERATE_REINSERT_EDGEPATH_ELEMENTS_PASS_NUMBER,
                       GENERATE_REINSERT_EDGEPATH_ELEMENTS_PASS_NAME);
        
        // The XTree and XNoDataModeTree passes are labelled here. The rules GenerateXTree and
        // GenerateXNoDataModeTree used below both come from this class's own package.
        assignPassName(GENERATE_XTREE_NODE_PASS_NUMBER,
                       GENERATE_XTREE_NODE_PASS_NAME);
        
        assignPassName(GENERATE_NO_DATA_MODE_XTREE_NODE_PASS_NUMBER,
                GENERATE_NO_DATA_MODE_XTREE_NODE_PASS_NAME);
        
        assignPassName(GENERATE_XMMVALIDATE_NODE_PASS_NUMBER,
                GENERATE_XMMVALIDATE_NODE_PASS_NAME);
	}

	/**
	 * Only applied in the initial iteration.
	 */
	@Override
	public QTEAbstractTransformation.ApplicableIterations getApplicableIterations() {
		// INITIAL is a constant of the enum QTEAbstractTransformation.ApplicableIterations. The
		// library therefore reports its applicability in the same terms as a single
		// QTEAbstractTransformation.
		return QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

	/**
	 * We will do bottom up transformations
	 */
	@Override
	protected QTEAbstractTransformation.Mode getTransformationMode() {
		// The mode is a constant of QTEAbstractTransformation.Mode. In a bottom-up walk a node's
		// children are visited before the node itself, so when the engine follows this mode,
		// subtrees have been visited by the time their parent is reached.
		return QTEAbstractTransformation.Mode.BOTTOM_UP;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.norbevia.xqe.query.engine.TransformationLibrary#buildTransformationLibrary
	 * ()
	 */
	@Override
	protected void buildTransformationLibrary() {

        // The single local variable is typed QTEAbstractTransformation<IXQEQueryNode,
        // IPlanningEnvironment>. Every class assigned to it must therefore be a transformation
        // over query nodes with a planning environment, and the compiler rejects one with other
        // type arguments.
        QTEAbstractTransformation<IXQEQueryNode, IPlanningEnvironment> transformation;

        // Each rule is created with its no-argument constructor and appended to the inherited
        // transformations field. The method keeps no other state and assigns no pass numbers. The
        // block from AddSQLSelect through GenerateXTop comes entirely from the runtree.relational
        // package.
        transformation = new AddSQLSelect();
        transformations.add(transformation);
        // ConvertOracleTimestamp is registered right after AddSQLSelect. The pass 1 label speaks
        // of converting Oracle timestamp literals, but no code in this class links the rule to
        // that number.
        transformation = new ConvertOracleTimestamp();
        transformations.add(transformation);
        transformation = new GenerateCursorReference();
        transformations.add(transformation);
        transformation = new GenerateCursorReferenceInNestingCursorMode();
        transformations.add(transformation);
        transformation = new GenerateJSONTableFunction();
        transformations.add(transformation);
        transformation = new GenerateXAggregate();
        transformations.add(transformation);
        transformation = new GenerateXArrayValueConstructor();
        transformations.add(transformation);
        transformation = new GenerateXBurstPrefetch();
        transformations.add(transformation);
        transformation = new GenerateXCollect();
        transformations.add(transformation);
        transformation = new GenerateXColumn();
        transformations.add(transformation);
        transformation = new GenerateXFormat();
        transformations.add(transformation);
        transformation = new GenerateXCrossJoin();
        transformations.add(transformation);
        transformation = new GenerateXDataset();
        transformations.add(transformation);
        transformation = new GenerateXDequeue();
        transformations.add(transformation);
        transformation = new GenerateXDistinct();
        transformations.add(transformation);
        transformation = new GenerateXDistribute();
        transformations.add(transformation);
        transformation = new GenerateXEnqueue();
        transformations.add(transformation);
        transformation = new GenerateXEqualAllPredicate();
        transformations.add(transformation);
        transformation = new GenerateXExcept();
        transformations.add(transformation);
        transformation = new GenerateXExists();
        transformations.add(transformation);
        transformation = new GenerateXFieldRef();
        transformations.add(transformation);
        transformation = new GenerateXFilter();
        transformations.add(transformation);
        transformation = new GenerateXFlatten();
        transformations.add(transformation);
        transformation = new GenerateXGroupBy();
        transformations.add(transformation);
        transformation = new GenerateXHashAntiJoin();
        transformations.add(transformation);
        transformation = new GenerateXHashGroupBy();
        transformations.add(transformation);
        transformation = new GenerateXHashJoin();
        transformations.add(transformation);
        transformation = new GenerateXHashSemiJoin();
        transformations.add(transformation);
        transformation = new GenerateXHttpGet();
        transformations.add(transformation);
        transformation = new GenerateXIntersect();
        transformations.add(transformation);
        transformation = new GenerateXLiteral();
        transformations.add(transformation);
        transformation = new GenerateXMergeJoin();
        transformations.add(transformation);
        transformation = new GenerateXMultisetValueConstructor();
        transformations.add(transformation);
        transformation = new GenerateXNestedLoopsJoin();
        transformations.add(transformation);
        transformation = new GenerateXNotEqualAnyPredicate();
        transformations.add(transformation);
        transformation = new GenerateXOrdinalDecoration();
        transformations.add(transformation);
        transformation = new GenerateXParameter();
        transformations.add(transformation);
        transformation = new GenerateXParameterMapper();
        transformations.add(transformation);
        transformation = new GenerateXPeriodValueConstructor();
        transformations.add(transformation);
        transformation = new GenerateXProcedure();
        transformations.add(transformation);
        transformation = new GenerateXProject();
        transformations.add(transformation);
        transformation = new GenerateXQuantifiedPredicate();
        transformations.add(transformation);
        transformation = new GenerateXRowValueConstructor();
        transformations.add(transformation);
        transformation = new GenerateXScalarFunction();
        transformations.add(transformation);
        transformation = new GenerateXScalarSubQuery();
        transformations.add(transformation);
        transformation = new GenerateXScan();
        transformations.add(transformation);
        transformation = new GenerateXSearch();
        transformations.add(transformation);
        transformation = new GenerateXSetFunction();
        transformations.add(transformation);
        transformation = new GenerateXSort();
        transformations.add(transformation);
        // GenerateXSql, its two variants and GenerateExceptionOnNativeSQLExpression are registered
        // in sequence, and all four come from the relational package.
        transformation = new GenerateXSql();
        transformations.add(transformation);
        transformation = new GenerateXSqlForFlint();
        transformations.add(transformation);
        transformation = new GenerateXSqlForSQLCall();
        transformations.add(transformation);
        transformation = new GenerateExceptionOnNativeSQLExpression();
        transformations.add(transformation);
        transformation = new GenerateXStitchJoin();
        transformations.add(transformation);
        transformation = new GenerateXStore();
        transformations.add(transformation);
        transformation = new GenerateXTableFunction();
        transformations.add(transformation);
        transformation = new GenerateXTableValueConstructor();
        transformations.add(transformation);
        transformation = new GenerateXTableSample();
        transformations.add(transformation);
        transformation = new GenerateXTop();
        transformations.add(transformation);
        // GenerateXTree has no import, so it resolves from this class's own package,
        // com.norbevia.xqe.transformation.runtree.
        transformation = new GenerateXTree();
        transformations.add(transformation);
        // After GenerateXTree, registration returns to the runtree.relational package and runs
        // through RemoveRSAPIDatasetNode. That rule is the only one in this stretch whose name
        // starts with Remove.
        transformation = new GenerateXUnion();
        transformations.add(transformation);
        transformation = new GenerateXValueComparator();
        transformations.add(transformation);
        transformation = new GenerateXValueDecoration();
        transformations.add(transformation);
        transformation = new GenerateXWindowFunction();
        transformations.add(transformation);
        transformation = new GenerateXWith();
        transformations.add(transformation);
        transformation = new RemoveRSAPIDatasetNode();
        transformations.add(transformation);
        // From here through GenerateXVectorParameter, every rule comes from the
        // relational.vectorization package. Most have a namesake in the non-vector block above,
        // such as GenerateXScan and GenerateXVectorScan, and both kinds go into the same
        // collection.
        transformation = new GenerateXVectorAggregate();
        transformations.add(transformation);
        transformation = new GenerateXVectorSetFunction();
        transformations.add(transformation);
        transformation = new GenerateXVectorCoalesce();
        transformations.add(transformation);
        transformation = new GenerateXVectorColumn();
        transformations.add(transformation);
        transformation = new GenerateXVectorCrossJoin();
        transformations.add(transformation);
        transformation = new GenerateXVectorEqualAllPredicate();
        transformations.add(transformation);
        transformation = new GenerateXVectorExists();
        transformations.add(transformation);
        transformation = new GenerateXVectorExpression();
        transformations.add(transformation);
        transformation = new GenerateXVectorFilter();
        transformations.add(transformation);
        transformation = new GenerateXVectorGroupBy();
        transformations.add(transformation);
        // GenerateXVectorSimpleGroupBy sits between the vector group-by and hash group-by rules
        // and has no non-vector namesake in this list. The same holds for the vector coalesce,
        // expression, in-list and searched-case rules.
        transformation = new GenerateXVectorSimpleGroupBy();
        transformations.add(transformation);
        transformation = new GenerateXVectorHashGroupBy();
        transformations.add(transformation);
        transformation = new GenerateXVectorInList();
        transformations.add(transformation);
        transformation = new GenerateXVectorLiteral();
        transformations.add(transformation);
        transformation = new GenerateXVectorMergeJoin();
        transformations.add(transformation);
        transformation = new GenerateXVectorNestedLoopsJoin();
        transformations.add(transformation);
        transformation = new GenerateXVectorNotEqualAnyPredicate();
        transformations.add(transformation);
        transformation = new GenerateXVectorProject();
        transformations.add(transformation);
        transformation = new GenerateXVectorScalarSubQuery();
        transformations.add(transformation);
        transformation = new GenerateXVectorScan();
        transformations.add(transformation);
        transformation = new GenerateXVectorSearchedCase();
        transformations.add(transformation);
        transformation = new GenerateXVectorSort();
        transformations.add(transformation);
        transformation = new GenerateXVectorStore();
        transformations.add(transformation);
        transformation = new GenerateXVectorStitchJoin();
        transformations.add(transformation);
        transformation = new GenerateXVectorTableValueConstructor();
        transformations.add(transformation);
        transformation = new GenerateXVectorTableFunction();
        transformations.add(transformation);
        transformation = new GenerateXVectorTop();
        transformations.add(transformation);
        transformation = new GenerateXVectorUnion();
        transformations.add(transformation);
        transformation = new GenerateXVectorWindowFunction();
        transformations.add(transformation);
        // The vector distinct, hash join, semi join, anti join, intersect, except, search and
        // parameter rules are appended after the vector window-function rule, not beside their
        // relational namesakes. This method shows only that each joins the collection.
        transformation = new GenerateXVectorDistinct();
        transformations.add(transformation);
        transformation = new GenerateXVectorHashJoin();
        transformations.add(transformation);
        transformation = new GenerateXVectorHashSemiJoin();
        transformations.add(transformation);
        transformation = new GenerateXVectorHashAntiJoin();
        transformations.add(transformation);
        transformation = new GenerateXVectorIntersect();
        transformations.add(transformation);
        transformation = new GenerateXVectorExcept();
        transformations.add(transformation);
        transformation = new GenerateXVectorSearch();
        transformations.add(transformation);
        transformation = new GenerateXVectorParameter();
        transformations.add(transformation);
        // From here the rules come mainly from the runtree.olap and runtree.v5 packages,
        // interleaved rather than grouped by package.
        transformation = new GenerateXCellMappingNode();
        transformations.add(transformation);
        transformation = new GenerateXCellUpdateNode();
        transformations.add(transformation);
        transformation = new GenerateXErrorCellListUpdateNode();
        transformations.add(transformation);
        transformation = new GenerateXMdxNode();
        transformations.add(transformation);
        transformation = new GenerateXMissingMunValidateNode();
        transformations.add(transformation);
        // Like GenerateXTree, GenerateXNoDataModeTree has no import and resolves from this class's
        // own package.
        transformation = new GenerateXNoDataModeTree();
        transformations.add(transformation);
        transformation = new GenerateXOLAPComputeCellOrdinalDecorationNode();
        transformations.add(transformation);
        transformation = new GenerateXOLAPEmptyRowDecorationNode();
        transformations.add(transformation);
        transformation = new GenerateXOLAPEmptyValueSetDecorationNode();
        transformations.add(transformation);
        transformation = new GenerateXRemoveAxes();
        transformations.add(transformation);
        transformation = new GenerateXV5AlternateMeasureCellUpdateNode();
        transformations.add(transformation);
        transformation = new GenerateXV5ExternalUpdate();
        transformations.add(transformation);
        transformation = new GenerateXV5ListSummaryNode();
        transformations.add(transformation);
        transformation = new GenerateXV5MasterDetailWindow();
        transformations.add(transformation);
        transformation = new GenerateXV5PositionRow();
        transformations.add(transformation);
        transformation = new GenerateXV5Suppress();
        transformations.add(transformation);
        transformation = new GenerateXV5SuppressRowUsingEdgeContext();
        transformations.add(transformation);
        // RebuildMemberUniqueNameRules and RemoveDecorationRuntreeNodes are the two rules taken
        // from transformation.olap.edgemapping, a package outside runtree.
        transformation = new RebuildMemberUniqueNameRules();
        transformations.add(transformation);
        transformation = new RemoveDecorationRuntreeNodes();
        transformations.add(transformation);
        // RemoveQueryBlocks belongs to runtree.relational, even though it is registered among the
        // OLAP and v5 rules.
        transformation = new RemoveQueryBlocks();
        transformations.add(transformation);
        transformation = new RemoveUnusedWindowMaster();
        transformations.add(transformation);
        transformation = new ReplaceInWindowDetailXMDXQueryByCombinedQuery();
        transformations.add(transformation);
        transformation = new ReplaceInWindowMasterQueryByCombinedQuery();
        transformations.add(transformation);
        // ReplaceV5QuerySet is the only rule taken from the runtree.ma package.
        transformation = new ReplaceV5QuerySet();
        transformations.add(transformation);
        transformation = new GenerateReinsertEdgePathElements();
        transformations.add(transformation);
        transformation = new RemoveUnreferencedDecorationRuntreeNodes();
        transformations.add(transformation);
        // CopyPlanningEnvForQueryReuseRuntrees is another runtree.relational rule that is
        // registered late in the list, among the OLAP and v5 rules.
        transformation = new CopyPlanningEnvForQueryReuseRuntrees();
        transformations.add(transformation);
        transformation = new RemoveEmptyXOLAPEdgeDecoration();
        transformations.add(transformation);
        transformation = new GenerateXV5ShowAll();
        transformations.add(transformation);
        // The last registration, GenerateXTabularResultSetSample, also has no import, so it
        // resolves from this class's own package as GenerateXTree and GenerateXNoDataModeTree do.
        transformation = new GenerateXTabularResultSetSample();
        transformations.add(transformation);
	}
}

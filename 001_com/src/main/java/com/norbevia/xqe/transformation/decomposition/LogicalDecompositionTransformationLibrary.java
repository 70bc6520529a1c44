/*
 * Sets up the V5 logical decomposition stage: a table of pass numbers from 0 to 23 with their
 * names, and the list of transformation objects that run in those passes. The constructor hands
 * the starting pass and HIGHEST_PASS_NUMBER to the base library and then names every pass in that
 * range. buildTransformationLibrary fills the inherited transformations list. A transformation can
 * carry its own pass numbers, as LogicalDecomposition does with passes 4 and 20. The library
 * always reports INDEXED mode and INITIAL applicable iterations.
 */
package com.norbevia.xqe.transformation.decomposition;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.v5.AugmentV5SQLQueryItemReferenceWithDataType;
import com.norbevia.xqe.transformation.v5.binding.BindV5QueryItem;
import com.norbevia.xqeqte.QTEAbstractTransformation;

public final class LogicalDecompositionTransformationLibrary extends TransformationLibrary
{
	 /**
	  * LOWEST_PASS_NUMBER has the same value 0 as the subquery-ref normalization pass.
	  * LIBRARY_LOWEST_PASS_NAME is never passed to assignPassName here, so pass 0 carries the
	  * subquery-ref name instead.
	  */
	 protected static final int LOWEST_PASS_NUMBER = 0;
	 public static final String LIBRARY_LOWEST_PASS_NAME = "V5 Logical Decomposition"; //$NON-NLS-1$
	 /**
	  * From here to HIGHEST_PASS_NUMBER the pass numbers run from 0 to 23 with no gaps or repeats.
	  * A pass placed between two existing ones needs every later number, and HIGHEST_PASS_NUMBER,
	  * moved up.
	  */
	 public static final int V5QUERY_NORMALIZE_SUBQUERY_REF_PASS_NUMBER =  0;
	 public static final String V5QUERY_NORMALIZE_SUBQUERY_REF_PASS_NAME = "V5 Query Normalize Subquery Ref"; //$NON-NLS-1$
	 public static final int V5COMPATIBILITY_COALESCE_PARAMETER_FIX_PASS_NUMBER =  1;
	 public static final String V5COMPATIBILITY_COALESCE_PARAMETER_FIX_PASS_NAME = "Compatibility of Coalesce function parameters"; //$NON-NLS-1$
	 public static final int V5QUERY_VALIDATE_EXPRESSION_PASS_NUMBER =  2;
	 public static final String V5QUERY_VALIDATE_EXPRESSION_PASS_NAME = "V5 Validate Expression"; //$NON-NLS-1$
	 public static final int V5QUERY_SET_UNDER_ROOT_QRD_PASS_NUMBER =  3;
	 public static final String V5QUERY_SET_UNDER_ROOT_QRD_PASS_NAME = "Set V5 Query under root QRD"; //$NON-NLS-1$
	 /**
	  * LogicalDecomposition lists this pass and V5QUERY_LOGICAL_DECOMPOSITION_PASS_NUMBER2 in its
	  * own pass array, and it only acts on QUERYRESULTDEFINITION nodes.
	  */
	 public static final int V5QUERY_LOGICAL_DECOMPOSITION_PASS_NUMBER =  4;
	 public static final String V5QUERY_LOGICAL_DECOMPOSITION_PASS_NAME = "V5 Query Logical Decomposition"; //$NON-NLS-1$
	 public static final int V5QUERY_CLONE_FOR_FILTER_REF_PASS_NUMBER =  5;
	 public static final String V5QUERY_CLONE_FOR_FILTER_REF_PASS_NAME = "Clone V5 query referenced by filter"; //$NON-NLS-1$
	 public static final int V5QUERY_REFINE_DEFAULT_AGGREGATION_PASS_NUMBER =  6;
	 public static final String V5QUERY_REFINE_DEFAULT_AGGREGATION_PASS_NAME = "V5 Query Refine Default Aggregation"; //$NON-NLS-1$
	 public static final int V5QUERY_BIND_SET_OPERATION_REFS_PASS_NUMBER =  7;
	 public static final String V5QUERY_BIND_SET_OPERATION_REFS_PASS_NAME = "Bind SET_OPERATION data items"; //$NON-NLS-1$
	 public static final int V5QUERY_NORMALIZE_SCALAR_OPERATION_PASS_NUMBER =  8;
	 public static final String V5QUERY_NORMALIZE_SCALAR_OPERATION_PASS_NAME = "Normalize Scalar Operation"; //$NON-NLS-1$
	 public static final int V5QUERY_NORMALIZE_VALUE_EXPRESSION_PASS_NUMBER =  9;
	 public static final String V5QUERY_NORMALIZE_VALUE_EXPRESSION_PASS_NAME = "NormalizeValue Expression";  //$NON-NLS-1$
	 public static final int V5QUERY_DECOMPOSE_SCALAR_OPERATION_PASS_NUMBER =  10;
	 public static final String V5QUERY_DECOMPOSE_SCALAR_OPERATION_PASS_NAME = "Decompose Scalar Operation"; //$NON-NLS-1$
	 public static final int V5QUERY_DECOMPOSE_CONDITION_ON_SCALAR_OPERATION_PASS_NUMBER =  11;
	 public static final String V5QUERY_DECOMPOSE_CONDITION_ON_SCALAR_OPERATION_PASS_NAME = "Decompose Condition on Scalar Operation"; //$NON-NLS-1$
	 public static final int MOVE_REPORT_AGGREGATION_TO_MAIN_QUERY_PASS_NUMBER =  12;
	 public static final String MOVE_REPORT_AGGREGATION_TO_MAIN_QUERY_PASS_NAME = "Post Decompose Scalar Operation"; //$NON-NLS-1$
	 public static final int V5QUERY_DECOMPOSE_VALUE_EXPRESSION_PASS_NUMBER =  13;
	 public static final String V5QUERY_DECOMPOSE_VALUE_EXPRESSION_PASS_NAME = "Decompose Value Expression"; //$NON-NLS-1$
	 public static final int V5QUERY_ADD_MUN_DATAITEM_FOR_DISTINCT_PASS_NUMBER =  14;
	 public static final String V5QUERY_ADD_MUN_DATAITEM_FOR_DISTINCT_PASS_NAME = "Add MUN Data Item for Distinct Operation"; //$NON-NLS-1$
	 public static final int V5QUERY_REFINE_AUTOMATIC_PASS_NUMBER =  15;  // Resolve all aggregation AUTOMATIC 
	 public static final String V5QUERY_REFINE_AUTOMATIC_PASS_NAME = "V5 Query Aggregation Refine AUTOMATIC";	 //$NON-NLS-1$
	 public static final int V5QUERY_REFINE_AUTOMATIC_TABULAR_PASS_NUMBER =  16;
	 public static final String V5QUERY_REFINE_AUTOMATIC_TABULAR_PASS_NAME = "V5 Query Refine AUTOMATIC for TABULAR items";	 //$NON-NLS-1$
	 public static final int V5QUERY_REPLICATE_FILTERS_AND_SLICERS_PASS_NUMBER =  17;
	 public static final String V5QUERY_REPLICATE_FILTERS_AND_SLICERS_PASS_NAME = "Replicate filters and slicers"; //$NON-NLS-1$
	 public static final int CREATEJOINOPFORJOINDATA_PASS_NUMBER =  18;
	 public static final String V5QUERY_CREATEJOINOPFORJOINDATA_PASS_NAME = "Convert joins to package to join operation"; //$NON-NLS-1$
	 public static final int V5QUERY_DECOMPOSE_QUERY_PASS_NUMBER =  19;
	 public static final String V5QUERY_DECOMPOSE_QUERY_PASS_NAME = "Decompose QueryRef, Set/Join Operation"; //$NON-NLS-1$
	 /**
	  * Second run of logical decomposition, right after pass 19. LogicalDecomposition marks each
	  * QRD it handles with qrdDecomposed, and its node condition rejects marked nodes, so a QRD
	  * handled in pass 4 is not handled again here. A query that is already stamped returns its
	  * stored isTabular and isRelStyle flags at once.
	  */
	 public static final int V5QUERY_LOGICAL_DECOMPOSITION_PASS_NUMBER2 = 20;
	 public static final int COERCE_QUERYOPERATION_DATS_ITEMS_PASS_NUMBER = 21;
	 public static final String COERCE_QUERYOPERATION_DATS_ITEMS_PASS_NAME = "Coerce Query Operation Data Items"; //$NON-NLS-1$
	 public static final int BIND_V5_QUERY_ITEMS_PASS_NUMBER = 22;
	 public static final String BIND_V5_QUERY_ITEMS_PASS_NAME = "Bind V5 Query Item"; //$NON-NLS-1$
	 /**
	  * Upper bound handed to the base constructor. HIGHEST_PASS_NAME has the same text as
	  * BIND_V5_QUERY_ITEMS_PASS_NAME, so passes 22 and 23 share a label.
	  */
	 public static final int HIGHEST_PASS_NUMBER = 23;
	 public static final String HIGHEST_PASS_NAME = "Bind V5 Query Item"; //$NON-NLS-1$
	 
	public LogicalDecompositionTransformationLibrary(int startingPassNumber){
		// The base library receives startingPassNumber as the low end and 23 as the high end of
		// its pass range.
		super(startingPassNumber, HIGHEST_PASS_NUMBER);

		
		// These calls are not in numeric order. Each call pairs one number with one name, and
		// together they cover every pass from 0 through 23, pass 20 included.
		assignPassName( V5QUERY_NORMALIZE_SUBQUERY_REF_PASS_NUMBER,
			V5QUERY_NORMALIZE_SUBQUERY_REF_PASS_NAME);
		
		assignPassName( V5COMPATIBILITY_COALESCE_PARAMETER_FIX_PASS_NUMBER,
				V5COMPATIBILITY_COALESCE_PARAMETER_FIX_PASS_NAME);

		assignPassName( V5QUERY_VALIDATE_EXPRESSION_PASS_NUMBER,
			V5QUERY_VALIDATE_EXPRESSION_PASS_NAME);

		assignPassName( V5QUERY_LOGICAL_DECOMPOSITION_PASS_NUMBER,
			V5QUERY_LOGICAL_DECOMPOSITION_PASS_NAME);

		// Pass 20 has no name constant of its own, so it reuses the pass-4 name and both
		// decomposition runs carry the same label.
		assignPassName( V5QUERY_LOGICAL_DECOMPOSITION_PASS_NUMBER2,
				V5QUERY_LOGICAL_DECOMPOSITION_PASS_NAME);

		assignPassName( V5QUERY_CLONE_FOR_FILTER_REF_PASS_NUMBER,
			V5QUERY_CLONE_FOR_FILTER_REF_PASS_NAME);

		assignPassName( V5QUERY_REFINE_DEFAULT_AGGREGATION_PASS_NUMBER,
			V5QUERY_REFINE_DEFAULT_AGGREGATION_PASS_NAME);
			
		assignPassName( V5QUERY_REFINE_AUTOMATIC_PASS_NUMBER,
				V5QUERY_REFINE_AUTOMATIC_PASS_NAME);	
		
		assignPassName( V5QUERY_REFINE_AUTOMATIC_TABULAR_PASS_NUMBER,
				V5QUERY_REFINE_AUTOMATIC_TABULAR_PASS_NAME);	

		assignPassName( V5QUERY_BIND_SET_OPERATION_REFS_PASS_NUMBER,
			V5QUERY_BIND_SET_OPERATION_REFS_PASS_NAME);
		
		// The number constant has no V5QUERY_ prefix, but its name constant does; the pair belongs
		// together for pass 18.
		assignPassName( CREATEJOINOPFORJOINDATA_PASS_NUMBER,
				V5QUERY_CREATEJOINOPFORJOINDATA_PASS_NAME);
		
		assignPassName( V5QUERY_DECOMPOSE_QUERY_PASS_NUMBER,
				V5QUERY_DECOMPOSE_QUERY_PASS_NAME);

		assignPassName( V5QUERY_NORMALIZE_SCALAR_OPERATION_PASS_NUMBER,
			V5QUERY_NORMALIZE_SCALAR_OPERATION_PASS_NAME);

		assignPassName( V5QUERY_NORMALIZE_VALUE_EXPRESSION_PASS_NUMBER,
				V5QUERY_NORMALIZE_VALUE_EXPRESSION_PASS_NAME);
		
		assignPassName( V5QUERY_DECOMPOSE_CONDITION_ON_SCALAR_OPERATION_PASS_NUMBER,
				V5QUERY_DECOMPOSE_CONDITION_ON_SCALAR_OPERATION_PASS_NAME);
		
		assignPassName( V5QUERY_DECOMPOSE_SCALAR_OPERATION_PASS_NUMBER,
				V5QUERY_DECOMPOSE_SCALAR_OPERATION_PASS_NAME);
		
		assignPassName(MOVE_REPORT_AGGREGATION_TO_MAIN_QUERY_PASS_NUMBER,
				MOVE_REPORT_AGGREGATION_TO_MAIN_QUERY_PASS_NAME);
		
		assignPassName( V5QUERY_DECOMPOSE_VALUE_EXPRESSION_PASS_NUMBER,
				V5QUERY_DECOMPOSE_VALUE_EXPRESSION_PASS_NAME);
			
		assignPassName( V5QUERY_ADD_MUN_DATAITEM_FOR_DISTINCT_PASS_NUMBER,
				V5QUERY_ADD_MUN_DATAITEM_FOR_DISTINCT_PASS_NAME);

		assignPassName( V5QUERY_REPLICATE_FILTERS_AND_SLICERS_PASS_NUMBER,
				V5QUERY_REPLICATE_FILTERS_AND_SLICERS_PASS_NAME);

		assignPassName( COERCE_QUERYOPERATION_DATS_ITEMS_PASS_NUMBER,
				COERCE_QUERYOPERATION_DATS_ITEMS_PASS_NAME);
		
		assignPassName( BIND_V5_QUERY_ITEMS_PASS_NUMBER,
				BIND_V5_QUERY_ITEMS_PASS_NAME);
		
		// Pass 3 is named near the end, after passes with much higher numbers. The number passed
		// in the call decides which pass gets the name.
		assignPassName( V5QUERY_SET_UNDER_ROOT_QRD_PASS_NUMBER,
				V5QUERY_SET_UNDER_ROOT_QRD_PASS_NAME);
		
		assignPassName( HIGHEST_PASS_NUMBER,
				HIGHEST_PASS_NAME);
		
		
	}

	@Override
	protected void buildTransformationLibrary()
	{
		// One local variable is reused for every instance, and each add appends to the inherited
		// transformations list.
		Transformation transformation;


		transformation = new NormalizeSubQueryRefs();
		transformations.add(transformation);

		transformation = new ValidateV5Expression();
		transformations.add(transformation);

		// Passes 4 and 20 come from this class's own constructor. For each query it pushes a
		// metadata connection context and closes it in a finally block. It throws PLN_LoopInQuery
		// when a query name appears twice on the chain of references.
		transformation = new LogicalDecomposition();
		transformations.add(transformation);
		
		
		transformation = new CloneQueryRefByFilter();
		transformations.add(transformation);
		
		transformation = new RefineDefaultAggregationProperties();
		transformations.add(transformation);
		
		transformation = new RefineAutomaticTabularLocalRolap();
		transformations.add(transformation);

		transformation = new RefineAutomatic();
		transformations.add(transformation);

		transformation = new BindQueryOperationReferences();
		transformations.add(transformation);

		// NormalizeV5ValueExpression is the only transformation here that gets arguments: a
		// one-entry array holding pass 9.
		int[] passNumbersNormalizeV5ValueExpression = {V5QUERY_NORMALIZE_VALUE_EXPRESSION_PASS_NUMBER};
		transformation = new NormalizeV5ValueExpression(passNumbersNormalizeV5ValueExpression);
		transformations.add(transformation);

		transformation = new SubstituteLikeForOLAP();
		transformations.add(transformation);

		transformation = new DecomposeScalarFunction();
		transformations.add(transformation);

		transformation = new MoveReportAggregatedItemsToMainQuery();
		transformations.add(transformation);

		transformation = new AddMUNDataItemForDistinct();
		transformations.add(transformation);

		transformation = new AddCustomPropertySortItem();
		transformations.add(transformation);
		
		transformation = new DecomposeConditionOnScalarFunction();
		transformations.add(transformation);

		transformation = new ReplicateSubQueryFilters();
		transformations.add(transformation);

		transformation = new CoerceQueryOperationDataItems();
		transformations.add(transformation);

		// Set the coerce data type for SQL query expressions
		transformation = new AugmentV5SQLQueryItemReferenceWithDataType();
		transformations.add(transformation);

		transformation = new BindV5QueryItem();
		transformations.add(transformation);

		transformation = new CreateJoinOperationForJoinData();
		transformations.add(transformation);

		transformation = new DecomposeQRD();
		transformations.add(transformation);

		transformation = new SetV5QueryReferencedByRootQRD();
		transformations.add(transformation);
		
		transformation = new CastGroupedProperties();
		transformations.add(transformation);
		
		transformation = new UnwindDMRToRelational();
		transformations.add(transformation);
		
		transformation = new ConvertCustomPropertyToRoleValue();
		transformations.add(transformation);
	}

	@Override
	protected QTEAbstractTransformation.Mode getTransformationMode()
	{
		// The mode is the same for every instance, whatever starting pass the constructor was
		// given.
		return QTEAbstractTransformation.Mode.INDEXED;
	}

	@Override
	public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
	{
		// The applicable iterations are also fixed, at INITIAL, for every instance of this
		// library.
		return QTEAbstractTransformation.ApplicableIterations.INITIAL;
	}

}

/*
 * Defines the numbered passes 0 through 12 of the V5 expression transformation library, gives each
 * a display name, and registers the transformations that run in them. The constructor passes the
 * caller's starting pass and the fixed top pass to the base TransformationLibrary, then names each
 * of the thirteen pass numbers. buildTransformationLibrary appends one new instance per
 * transformation to the inherited transformations collection. Some transformations receive their
 * pass numbers here, as an int or an int array built from these constants, while the rest set
 * their own, as ValidateBoundIdentifier does with pass 7. The library reports unlimited iterations
 * and indexed mode.
 */
package com.norbevia.xqe.transformation.v5;

import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqe.transformation.v5.binding.BindV5ItemReferences;
import com.norbevia.xqe.transformation.v5.coercion.CoerceCaptionOfLevelEqualOrInCaptionOfMember;
import com.norbevia.xqe.transformation.v5.coercion.CoerceCaseExpressionElseArg;
import com.norbevia.xqe.transformation.v5.coercion.CoerceCheckToHierarchy;
import com.norbevia.xqe.transformation.v5.coercion.CoerceCheckToMember;
import com.norbevia.xqe.transformation.v5.coercion.CoerceMemberSummaryToMember;
import com.norbevia.xqe.transformation.v5.coercion.CoerceSetComparison;
import com.norbevia.xqe.transformation.v5.coercion.CoerceSetExpressionAllArgs;
import com.norbevia.xqe.transformation.v5.coercion.CoerceSetExpressionArg1;
import com.norbevia.xqe.transformation.v5.coercion.CoerceSetExpressionArg2;
import com.norbevia.xqe.transformation.v5.coercion.CoerceSetInExpression;
import com.norbevia.xqe.transformation.v5.coercion.CoerceTuplesForValueExpression;
import com.norbevia.xqe.transformation.v5.coercion.CoerceValueComparison;
import com.norbevia.xqe.transformation.v5.coercion.CoerceValueExpressionAllArgs;
import com.norbevia.xqe.transformation.v5.coercion.CoerceValueExpressionArg1;
import com.norbevia.xqe.transformation.v5.coercion.CoerceValueExpressionArg2;
import com.norbevia.xqe.transformation.v5.coercion.CoerceValueExpressionArg2Level;
import com.norbevia.xqe.transformation.v5.coercion.CoerceValueExpressionArgs2And3;
import com.norbevia.xqe.transformation.v5.coercion.CoerceValueExpressionIn;
import com.norbevia.xqe.transformation.v5.optimization.OptimizeSectionedMasterDetailFilter;
import com.norbevia.xqe.transformation.v5.optimization.RemoveCopiesOfMasterDetailWindowNodes;
import com.norbevia.xqe.transformation.v5.optimization.ReplaceV5SetWithHierarchyMembersForMasterDetailQuery;
import com.norbevia.xqe.transformation.v5.optimization.TransformMasterDetailQuery;
import com.norbevia.xqe.transformation.v5.todeprecate.CoercePropertyToSetForWithinSet;
import com.norbevia.xqe.transformation.v5.todeprecate.ConvertSetWithSingleMemberToMember;
import com.norbevia.xqe.transformation.v5.todeprecate.ConvertV5BetweenToV5In;
import com.norbevia.xqe.transformation.v5.validate.ValidateComparisonFunctionDataTypes;
import com.norbevia.xqe.transformation.v5.validate.ValidateV5DetailFilterExpIsBoolean;
import com.norbevia.xqe.transformation.v5.validate.ValidateWithinDetailClause;
import com.norbevia.xqe.transformation.v5.valueuniquename.ConvertSimpleVUNSetToDetailFilter;
import com.norbevia.xqe.transformation.v5.valueuniquename.ConvertVUNToLiteral;
import com.norbevia.xqe.transformation.v5.valueuniquename.ValidateV5QueryWithVuns;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * The pass constants are public so that transformations can name their passes by constant, as
 * ValidateBoundIdentifier uses VALIDATE_BOUND_MODEL_IDENTIFIER_PASS_NUMBER; renumbering a constant
 * moves every transformation that refers to it.
 */
public class V5TransformationLibrary extends TransformationLibrary
{
	/**
	 * Pass 0 is the bottom of the numbering; the constructor assigns its name even when the caller
	 * starts the library at a higher pass.
	 */
	public static final int LOWEST_PASS_NUMBER = 0;
	public static final String LOWEST_PASS_NAME = "V5 Transformation Lowest Pass";
	
	public static final int BEFORE_EXPRESSION_PASS = 1;
	public static final String BEFORE_EXPRESSION_PASS_NAME = "V5 Before Expression Pass";
		
	/**
	 * V5_EXPRESSION_PASS and EXPRESSION_EXPANSION_PASS are two names for pass 2, and only
	 * EXPRESSION_EXPANSION_NAME is assigned to it, so both constants resolve to one pass, not two.
	 */
	public static final int V5_EXPRESSION_PASS = 2;
	public static final int EXPRESSION_EXPANSION_PASS = V5_EXPRESSION_PASS;
	public static final String EXPRESSION_EXPANSION_NAME = "V5 Expression Expansion";
	
	public static final int REMOVEV5DATAITEM_PASS = 3;
	public static final String REMOVEV5DATAITEM_NAME = "Remove Redundant V5 DataItem";
	
	public static final int MASTERDETAIL_OPTIMIZATION_PASS_NUMBER = 4;
	public static final String MASTERDETAIL_OPTIMIZATION_PASS_NAME = "Master-detail optimization.";
		
	public static final int POST_EXPRESSION_EXPANSION_PASS = 5;
	public static final String POST_EXPRESSION_EXPANSION_NAME = "V5 prompt Expression Normalization";
	
	public static final int EXPRESSION_COERCION_PASS = 6;
	public static final String EXPRESSION_COERCION_PASS_NAME = "V5 Expression Coercion";
	
	public static final int VALIDATE_BOUND_MODEL_IDENTIFIER_PASS_NUMBER = 7;
	public static final String VALIDATE_BOUND_MODEL_IDENTIFIER_PASS_NAME = "Validate Bound Model Identifiers";
	
	public static final int POST_COERCION_PASS = 8;
	public static final String POST_COERCION_PASS_NAME = "V5 Post-Expression Coercion";
	
	public static final int BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS = 9;
	public static final String BOOLEAN_EXPRESSION_SIMPLIFICATION_NAME = "V5 Boolean Expression Normalization";
	
	public static final int REMOVE_OPTIONAL_FILTER_WITH_IGNORED_PARAMETERS_PASS = 10;
	public static final String REMOVE_OPTIONAL_FILTER_WITH_IGNORED_PARAMETERS_NAME = "Remove Optional Filter With Ignored Parameters";

	public static final int BOOLEAN_EXPRESSION_NEGATION_REMOVAL_PASS = 11;
	public static final String BOOLEAN_EXPRESSION_NEGATION_REMOVAL_PASS_NAME = "V5 'NOT' Boolean Expression Normalization";
	
	public static final int CLEANUP_PASS = 12;
	public static final String CLEANUP_PASS_NAME = "V5 Cleanup Pass";
	
	/**
	 * Must equal the largest pass constant, currently CLEANUP_PASS (12), because it is the upper
	 * bound given to the base class; a new pass 13 would need this raised as well as its own
	 * assignPassName call.
	 */
	public static final int HIGHEST_PASS_NUMBER = 12;
		
	/**
	 * Constructs a collection of transformations for the V5 grammars.
	 * 
	 * @param startingPassNumber The number of the initial phase in this library.
	 */
	public V5TransformationLibrary(int startingPassNumber)
	{
		// Only the lower end of the range comes from the caller; the upper end is always
		// HIGHEST_PASS_NUMBER.
		super(startingPassNumber, HIGHEST_PASS_NUMBER);
		
		// Each assignPassName pairs a pass constant with its name; pass 2 is named through its
		// EXPRESSION_EXPANSION_PASS alias, and every number from 0 to 12 receives exactly one
		// name.
		assignPassName(LOWEST_PASS_NUMBER, LOWEST_PASS_NAME);
		assignPassName(BEFORE_EXPRESSION_PASS, BEFORE_EXPRESSION_PASS_NAME);
		assignPassName(EXPRESSION_EXPANSION_PASS, EXPRESSION_EXPANSION_NAME);
		assignPassName(REMOVEV5DATAITEM_PASS, REMOVEV5DATAITEM_NAME);
		assignPassName(MASTERDETAIL_OPTIMIZATION_PASS_NUMBER, MASTERDETAIL_OPTIMIZATION_PASS_NAME);
		assignPassName(POST_EXPRESSION_EXPANSION_PASS, POST_EXPRESSION_EXPANSION_NAME);
		assignPassName(EXPRESSION_COERCION_PASS, EXPRESSION_COERCION_PASS_NAME);
		assignPassName(VALIDATE_BOUND_MODEL_IDENTIFIER_PASS_NUMBER, VALIDATE_BOUND_MODEL_IDENTIFIER_PASS_NAME);
		assignPassName(POST_COERCION_PASS, POST_COERCION_PASS_NAME);
		assignPassName(BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS, BOOLEAN_EXPRESSION_SIMPLIFICATION_NAME);
		assignPassName(REMOVE_OPTIONAL_FILTER_WITH_IGNORED_PARAMETERS_PASS, REMOVE_OPTIONAL_FILTER_WITH_IGNORED_PARAMETERS_NAME);
		assignPassName(BOOLEAN_EXPRESSION_NEGATION_REMOVAL_PASS, BOOLEAN_EXPRESSION_NEGATION_REMOVAL_PASS_NAME);
		assignPassName(CLEANUP_PASS, CLEANUP_PASS_NAME);
	}
	
	/**
	 * Indicates how many times a main level pass may be applied.
	 *  
	 * @return UNLIMITED
	 */
	public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
	{
		
		// Repeated application is bounded by the transformations themselves rather than here:
		// ValidateBoundIdentifier, for example, marks each identifier valid in apply, and its
		// passesNodeCondition then rejects that node, so an unlimited pass does not revisit it.
		return QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}
	
	protected QTEAbstractTransformation.Mode getTransformationMode()
	{
		// Returns INDEXED unconditionally; nothing in this class selects a different mode.
		return QTEAbstractTransformation.Mode.INDEXED;
	}

	/**
	 * Each registration creates a fresh instance, reuses the local variable, and appends the
	 * instance to the inherited transformations collection; the order of the add calls is the
	 * registration order that the notes below rely on.
	 */
	protected void buildTransformationLibrary()
	{			
		Transformation transformation = new com.norbevia.xqe.transformation.v5.RemoveV5Expression();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.RemoveRedundantV5DataItem();
		transformations.add(transformation);

		transformation = new com.norbevia.xqe.transformation.v5.RemoveV5FilterExpression();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.RemoveV5SlicerMemberSet();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.RemoveV5MasterDetailLink();
		transformations.add(transformation);
		
		// ApplyDeMorgansLaws is given only pass 9, the boolean simplification pass;
		// transformations built without an array, such as ApplyNegationLaws, pick their passes in
		// their own constructors.
		int[] pNr = {BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.ApplyDeMorgansLaws(pNr);
		transformations.add(transformation);
		
		// Involution is placed in pass 11, the pass named for 'NOT' normalization, numbered after
		// the pass 9 simplifications and the pass 10 removal of optional filters.
		int[] pNr1 = {BOOLEAN_EXPRESSION_NEGATION_REMOVAL_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.ApplyInvolutionLaw(pNr1);
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.ApplyNegationLaws();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.ApplyAbsorptionLaws();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.ApplyRedundancyLaws();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.ApplyConsensusLaws();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.ApplyComplementarityLaws();
		transformations.add(transformation);
		
		// Registered after ApplyComplementarityLaws.
		transformation = new com.norbevia.xqe.transformation.v5.AdjustMasterDetailFilter();
		transformations.add(transformation);
		
		transformation = new OptimizeSectionedMasterDetailFilter();
		transformations.add(transformation);
		
		transformation = new TransformMasterDetailQuery();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.PropagateDataItemCustomFormatProperty();
		transformations.add(transformation);
		
		// betweenPasses holds {2, 9}, so ConvertV5BetweenToANDCondition is registered for both
		// expression expansion and boolean simplification.
		int[] betweenPasses = new int[] {EXPRESSION_EXPANSION_PASS, BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS};
		transformation = new ConvertV5BetweenToANDCondition(betweenPasses);
		transformations.add(transformation);
		
		// Note: This transformation must occur after transformation ConvertV5BetweenToANDCondition
		transformation = new com.norbevia.xqe.transformation.v5.ReplaceV5HierarchyWithV5BoundMultiPartIdentifier();
		transformations.add( transformation);
		
		// Data item references are expanded only in pass 2, one pass after BindV5ItemReferences at
		// pass 1.
		int[] passNumbersExpandDataItemRef = new int[] {EXPRESSION_EXPANSION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.ExpandDataItemReferences(passNumbersExpandDataItemRef);
		transformations.add( transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.SetParameterOrder();
		transformations.add( transformation );

		// CollectV5Parameters shares pass 7 with ValidateBoundIdentifier, which sets that pass
		// itself.
		int[] passNumbers0 = {VALIDATE_BOUND_MODEL_IDENTIFIER_PASS_NUMBER};
		transformation = new com.norbevia.xqe.transformation.v5.CollectV5Parameters(passNumbers0);
		transformations.add(transformation);
		
		// BindV5Parameter runs in pass 8, which is numbered after the coercion pass 6 and the
		// identifier validation pass 7.
		int[] passNumbers = {POST_COERCION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.BindV5Parameter(passNumbers);
		transformations.add(transformation);
		
		// A new array is allocated instead of writing 9 into the existing one, because that
		// earlier array was already handed to BindV5Parameter; overwriting it in place could move
		// BindV5Parameter from pass 8 to pass 9.
		passNumbers = new int[] {BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.BindV5ParameterWithNoDataType(passNumbers);
		transformations.add(transformation);

		// Optional filters with ignored parameters are removed in pass 10, numbered after
		// parameter binding in passes 8 and 9.
		int[] passNumbers3 = {REMOVE_OPTIONAL_FILTER_WITH_IGNORED_PARAMETERS_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.RemoveOptionalFilterWithIgnoredParameter(passNumbers3);
		transformations.add( transformation );
		
		transformation = new com.norbevia.xqe.transformation.v5.InsertV5Demo();
		transformations.add( transformation );
		
		transformation = new com.norbevia.xqe.transformation.v5.ConvertV5EdgeSuppressionToV5Suppress();
		transformations.add( transformation );
		
		transformation = new ConvertSetWithSingleMemberToMember();
		transformations.add(transformation);

		// passNumbers is again replaced by a new array, here {1}, the pass before expression
		// expansion; the same reason for a fresh array holds for every later reassignment.
		passNumbers = new int[] {BEFORE_EXPRESSION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.binding.BindV5ItemReferences(passNumbers);
		transformations.add(transformation);
	
		passNumbers = new int[] {BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.ConvertV5InRangeToCondition(passNumbers);
		transformations.add( transformation );
		
		transformation = new com.norbevia.xqe.transformation.v5.ReplaceV5BoundParameterWithParameterValue();
		transformations.add( transformation );

		transformation = new com.norbevia.xqe.transformation.v5.AddV5PropertyExpressionToV5Edge();
		transformations.add( transformation );
		
		// These coercers receive the coercion pass 6 as a single int rather than an array; the
		// argument-less coercers registered among them, such as CoerceValueExpressionIn, set their
		// passes themselves.
		transformation = new CoerceValueComparison(EXPRESSION_COERCION_PASS);
		transformations.add(transformation);

		transformation = new CoerceValueExpressionAllArgs(EXPRESSION_COERCION_PASS);
		transformations.add(transformation);
		
		transformation = new CoerceValueExpressionArg1(EXPRESSION_COERCION_PASS);
		transformations.add(transformation);

		transformation = new CoerceValueExpressionArg2(EXPRESSION_COERCION_PASS);
		transformations.add(transformation);
		
		transformation = new CoerceValueExpressionArg2Level(EXPRESSION_COERCION_PASS);
		transformations.add(transformation);
		
		transformation = new CoerceValueExpressionArgs2And3(EXPRESSION_COERCION_PASS);
		transformations.add(transformation);
		
		transformation = new CoerceValueExpressionIn();
		transformations.add(transformation);

		transformation = new CoerceTuplesForValueExpression(EXPRESSION_COERCION_PASS);
		transformations.add( transformation);
		
		transformation = new CoerceCheckToHierarchy();
		transformations.add(transformation);

		transformation = new CoerceCheckToMember();
		transformations.add(transformation);
				
		transformation = new CoerceSetExpressionAllArgs();
		transformations.add(transformation);
		
		transformation = new CoerceSetExpressionArg1();
		transformations.add(transformation);
		
		transformation = new CoerceSetExpressionArg2();
		transformations.add(transformation);

		transformation = new CoerceSetComparison();		
		transformations.add(transformation);
		
		transformation = new CoerceSetInExpression();
		transformations.add(transformation);
		
		transformation = new CoercePropertyToSetForWithinSet();
		transformations.add(transformation);

		transformation = new CoerceCaseExpressionElseArg();
		transformations.add(transformation);

		transformation = new CoerceMemberSummaryToMember();
		transformations.add(transformation);
		
		transformation = new SetV5IfExpressionDataTypeProperty();
		transformations.add(transformation);		

		transformation = new SetV5NullIfFunctionDataTypeProperty();
		transformations.add(transformation);
		
		transformation = new ConvertV5CaptionToV5RoleValue();
		transformations.add(transformation);
		
		// Both null-comparison conversions get pass 9, each through its own freshly allocated
		// array.
		passNumbers = new int[] {BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.ConvertV5EqualsNullToIsNull(passNumbers);
		transformations.add(transformation);
		
		passNumbers = new int[] {BOOLEAN_EXPRESSION_SIMPLIFICATION_PASS};
		transformation = new com.norbevia.xqe.transformation.v5.ConvertV5NotEqualsNullToNotIsNull(passNumbers);
		transformations.add(transformation);
		
		// must precede CoerceCaptionOfLevelEqualOrInCaptionOfMember
		transformation = new com.norbevia.xqe.transformation.v5.ReplaceDataItemRollupAggregateWithReferencedDataItemRollupAggregate();
		transformations.add(transformation);
		
		// must follow ReplaceDataItemRollupAggregateWithReferencedDataItemRollupAggregate
		transformation = new CoerceCaptionOfLevelEqualOrInCaptionOfMember();
		transformations.add(transformation);
		
		// The clone gives ConvertV5BetweenToV5In its own copy of {2, 9}, so the two BETWEEN
		// conversions are registered for the same passes without sharing one array object.
		int[] betweenPasses2 = betweenPasses.clone();
		transformation = new ConvertV5BetweenToV5In(betweenPasses2);
		transformations.add(transformation);

		transformation = new SetV5DataItemIsProjected();
		transformations.add(transformation);
		
		// ValidateBoundIdentifier targets only bound model identifier nodes in pass 7. Outside a
		// Moser metadata connection, it raises PLN_InvalidExpressionInItem for an identifier that
		// has no data type, fewer than three name parts, and metadata that is neither a shortcut
		// nor Moser base metadata; in every case that does not throw, it marks the identifier
		// valid.
		transformation = new ValidateBoundIdentifier();
		transformations.add(transformation);
		
		transformation = new RefineSummarize();
		transformations.add( transformation );

		transformation = new RemoveDMRSlicerOnLevel();
		transformations.add( transformation );
		
		transformation = new ConvertDMRSlicerToDetailFilter();
		transformations.add( transformation );

		transformation = new ValidateV5QueryWithVuns();
		transformations.add( transformation );

		transformation = new ConvertSimpleVUNSetToDetailFilter();
		transformations.add( transformation );

		// ConvertVUNToLiteral runs only in pass 5, the post-expansion pass, with its pass array
		// built inline.
		transformation = new ConvertVUNToLiteral(new int[]{POST_EXPRESSION_EXPANSION_PASS});
		transformations.add( transformation );
		
        transformation = new ConvertDMRMemberSortToV5OrderFunction();
        transformations.add( transformation );
        
		transformation = new RemoveCopiesOfMasterDetailWindowNodes();
		transformations.add( transformation );
		
		transformation = new CopySolveOrderFromQRDToDataItem();
		transformations.add( transformation );
		
		transformation = new SplitFilterAtAND();
		transformations.add( transformation );
		
		transformation = new ValidateComparisonFunctionDataTypes();
		transformations.add( transformation);
		
		transformation = new ReplaceV5SetWithHierarchyMembersForMasterDetailQuery();
		transformations.add( transformation );
		
		transformation = new com.norbevia.xqe.transformation.v5.ConvertV5DataItemSortToV5ValueSetSort();
		transformations.add(transformation);
		
		transformation = new com.norbevia.xqe.transformation.v5.DetectInvalidV5DataItemWithAggNotApplicable();
		transformations.add(transformation);
		
		transformation = new TranslateV5LookupFunction();
		transformations.add(transformation);
		
		transformation = new ReSetParentMasterDetailLink();
		transformations.add(transformation);

		transformation = new RemoveV5DataItemCreatedForModelCalculation();
		transformations.add(transformation);
		
		transformation = new BindV5RoleValue();
		transformations.add(transformation);
		
		transformation = new ValidateWithinDetailClause();
		transformations.add( transformation);

		transformation = new ValidateV5DetailFilterExpIsBoolean();
		transformations.add( transformation );

		transformation = new ConvertV5ContainsToV5PeriodPredicate();
		transformations.add( transformation );

		// This is the last registration; a transformation added after this line is appended at the
		// end of the collection.
		transformation = new AdjustModFilterLiteralType();
		transformations.add( transformation );
 	}

}

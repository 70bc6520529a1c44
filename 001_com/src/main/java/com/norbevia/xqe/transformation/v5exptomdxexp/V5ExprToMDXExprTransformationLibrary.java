/*
 * Gathers the rules that rewrite V5 expression nodes into Norbevia MDX nodes into one library, and
 * names the five passes, numbered 0 through 4, that the library spans. The constructor gives
 * TransformationLibrary the caller's starting pass and HIGHEST_PASS_NUMBER, then labels each pass
 * number with a display name. buildTransformationLibrary creates one new instance of each rule
 * class and adds it to the inherited transformations collection, reusing a single local variable
 * for every add. getApplicableIterations answers UNLIMITED for the whole library. Rule classes
 * named without an import resolve to this same package, so the list mixes same-package rules with
 * rules from other packages.
 */
package com.norbevia.xqe.transformation.v5exptomdxexp;

import com.norbevia.xqe.transformation.olap.edgemapping.RecordReportEdgeHierarchies;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.query.engine.TransformationLibrary;
import com.norbevia.xqeqte.QTEAbstractTransformation;
import com.norbevia.xqe.transformation.v5.normalization.CreateEmptyRowDecoForEmptyHeaderFooter;
import com.norbevia.xqe.transformation.v5.normalization.RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter;
import com.norbevia.xqe.transformation.v5.validate.ValidateMemberDetailFilters;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMemberInValueSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMemberInValueSetComplexSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMemberInValueSetHiddenSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMemberInValueSetSimpleSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMemberInValueSetTopMost;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMemberSiblingInSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMemberSiblingInTuple;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMembersInDetailGroupBody;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMembersInSummary1ArgCase1;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMembersInSummary1ArgCase2;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMembersInSummary1ArgCase3;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToCalculatedMembersInSummary2Arg;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToMeasureCalculatedMemberInValueSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.AssignHierarchyToNonProjectedCalculatedMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.DetectCalcMembersWithShellHiearchy;
import com.norbevia.xqe.transformation.v5exptomdxexp.assignhierarchytocalc.NormalizedCalcGroup;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ExpandNamedSetBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceBoundMemberUniqueName;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceNamedSetBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplaceProjectedPropertyBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5exptomdxexp.binding.ReplacePropertyBoundMultiPartIdentifier;
import com.norbevia.xqe.transformation.v5exptomdxexp.for_clause.ValidateForClauseDataItems;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5AncestorToMDXAncestor;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5AncestorsToMDXAncestors;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ChildrenToMDXChildren;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ClosingPeriodToMDXClosingPeriod;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5CousinToMDXCousin;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5CurrentMemberToMDXCurrentMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5DefaultMemberToMDXDefaultMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5DescendantsToCogMDXConstruct;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5EmptySetToCogMDXEmptySet;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ExceptToMDXExcept;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5FilterToMDXFilter;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5FirstChildToMDXFirstChild;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5FirstFromSetToMDXHead;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5FirstSiblingToMDXFirstSibling;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5GenerateToMDXGenerate;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5HeadToMDXHead;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5HierarchizeToMDXHierarchize;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5HierarchyToMDXBaseHierarchy;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5IfExpressionToMDXIIF;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5IntersectToMDXIntersect;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5IsEmptyToMDXIsEmpty;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5IsNullToMDXIsEmpty;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ItemFunctionToMDXSetItemFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LagToMDXLag;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LastChildToMDXLastChild;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LastPeriodsToMDXLastPeriods;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LastSiblingToMDXLastSibling;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LeadToMDXLead;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LevelToMDXLevel;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LevelsToMDXLevels;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LinkMemberFunctionToMDXLinkMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5LiteralValueToMDXConstant;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5MemberAnalyticFunctionsToMDXExpressions;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5MemberForecastToMDXForecast;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5MembersToMDXMembers;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5NestedSetToMDXConstruct;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5NextMemberToMDXNextMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5OpeningPeriodToMDXOpeningPeriod;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5OrderToMDXOrder;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5OrdinalToMDXOrdinal;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ParallelPeriodToMDXParallelPeriod;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ParentToMDXParent;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5PeriodsToDateToMDXPeriodsToDate;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5PrevMemberToMDXPrevMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5RemainderSetToMDXHead;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5RootMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5RootMembersToMDXMembers;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ScalarFunctionToCogMDXScalarFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5SetToMDXSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5SiblingsToMDXSiblings;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5StartsContainsEndsToMDXComparisonOperator;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5StringFunctionToMDXStringFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5SubsetToMDXSubset;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5TailToMDXTail;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5TimeToDateFunctionToMDXTimeToDateFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5TopAndBottomToMDXTopAndBottom;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5TupleToCogMDXTuple;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5UnionToMDXUnion;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5UniqueToMDXDistinct;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ValuePropertyToMDXCellProperties;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.ConvertV5ValueToMDXValue;
import com.norbevia.xqe.transformation.v5exptomdxexp.function.todeprecate.ConvertV5CaseWhenToMDXIIF;
import com.norbevia.xqe.transformation.v5exptomdxexp.handlingreplicas.RemoveReplicasFromGroupBodyHeaderFooter;
import com.norbevia.xqe.transformation.v5exptomdxexp.msas2000.ConvertPropertyTypes;
import com.norbevia.xqe.transformation.v5exptomdxexp.provider.sapbw.AddSAPBusinessKey;
import com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation.UpdateRSAPIDataTypeForListCountSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation.UpdateRSAPIDataTypeForReportSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation.UpdateRSAPIDataTypeUsageProjectedDataItem;
import com.norbevia.xqe.transformation.v5exptomdxexp.rsapicompensation.ValidateDetailFlagOnProjectedDataItem;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.CollapseV5ValueSummaryFunctionOnValueExpression;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertMultipleWithinSetOperandsToSingleSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5GroupHeaderFooterToCogMDXReportSummaries;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5GroupHeaderFooterToLocalProcessing;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5ValueCountFunctionToMDXCount;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5ValueSetToCogMDXReportSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5ValueSummaryFunctionToMDXSummaryFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5WithinAggregateSummaryFunctionToMDXSummaryFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5WithinDetailSummaryFunctionToMDXSummaryFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5WithinSetCountToMDXCount;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.ConvertV5WithinSetSummaryFunctionToMDXSummaryFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.DropHierarchyDecorationsWhenNotRequired;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.DropMeasureHierarchyFromReportSummaryContext;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.DropNonProjPropertyToRelatedSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.DropReportSummaryExpressionsWithinReportSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.HandleSummarizedNumericPropery;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.HandleSummaryAndDetailUnderSiblingDefaultMembers;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.IdentifyV5GroupHeaderFooterTypes;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.IdentifyV5SummaryTypeforLocalSummary;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.InsertErrorCellListUpdateDecoration;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.RemoveIsReportSummaryOnV5ValueSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.SetExplicitWithinClauseForV5WithinDetailSummaryFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.V5ConvertV5WithinDetailCountToMDXSummaryFunction;
import com.norbevia.xqe.transformation.v5exptomdxexp.summary.todeprecate.ConvertMultipleWithinSetOperandsFromSameHierToSingleSet;
import com.norbevia.xqe.transformation.v5exptomdxexp.todeprecate.ConvertSetReportMeasureOnSingleMember;
import com.norbevia.xqe.transformation.v5exptomdxexp.todeprecate.ConvertV5RoundWithSingleParameterToMDXRound;
import com.norbevia.xqe.transformation.v5exptomdxexp.todeprecate.ReplaceSetOrMemberComparedToString;
import com.norbevia.xqe.transformation.v5exptomdxexp.validation.ValidateCogMDXSlicerExpressions;
import com.norbevia.xqe.transformation.v5exptomdxexp.validation.ValidateIfInThenElse;
import com.norbevia.xqe.transformation.v5exptomdxexp.validation.ValidateSecondArgForV5RoleValueFunction;
import com.norbevia.xqe.transformation.v5tocogmdx.UnableToConvertCogMDXEqNeqToCogMDXIn;

/**
 * Declared final, so a new rule is added by editing buildTransformationLibrary here rather than by
 * subclassing and overriding it.
 */
public final class V5ExprToMDXExprTransformationLibrary extends TransformationLibrary
{
	/**
	 * Bottom of the pass range. VALIDATION_PASS_NUMBER is defined as this value, so both are 0,
	 * and renumbering this constant moves the validation pass with it.
	 */
	public static final int LOWEST_PASS_NUMBER = 0;
	public static final int VALIDATION_PASS_NUMBER = LOWEST_PASS_NUMBER;
	public static final String VALIDATION_PASS_NAME = "Validate V5 Nodes";
	/**
	 * The pass numbers run 0 through 4 with no gaps: validation 0, identifiers 1, general 2, RSAPI
	 * data types 3, finalize 4. Each number has a matching name constant, and the constructor
	 * pairs the two.
	 */
	public static final int IDENTIFIERS_TO_MDX_PASS_NUMBER = 1;
	public static final String IDENTIFIERS_TO_MDX_PASS_NAME = "Identifiers To MDX Nodes";
	public static final int GENERAL_PASS_NUMBER = 2;
	public static final String GENERAL_PASS_NAME = "V5 Expression to Norbevia MDX";
	/**
	 * This is a pass number even though it has no _PASS_NUMBER suffix like the others. The
	 * constructor passes it to assignPassName the same way as the rest.
	 */
	public static final int UPDATE_RSAPI_DATATYPE = 3;
	public static final String UPDATE_RSAPI_DATATYPE_PASS_NAME = "Update RSAPI Data Types";
	/**
	 * Derived rather than written out: UPDATE_RSAPI_DATATYPE + 1 gives 3 + 1 = 4. This pass
	 * therefore always directly follows the RSAPI data type pass, and renumbering pass 3 shifts it
	 * too.
	 */
	public static final int POST_ASSIGN_HIERARCHY_TO_CALC_PASS_NUMBER = UPDATE_RSAPI_DATATYPE + 1;
	public static final String POST_ASSIGN_HIERARCHY_TO_CALC_PASS_NAME = "Finalize Norbevia MDX Edge";
	/**
	 * Top of the range handed to the superclass. It is tied to the finalize pass, so it evaluates
	 * to 4. A pass added after the finalize pass needs this constant moved to the new number;
	 * otherwise that number lies above the upper bound given to super.
	 */
	public static final int HIGHEST_PASS_NUMBER = POST_ASSIGN_HIERARCHY_TO_CALC_PASS_NUMBER;
	
	/**
	 * Instantiates a new v5 expr to mdx expr transformation library.
	 * @param startingPassNumber the starting pass number
	 */
	public V5ExprToMDXExprTransformationLibrary(int startingPassNumber)
	{
		// Java requires the superclass call to come first in a constructor, so the range
		// (startingPassNumber up to 4) is fixed before any pass gets a name. This constructor does
		// not check that startingPassNumber falls within 0 to 4.
		super(startingPassNumber,HIGHEST_PASS_NUMBER);

		// Names every pass from 0 to 4 exactly once. VALIDATION_PASS_NUMBER is used for pass 0
		// because it equals LOWEST_PASS_NUMBER. A new pass constant needs its own assignPassName
		// call here to receive a name.
		assignPassName(VALIDATION_PASS_NUMBER, VALIDATION_PASS_NAME);
		assignPassName(IDENTIFIERS_TO_MDX_PASS_NUMBER, IDENTIFIERS_TO_MDX_PASS_NAME);
		assignPassName(GENERAL_PASS_NUMBER, GENERAL_PASS_NAME);
		assignPassName(UPDATE_RSAPI_DATATYPE, UPDATE_RSAPI_DATATYPE_PASS_NAME);
		assignPassName(POST_ASSIGN_HIERARCHY_TO_CALC_PASS_NUMBER, POST_ASSIGN_HIERARCHY_TO_CALC_PASS_NAME);
	}
	
	/**
	 * Gets the applicable iterations for this QTE library.
	 * Generally, we will run the library until there is no change in the query engine before proceeding to the next pass.
	 * @return the applicable iterations
	 */
	@Override
	public QTEAbstractTransformation.ApplicableIterations getApplicableIterations()
	{
		// Returns the same enum constant on every call. The answer does not vary with the pass
		// being run or the query being transformed.
		return QTEAbstractTransformation.ApplicableIterations.UNLIMITED;
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.xqe.query.engine.QTETransformationLibrary#buildTransformationLibrary()
	 */
	@Override
	protected void buildTransformationLibrary()
	{
		// One local reference is reassigned for every rule. Each assignment creates a fresh
		// instance right before it is added, so no instance object is shared between two adds,
		// even when the same class appears twice in the list.
		Transformation transformation;

		// Set and member functions (filter, members, time-to-date, head, tail, children, top and
		// bottom, set, ancestors, intersect, generate, except, hierarchize, union, siblings) each
		// get their own conversion class, and all of them come from the function subpackage.
		transformation = new ConvertV5FilterToMDXFilter();
		transformations.add(transformation);
		transformation = new ConvertV5MembersToMDXMembers();
		transformations.add(transformation);
		transformation = new ConvertV5TimeToDateFunctionToMDXTimeToDateFunction();
		transformations.add(transformation);
		transformation = new ConvertV5HeadToMDXHead();
		transformations.add(transformation);
		transformation = new ConvertV5TailToMDXTail();
		transformations.add(transformation);
		transformation = new ConvertV5ChildrenToMDXChildren();
		transformations.add(transformation);
		transformation = new ConvertV5TopAndBottomToMDXTopAndBottom();
		transformations.add(transformation);
		transformation = new ConvertV5SetToMDXSet();
		transformations.add(transformation);
		transformation = new ConvertV5AncestorsToMDXAncestors();
		transformations.add(transformation);
		transformation = new ConvertV5IntersectToMDXIntersect();
		transformations.add(transformation);
		transformation = new ConvertV5GenerateToMDXGenerate();
		transformations.add(transformation);
		transformation = new ConvertV5ExceptToMDXExcept();
		transformations.add(transformation);
		transformation = new ConvertV5HierarchizeToMDXHierarchize();
		transformations.add(transformation);
		transformation = new ConvertV5UnionToMDXUnion();
		transformations.add(transformation);
		transformation = new ConvertV5SiblingsToMDXSiblings();
		transformations.add(transformation);
		// ConvertV5ComparisonOperatorToMDXComparisonOperator has no import, so Java resolves it in
		// this class's own package, com.norbevia.xqe.transformation.v5exptomdxexp. Moving this
		// library to another package would need imports added for it and for every other
		// unimported rule in the list.
		transformation = new ConvertV5ComparisonOperatorToMDXComparisonOperator();
		transformations.add(transformation);
		
		// The IN conversion and the detail-filter EqNeq-to-IN conversion are same-package classes
		// registered side by side. UnableToConvertCogMDXEqNeqToCogMDXIn, which comes from the
		// v5tocogmdx package and is registered much later, uses the same EqNeqToCogMDXIn naming.
		transformation = new ConvertV5InToCogMDXIn();
		transformations.add(transformation);
		transformation = new ConvertDetailFilterCogMDXEqNeqToCogMDXIn();
		transformations.add(transformation);
		
		// Literal values get their own rule here. A separate class, ConvertV5LiteralNullToMDXNull,
		// is registered later beside the IsNull and IsEmpty conversions.
		transformation = new ConvertV5LiteralValueToMDXConstant();
		transformations.add(transformation);
		
		// Time-series and member-navigation functions follow, again one class per V5 function and
		// all from the function subpackage. ConvertV5AncestorToMDXAncestor in this block is a
		// different class from ConvertV5AncestorsToMDXAncestors registered above: there is one
		// rule for the singular form and one for the plural.
		transformation = new ConvertV5ParallelPeriodToMDXParallelPeriod();
		transformations.add(transformation);
		transformation = new ConvertV5ParentToMDXParent();
		transformations.add(transformation);
		transformation = new ConvertV5LastPeriodsToMDXLastPeriods();
		transformations.add(transformation);
		transformation = new ConvertV5PeriodsToDateToMDXPeriodsToDate();
		transformations.add(transformation);
		transformation = new ConvertV5CousinToMDXCousin();
		transformations.add(transformation);
		transformation = new ConvertV5LevelToMDXLevel();
		transformations.add(transformation);
		transformation = new ConvertV5LevelsToMDXLevels();
		transformations.add(transformation);
		transformation = new ConvertV5LeadToMDXLead();
		transformations.add(transformation);
		transformation = new ConvertV5LagToMDXLag();
		transformations.add(transformation);
		transformation = new ConvertV5OpeningPeriodToMDXOpeningPeriod();
		transformations.add(transformation);
		transformation = new ConvertV5ClosingPeriodToMDXClosingPeriod();
		transformations.add(transformation);
		transformation = new ConvertV5FirstChildToMDXFirstChild();
		transformations.add(transformation);
		transformation = new ConvertV5LastChildToMDXLastChild();
		transformations.add(transformation);
		transformation = new ConvertV5ValueToMDXValue();
		transformations.add(transformation);
		transformation = new ConvertV5NextMemberToMDXNextMember();
		transformations.add(transformation);
		transformation = new ConvertV5PrevMemberToMDXPrevMember();
		transformations.add(transformation);
		transformation = new ConvertV5FirstSiblingToMDXFirstSibling();
		transformations.add(transformation);
		transformation = new ConvertV5LastSiblingToMDXLastSibling();
		transformations.add(transformation);
		transformation = new ConvertV5DefaultMemberToMDXDefaultMember();
		transformations.add(transformation);
		transformation = new ConvertV5CurrentMemberToMDXCurrentMember();
		transformations.add(transformation);
		transformation = new ConvertV5AncestorToMDXAncestor();
		transformations.add(transformation);
		transformation = new ConvertV5ItemFunctionToMDXSetItemFunction();
		transformations.add(transformation);
		// These two report-summary drop rules come from the summary subpackage but are placed
		// among the function conversions rather than with the other summary rules further down.
		transformation = new DropMeasureHierarchyFromReportSummaryContext();
		transformations.add(transformation);
		transformation = new DropReportSummaryExpressionsWithinReportSummary();
		transformations.add(transformation);
		
		// Also from the summary subpackage, registered on its own between the report-summary drops
		// and the current-measure conversion.
		transformation = new DropHierarchyDecorationsWhenNotRequired();
		transformations.add(transformation);

		// ConvertV5CurrentMeasureToCubeCurrentMeasure and the next rule,
		// ConvertV5MemberToMDXCalculatedMember, are same-package classes, unlike the
		// function-subpackage conversions around them.
		transformation = new ConvertV5CurrentMeasureToCubeCurrentMeasure();
		transformations.add(transformation);

		transformation = new ConvertV5MemberToMDXCalculatedMember();
		transformations.add(transformation);
		
		// Tuples and scalar functions convert to CogMDX-named targets through function-subpackage
		// rules, while most function rules above name an MDX target instead.
		transformation = new ConvertV5TupleToCogMDXTuple();
		transformations.add(transformation);
				
		transformation = new ConvertV5ScalarFunctionToCogMDXScalarFunction();
		transformations.add(transformation);
		
		// Nested sets, root members, descendants and ordering come from the function subpackage.
		// ConvertV5NumericOpToMDXNumericOp and ConvertV5LogicalOperatorToMDXLogicalOperator are
		// unimported and so resolve to this package.
		transformation = new ConvertV5NestedSetToMDXConstruct();
		transformations.add(transformation);
		transformation = new ConvertV5RootMembersToMDXMembers();
		transformations.add(transformation);
		transformation = new ConvertV5NumericOpToMDXNumericOp();
		transformations.add(transformation);
		transformation = new ConvertV5LogicalOperatorToMDXLogicalOperator();
		transformations.add(transformation);
		transformation = new ConvertV5DescendantsToCogMDXConstruct();
		transformations.add(transformation);
		transformation = new ConvertV5OrderToMDXOrder();
		transformations.add(transformation);
		
		// RecordReportEdgeHierarchies is imported from the olap.edgemapping package, outside
		// v5exptomdxexp. It is registered just before CreateMDQueryAxis and
		// RemoveV5EdgeGroupNodes, which are both same-package classes.
		transformation = new RecordReportEdgeHierarchies();
		transformations.add(transformation);
		transformation = new CreateMDQueryAxis();
		transformations.add(transformation);
		transformation = new RemoveV5EdgeGroupNodes();
		transformations.add(transformation);
		
		// Value sets have two separate conversion rules, one to a CogMDX group and one to a CogMDX
		// nest. The replica-removal rule from the handlingreplicas subpackage is registered
		// between them, and DropV5ValueSetOnCogMDXNest follows the nest rule.
		transformation = new ConvertV5ValueSetToCogMDXGroup();
		transformations.add(transformation);
		// A group body item that its value set's own set already yields (the crosstab row's
		// member) is dropped as a replica, so the value set can become a group.
		transformation = new RemoveReplicasFromGroupBodyHeaderFooter();
		transformations.add(transformation);
		transformation = new ConvertV5ValueSetToCogMDXNest();
		transformations.add(transformation);
		transformation = new DropV5ValueSetOnCogMDXNest();
		transformations.add(transformation);
		// Bound multi-part identifier rules come from the binding subpackage, in plain,
		// projected-property, property and named-set forms. The named-set form has both an Expand
		// rule and a Replace rule, registered in that order, and bound member unique names follow.
		transformation = new ReplaceBoundMultiPartIdentifier();
		transformations.add(transformation);
		transformation = new ReplaceProjectedPropertyBoundMultiPartIdentifier();
		transformations.add(transformation);
		transformation = new ReplacePropertyBoundMultiPartIdentifier();
		transformations.add(transformation);
		transformation = new ExpandNamedSetBoundMultiPartIdentifier();
		transformations.add(transformation);
		transformation = new ReplaceNamedSetBoundMultiPartIdentifier();
		transformations.add(transformation);
		transformation = new ReplaceBoundMemberUniqueName();
		transformations.add(transformation);
		// The three sort rules (value-set sort to TNode sort, sort item removal, local sort) are
		// all unimported same-package classes.
		transformation = new ConvertV5ValueSetSortToTNodeSort();
		transformations.add(transformation);
		transformation = new RemoveSortItems();
		transformations.add(transformation);
		transformation = new ConvertLocalSortToXV5Sort();
		transformations.add(transformation);
		
		// Both IsNull and IsEmpty map to MDX IsEmpty, each through its own class from the function
		// subpackage.
		transformation = new ConvertV5IsNullToMDXIsEmpty();
		transformations.add(transformation);
		
		transformation = new ConvertV5IsEmptyToMDXIsEmpty();
		transformations.add(transformation);
		
		transformation = new ConvertV5LiteralNullToMDXNull();
		transformations.add(transformation);
		
		// Calculated-member hierarchy rules from the assignhierarchytocalc subpackage, split by
		// where the calculated member appears: detail group body, value set, simple summary,
		// top-most, one-argument summary cases 1 to 3, two-argument summary, complex summary, and
		// measure calculated members. More rules from the same subpackage are registered further
		// down the list rather than in this block.
		transformation = new AssignHierarchyToCalculatedMembersInDetailGroupBody();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMemberInValueSet();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMemberInValueSetSimpleSummary();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMemberInValueSetTopMost();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMembersInSummary1ArgCase1();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMembersInSummary1ArgCase2();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMembersInSummary1ArgCase3();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMembersInSummary2Arg();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMemberInValueSetComplexSummary();
		transformations.add(transformation);
		transformation = new AssignHierarchyToMeasureCalculatedMemberInValueSet();
		transformations.add(transformation);

		// The within-detail and within-aggregate summary conversions come from the summary
		// subpackage, with DropNonProjPropertyToRelatedSet between them. The within-detail count
		// rule is named V5ConvertV5WithinDetailCountToMDXSummaryFunction, with the extra V5
		// prefix.
		transformation = new ConvertV5WithinDetailSummaryFunctionToMDXSummaryFunction();
		transformations.add(transformation);
		
		transformation = new DropNonProjPropertyToRelatedSet();
		transformations.add(transformation);
		
		transformation = new ConvertV5WithinAggregateSummaryFunctionToMDXSummaryFunction();
		transformations.add(transformation);

		transformation = new  V5ConvertV5WithinDetailCountToMDXSummaryFunction();
		transformations.add(transformation);
		
		// The value-set-to-report-summary rule is a separate class from the value-set group and
		// nest rules registered earlier.
		transformation = new ConvertV5ValueSetToCogMDXReportSummary();
		transformations.add(transformation);
		
		// Role values have two same-package rules: one produces MDX properties and one produces a
		// TNode projected property. ValidateSecondArgForV5RoleValueFunction, from the validation
		// subpackage, is registered much later.
		transformation = new ConvertV5RoleValueToMDXProperties();
		transformations.add(transformation);
		transformation = new ConvertV5RoleValueToTNodePrjProperty();
		transformations.add(transformation);
		
		// From the summary subpackage, registered just ahead of the two group header and footer
		// conversions.
		transformation = new InsertErrorCellListUpdateDecoration();
		transformations.add(transformation);
		
		// Group headers and footers have two conversions: to Norbevia MDX report summaries and to
		// local processing. IdentifyV5GroupHeaderFooterTypes, registered later, is in the same
		// family.
		transformation = new ConvertV5GroupHeaderFooterToCogMDXReportSummaries();
		transformations.add(transformation);
		transformation = new ConvertV5GroupHeaderFooterToLocalProcessing();
		transformations.add(transformation);

		
		// AddAxisDimensionProperties and ConvertV5BoundParameterToMDXParameter are unimported
		// same-package classes.
		transformation = new AddAxisDimensionProperties();
		transformations.add(transformation);
		
		transformation = new ConvertV5BoundParameterToMDXParameter();
		transformations.add(transformation);
		
		// Both the first-from-set and the remainder-set V5 functions map to MDX Head, each through
		// its own function-subpackage class.
		transformation = new ConvertV5FirstFromSetToMDXHead();
		transformations.add(transformation);
		
		transformation = new ConvertV5RemainderSetToMDXHead();
		transformations.add(transformation);

		// Starts, contains and ends become MDX comparison operators. Other string functions have
		// their own rule on the next add.
		transformation = new ConvertV5StartsContainsEndsToMDXComparisonOperator();
		transformations.add(transformation);
		
		transformation = new ConvertV5StringFunctionToMDXStringFunction();
		transformations.add(transformation);
		
		// The hierarchy function converts to an MDX base hierarchy through a function-subpackage
		// rule.
		transformation = new ConvertV5HierarchyToMDXBaseHierarchy();
		transformations.add(transformation);
		
		// Within-set summary and within-set count each have their own summary-subpackage class.
		transformation = new ConvertV5WithinSetSummaryFunctionToMDXSummaryFunction();
		transformations.add(transformation);
		
		transformation = new ConvertV5WithinSetCountToMDXCount();
		transformations.add(transformation);
		
		// Two rules merge multiple within-set operands into a single set. The second one comes
		// from the summary.todeprecate subpackage and is still registered.
		transformation = new ConvertMultipleWithinSetOperandsToSingleSet();
		transformations.add(transformation);
		transformation = new ConvertMultipleWithinSetOperandsFromSameHierToSingleSet();
		transformations.add(transformation);

		// TransformNonDetailGroupBodyValue is a same-package class. A different class,
		// TransformNonDetailGroupBodyItems, is registered near the end of the list.
		transformation = new TransformNonDetailGroupBodyValue();
		transformations.add(transformation);
		
		transformation = new ConvertV5InExpressionOnPropertyToMDX();
		transformations.add(transformation);

		// ConvertV5ForClause resolves to this package. ValidateForClauseDataItems, from the
		// for_clause subpackage, is registered much later.
		transformation = new ConvertV5ForClause();
		transformations.add(transformation);
		
		// Member analytic functions and member forecast each have a function-subpackage rule.
		transformation = new ConvertV5MemberAnalyticFunctionsToMDXExpressions();
		transformations.add(transformation);
		
		transformation = new ConvertV5MemberForecastToMDXForecast();
		transformations.add(transformation);
		
		
		// Value properties convert to MDX cell properties. The summary-subpackage rule that
		// follows is named HandleSummarizedNumericPropery, spelled as it stands.
		transformation = new ConvertV5ValuePropertyToMDXCellProperties();
		transformations.add(transformation);
		
		transformation = new HandleSummarizedNumericPropery();
		transformations.add(transformation);

		// V5 if expressions become MDX IIF here. ConvertV5CaseWhenToMDXIIF, from the
		// function.todeprecate subpackage, also targets IIF and is registered later, after
		// ValidateIfInThenElse.
		transformation = new ConvertV5IfExpressionToMDXIIF();
		transformations.add(transformation);
		
		// A further assignhierarchytocalc rule, for calculated members that are not projected,
		// registered apart from the block of hierarchy rules above.
		transformation = new AssignHierarchyToNonProjectedCalculatedMember();
		transformations.add(transformation);

		transformation = new CollapseV5ValueSummaryFunctionOnValueExpression();
		transformations.add(transformation);
		
		// CreateCogMDXDefaultMeasure is a same-package class.
		// ConvertSetReportMeasureOnSingleMember comes from the todeprecate subpackage.
		transformation = new CreateCogMDXDefaultMeasure();
		transformations.add(transformation);
		
		transformation = new ConvertSetReportMeasureOnSingleMember();
		transformations.add(transformation);
		
		// Rules from the rsapicompensation subpackage. This method never passes a pass number to
		// add, so which pass these rules join, including UPDATE_RSAPI_DATATYPE, is not decided
		// here.
		transformation = new UpdateRSAPIDataTypeUsageProjectedDataItem();
		transformations.add(transformation);
		
		transformation = new ValidateDetailFlagOnProjectedDataItem();
		transformations.add(transformation);

		// Empty set, ordinal, subset, unique (to MDX Distinct) and root member each have a
		// function-subpackage rule.
		transformation = new ConvertV5EmptySetToCogMDXEmptySet();
		transformations.add(transformation);
		
		transformation = new ConvertV5OrdinalToMDXOrdinal();
		transformations.add(transformation);
		
		transformation = new ConvertV5SubsetToMDXSubset();
		transformations.add(transformation);
		
		transformation = new ConvertV5UniqueToMDXDistinct();
		transformations.add(transformation);
		
		transformation = new ConvertV5RootMember();
		transformations.add(transformation);
		
		// The two remaining rsapicompensation rules cover list count summaries and report
		// summaries.
		transformation = new UpdateRSAPIDataTypeForListCountSummary();
		transformations.add(transformation);
		
		transformation = new UpdateRSAPIDataTypeForReportSummary();
		transformations.add(transformation);
		
		// Value summary functions and value count functions each have their own summary-subpackage
		// conversion.
		transformation = new ConvertV5ValueSummaryFunctionToMDXSummaryFunction();
		transformations.add(transformation);
		
		transformation = new ConvertV5ValueCountFunctionToMDXCount();
		transformations.add(transformation);
		
		transformation = new CollapseV5ValueSummaryFunctionOnValueExpression();
		transformations.add(transformation);
		
		// Both of these rules come from the todeprecate subpackage and are still registered.
		transformation = new ReplaceSetOrMemberComparedToString();
		transformations.add(transformation);
		
		transformation = new ConvertV5RoundWithSingleParameterToMDXRound();
		transformations.add(transformation);
		
		// ApplyMetaDataQueryGroupNesting resolves to this package. LinkMember comes from the
		// function subpackage.
		transformation = new ApplyMetaDataQueryGroupNesting();
		transformations.add(transformation);
		
		transformation = new ConvertV5LinkMemberFunctionToMDXLinkMember();
		transformations.add(transformation);
		
		// A validation-subpackage rule added among conversions. Validation and conversion rules
		// share the one transformations collection.
		transformation = new ValidateCogMDXSlicerExpressions();
		transformations.add(transformation);
		
		// Imported from the provider.sapbw subpackage. It is registered alongside rules for every
		// provider, because the add call here takes no provider argument.
		transformation = new AddSAPBusinessKey();
		transformations.add(transformation);

		// Two summary-subpackage rules: one handles summary and detail under sibling default
		// members, and one sets an explicit within clause on within-detail summary functions.
		transformation = new HandleSummaryAndDetailUnderSiblingDefaultMembers();
		transformations.add(transformation);
		
		transformation = new SetExplicitWithinClauseForV5WithinDetailSummaryFunction();
		transformations.add(transformation);

		// AddGroupBodyMeasureTuples is an unimported same-package class.
		transformation = new AddGroupBodyMeasureTuples();
		transformations.add(transformation);
		// A non-detail group body value group takes its complete tuple once its group body
		// measure tuples are gone (the rule waits on AddGroupBodyMeasureTuples).
		transformation = new AddCompleteTupleToNonDetailGroupBodyValue();
		transformations.add(transformation);
	
		// RemoveIsReportSummaryOnV5ValueSet comes from the summary subpackage. The range-set
		// conversion after it resolves to this package.
		transformation = new RemoveIsReportSummaryOnV5ValueSet();
		transformations.add(transformation);

		transformation = new ConvertV5RangeSetToMDXRangeSet();
		transformations.add(transformation);
		
		// From the assignhierarchytocalc subpackage. The name is spelled
		// DetectCalcMembersWithShellHiearchy as it stands.
		transformation = new DetectCalcMembersWithShellHiearchy();
		transformations.add(transformation);
		
		transformation = new ValidateForClauseDataItems();
		transformations.add(transformation);

		transformation = new IdentifyV5GroupHeaderFooterTypes();
		transformations.add(transformation);

		// Comes from the summary subpackage, like the group header and footer identification rule
		// registered just before it.
		transformation = new IdentifyV5SummaryTypeforLocalSummary();
		transformations.add(transformation);
		
		// RemoveTNodeProjectedPropertyInCalc resolves to this package. ConvertPropertyTypes is
		// imported from the msas2000 subpackage.
		transformation = new RemoveTNodeProjectedPropertyInCalc();
		transformations.add(transformation);
		
		transformation = new ConvertPropertyTypes();
		transformations.add(transformation);
		
		// Imported from the v5tocogmdx package, outside v5exptomdxexp.
		transformation = new UnableToConvertCogMDXEqNeqToCogMDXIn();
		transformations.add(transformation);
		
		transformation = new ValidateSecondArgForV5RoleValueFunction();
		transformations.add(transformation);
		
		// The last assignhierarchytocalc rules cover calculated-member siblings in tuples and sets
		// and value sets with a hidden summary.
		transformation = new AssignHierarchyToCalculatedMemberSiblingInTuple();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMemberSiblingInSet();
		transformations.add(transformation);
		transformation = new AssignHierarchyToCalculatedMemberInValueSetHiddenSummary();
		transformations.add(transformation);
		
		// From the validation subpackage. It is registered between the if-expression conversion
		// above and the case-when conversion that follows.
		transformation = new ValidateIfInThenElse();
		transformations.add(transformation);
		
		transformation = new ConvertV5CaseWhenToMDXIIF();
		transformations.add(transformation);

		// NormalizedCalcGroup also comes from the assignhierarchytocalc subpackage.
		transformation = new NormalizedCalcGroup();
		transformations.add(transformation);
		
		transformation = new TransformNonDetailGroupBodyItems();
		transformations.add(transformation);
		
		// Imported from the v5.validate package, outside v5exptomdxexp.
		transformation = new ValidateMemberDetailFilters();
		transformations.add(transformation);
		
		// AssociateProjectedPropertiesAndSets is an unimported same-package class.
		transformation = new AssociateProjectedPropertiesAndSets();
		transformations.add(transformation);
		
		// Three same-package rules split by context: set, value expression and boolean expression.
		// The class names use the spelling Innaccessible as it stands.
		transformation = new ConvertV5InnaccessibleMemberInAbstractV5SetContext();
		transformations.add(transformation);
		transformation = new ConvertV5InnaccessibleMemberInAbstractV5ValueExpression();
		transformations.add(transformation);
		transformation = new ConvertV5InnaccessibleMemberInAbstractV5BooleanExpression();
		transformations.add(transformation);
		// Both this rule and the one after it come from the v5.normalization package.
		transformation = new CreateEmptyRowDecoForEmptyHeaderFooter();
	    transformations.add(transformation);
	    
	    transformation = new RemoveV5ValueSetWithNoDataItemRefAndEmptyV5HeaderBodyFooter();
	    transformations.add(transformation);
		
	    // RemoveDataItemsDerivedFromAncestorValueset resolves to this package and is the last add
	    // in the method, so a rule appended here goes after it.
	    transformation = new  RemoveDataItemsDerivedFromAncestorValueset();
		transformations.add(transformation);
	}
}

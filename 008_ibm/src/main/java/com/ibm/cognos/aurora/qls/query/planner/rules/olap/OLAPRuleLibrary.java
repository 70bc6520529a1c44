/*
 * Registers the OLAP planner's rules and names its local passes. The pass constants 0 to 6 are
 * what rules put in their own mPassNumbers. The constructor gives the base class the starting pass
 * and the top local pass, then names some passes. buildTransformationLibrary appends one instance
 * of each rule, in a fixed order, to the inherited transformations list.
 */
package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRuleLibrary;

public class OLAPRuleLibrary extends AbstractRuleLibrary {
	
	/**
	 * Rules shown here use these values: RemoveRedundantSortByAttribute, ReorderSetActions and
	 * ReorderAxisActions use OPTIMIZE_AND_PREP, ProjectMembersForMDXBaseLevelOrHierarchy uses
	 * CONVERT_TO_AST, and ReplaceSetSpecWithMDXNodes uses CONVERT_SET_ACTIONS.
	 */
	public static final int OPTIMIZE_AND_PREP = 0;
	public static final int EVALUATE_EXPRESSIONS = 1;
	public static final int CONVERT_TO_AST = 2;
	public static final int CONVERT_AXIS_ACTIONS = 3;
	public static final int CONVERT_SET_ACTIONS = 4;
	public static final int FINALIZE_AST = 5;	
	public static final int CLEAN_UP = 6;
	/**
	 * Equals CLEAN_UP, the largest pass constant, and is passed to the base constructor as the
	 * upper pass bound.
	 */
	public static final int HIGHEST_PASS_NUMBER = 6;
	/**
	 * Create the library and name the local passes.
	 * 
	 */
	public OLAPRuleLibrary(int startingPassNumber) {
		super(startingPassNumber, HIGHEST_PASS_NUMBER);
		// Only four of the seven passes are named; EVALUATE_EXPRESSIONS, CONVERT_AXIS_ACTIONS and
		// CONVERT_SET_ACTIONS get no name here.
		assignPassName(OPTIMIZE_AND_PREP, "Optimize the query spec before planning the OLAP query.");
		assignPassName(CONVERT_TO_AST, "Convert Query Specification to MDX AST.");
		assignPassName(FINALIZE_AST, "Convert remaining QuerySpec anchor nodes to MDX AST.");
		assignPassName(CLEAN_UP, "Clean up and remove remaining query spec nodes.");
	}

	@Override
	/**
	 * NOTE: The order of the transformations is important in some cases!
	 * 
	 */
	protected void buildTransformationLibrary() {
		AbstractRule transformation;
		// Convert the query specification into the appropriate QueryNode representation
		transformation = new ConvertViewToMDXQuery();
        transformations.add(transformation);
		transformation = new ConvertAxisToMDXEdge();
        transformations.add(transformation);
		transformation = new ConvertSelectionSpecToMDXSet();
        transformations.add(transformation);
		transformation = new ConvertCategoryToMDXLevel();
        transformations.add(transformation);
		transformation = new ConvertMetricToMDXMeasure();
        transformations.add(transformation);
		transformation = new ConvertMemberToMDXMember();
        transformations.add(transformation);
		// Wraps each MDX base level or hierarchy node in a new MDX members node and flags it as
		// projected. Nodes carrying SUPPRESS_MEMBERS_PROJECTION are skipped, as set by
		// buildMDXCurrentMemberExpr for currentMember expressions.
		transformation = new ProjectMembersForMDXBaseLevelOrHierarchy();
        transformations.add(transformation);
		// When a set specification holds more than one selection specification, these are moved
		// under a new crossjoin node placed where the first one was. The set specification is then
		// extracted so its children take its place.
		transformation = new ReplaceSetSpecWithMDXNodes();
        transformations.add(transformation);
		transformation = new EvaluateDrills();
        transformations.add(transformation);
		transformation = new ConvertSelectAllToMDXHierarchy();
        transformations.add(transformation);
		transformation = new ConvertSelectDefaultValueToMDXDefaultMember();
		transformations.add(transformation);
		transformation = new ConvertValuesToMDXMembers();
		transformations.add(transformation);
		transformation = new ConvertNodeSelectionsToMDXLevels();
        transformations.add(transformation);
		transformation = new ConvertAttributeSelectionToMDXLevel();
        transformations.add(transformation);
		transformation = new ConvertSortByAttributeToOrderFunction();
        transformations.add(transformation);
		// Detaches a sort-by-attribute action whose next sibling is another sort by attribute or a
		// TopCount/BottomCount set function. It checks against the original child array, so
		// actions [sortA, sortB, topCount] end as [topCount].
		transformation = new RemoveRedundantSortByAttribute();
        transformations.add(transformation);
		transformation = new ConvertTopBottomToMDXTopBottomFunction();
        transformations.add(transformation);
		transformation = new ConvertHeadTailToMDXHeadTailFunction();
        transformations.add(transformation);
		transformation = new ConvertSetFunctionToPeriodsToDateMDXFunction();
        transformations.add(transformation);
		transformation = new ConvertSetFunctionToLastPeriodsMDXFunction();
        transformations.add(transformation);
		transformation = new ConvertSortByDataToOrderMDXFunction();
        transformations.add(transformation);
		transformation = new ConvertLiteralNodeToMDXNumericConstant();
        transformations.add(transformation);
		transformation = new ConvertOperatorToMDXOperator();
        transformations.add(transformation);
		transformation = new ConvertFilterOnRangeToFilterMDXFunction();
        transformations.add(transformation);
		transformation = new ConvertFilterByDataTopBottomCalculation();
        transformations.add(transformation);
		transformation = new ConvertMetricReferenceInExpressionToMeasure();
        transformations.add(transformation);
		transformation = new ConvertContextInExpressionToMeasure();
        transformations.add(transformation);
		// Adds a SELECTION_ACTION_ALL child to any OLAP selection specification that has no
		// children. It is registered for pass 0, which is OPTIMIZE_AND_PREP.
		transformation = new InsertSelectAllSelectionAction();
        transformations.add(transformation);		
		transformation = new ConvertCalculationToMDXCalculatedMember();
        transformations.add(transformation);
		transformation = new ConvertSelectionActionSortByDataToOrderMDXFunction();
        transformations.add(transformation);
		transformation = new ConvertSortByHierarchyOrderToMDXHierarchize();
        transformations.add(transformation);
        transformation = new ConvertExpandToDepthToLevelsSelection();
        transformations.add(transformation);
        transformation = new EvaluateExpandCollapseMembers();
        transformations.add(transformation);
        transformation = new ConvertMembersByDepthToLevelsFunction();
		transformations.add(transformation);
        // Moves every ISetAction child to the end of its set specification and keeps their
        // relative order, so [actionA, selection, actionB] becomes [selection, actionA, actionB].
        // A property flag stops a second run on the same node.
        transformation = new ReorderSetActions();
		transformations.add(transformation);
        // Does the same for IAxisAction children of an axis specification, using its own flag.
        transformation = new ReorderAxisActions();
		transformations.add(transformation);
        transformation = new ValidateSuppressTuples();
		transformations.add(transformation);
        transformation = new AddDefaultMeasureToContext();
		transformations.add(transformation);
        transformation = new ConvertExpandMembersToDepthToMDXDescendants();
        transformations.add(transformation);
        transformation = new ConvertAxisAggregateOptionToCalculatedMember();
        transformations.add(transformation);
	}
}

package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXDescendants;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionExpandMembersToDepth;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionSpecification;

public class ConvertExpandMembersToDepthToMDXDescendants extends OLAPQueryRule
{

	public ConvertExpandMembersToDepthToMDXDescendants()
	{
		super();
		// name of the rule
		mName = "Convert ExpandMembersToDepth to MDX Descendants function.";
		// pass in which the rule is to execute
		mPassNumbers = new int[] { 2 };
		// node types for this rule firing
		mTypes = new int[] { QueryNodeTypeEnum.EXPAND_MEMBERS_TO_DEPTH };
		// top down rule
		mMode = AbstractRule.Mode.TOP_DOWN;
	}

	/**
	 * Executes the node firing condition for this rule. Overwrites the execution
	 * of general condition checks with execution of specific tests for this particular rule.
	 * 
	 * @param node -> node firing against
	 * @param environment -> holds context information
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		if (!hasOLAPDataSource(node))
		{
			traceNodeCondition(false, "Node is not associated with an OLAP data source.", trace);
			return false;
		}
		
		traceNodeCondition(true, "Member selection needs to be converted to a BaseMeasure.", trace);
		return true;
	}
	
	public void apply(IXQEQueryNode node, PlanningEnvironment environment)
	{
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		SelectionSpecification selection = (SelectionSpecification)node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
		IHierarchy hierarchy = selection.getHierarchy();
		
		SelectionActionExpandMembersToDepth expandToDepth = (SelectionActionExpandMembersToDepth)node; 
		int depth = expandToDepth.getDepth();
		// Valid depths run from 0 to the level count minus one; with 4 levels, depths 0 to 3 are
		// accepted.
		if (depth < 0 || depth >= hierarchy.getLevels().size())
			throw new QLSRuntimeException(QLSMessageKeys.QSP_InvalidHierarchyDepth, Integer.valueOf(depth).toString(), hierarchy.getCaption());
		
		MDXDescendants descendantsFunction = (MDXDescendants) nodeFactory.createNode(QueryNodeTypeEnum.MDX_DESCENDANTS);
		// The current selection becomes the first argument of Descendants, and the levels
		// expression is added after it as the second.
		wrapCurrentSelection(node, descendantsFunction, nodeFactory);
		descendantsFunction.addChild(createLevelsFunction(nodeFactory, hierarchy, depth));
		// Flag 5 sets the range of the Descendants call, and the before-flag keeps members above
		// the target level in the result.
		descendantsFunction.setRangeFlag(MDXDescendants.SELF_AND_BEFORE);
		descendantsFunction.setWithMembersInBeforeFlag(true);
	}
	
	// Create a levels function for the hierarchy at the given depth
	private IXQEQueryNode createLevelsFunction(XQENodeFactory nodeFactory, IHierarchy hierarchy, int depth) {
		MDXNumericConstant constantNode = (MDXNumericConstant) nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT);
		constantNode.setConstantValue(depth);
		
		// Generate a levels function including the depth
		IXQEQueryNode levels = nodeFactory.createNode(QueryNodeTypeEnum.MDX_LEVELS);
		BaseHierarchy baseHierarchy = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY);
		baseHierarchy.setHierarchyUniqueName(hierarchy.getUniqueName());
		// The hierarchy node is marked so that its members are projected.
		baseHierarchy.setPropertyValue("membersProjected", Boolean.TRUE);
		levels.addChild(baseHierarchy);
		levels.addChild(constantNode);
		
		return levels;
	}
}

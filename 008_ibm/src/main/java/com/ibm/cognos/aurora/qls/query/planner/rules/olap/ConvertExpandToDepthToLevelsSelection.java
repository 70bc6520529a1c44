package com.ibm.cognos.aurora.qls.query.planner.rules.olap;

import com.ibm.cognos.aurora.api.model.IHierarchy;
import com.ibm.cognos.aurora.api.query.queryspec.ISelectionSpecification;
import com.ibm.cognos.aurora.core.expert.ast.IXQEQueryNode;
import com.ibm.cognos.aurora.core.expert.ast.XQENodeFactory;
import com.ibm.cognos.aurora.core.expert.inference.PlanningEnvironment;
import com.ibm.cognos.aurora.core.expert.rules.AbstractRule;
import com.ibm.norbevia.aurora.qls.query.planner.QueryNodeTypeEnum;
import com.norbevia.xqe.trace.XQETrace;
import com.ibm.cognos.aurora.qls.exception.QLSMessageKeys;
import com.ibm.cognos.aurora.qls.exception.QLSRuntimeException;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.BaseHierarchy;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXLevels;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXMembers;
import com.ibm.cognos.aurora.qls.query.planner.ast.olap.MDXNumericConstant;
import com.ibm.cognos.aurora.qls.query.queryspec.SelectionActionExpandToDepth;

public class ConvertExpandToDepthToLevelsSelection extends OLAPQueryRule
{
	/* Internal property set on the generated hierarchy nodes to assist the compiler
	 * in how the members are projected.
	 */
	private static final String SUPPRESS_MEMBERS_PROJECTION = "suppressMembersProjection";

	public ConvertExpandToDepthToLevelsSelection()
	{
		super();
		// name of the rule
		mName = "Convert ExpandToDepth to levels selection.";
		// pass in which the rule is to execute
		mPassNumbers = new int[] { 2 };
		// node types for this rule firing
		mTypes = new int[] { QueryNodeTypeEnum.EXPAND_TO_DEPTH };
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
		IXQEQueryNode parent = node.getParent();
		XQENodeFactory nodeFactory = environment.getNodeFactory();
		
		ISelectionSpecification selection = (ISelectionSpecification)node.getAncestorOfType(QueryNodeTypeEnum.SELECTIONSPEC);
		IHierarchy hierarchy = selection.getHierarchy();
		
		SelectionActionExpandToDepth expandToDepth = (SelectionActionExpandToDepth)node; 
		int depth = expandToDepth.getDepth();
		// The same bound applies as for ExpandMembersToDepth: depth must address an existing level
		// of the hierarchy.
		if (depth < 0 || depth >= hierarchy.getLevels().size())
			throw new QLSRuntimeException(QLSMessageKeys.QSP_InvalidHierarchyDepth, Integer.valueOf(depth).toString(), hierarchy.getCaption());
		
		//delete all other original selection actions in this selection since they will be replaced by this hierarchize function
		removeAllChildNodesBefore(parent, parent.getPositionOfChild(node));
		
		IXQEQueryNode hierarchize = nodeFactory.createNode(QueryNodeTypeEnum.MDX_HIERARCHIZE);
		IXQEQueryNode aSet = nodeFactory.createNode(QueryNodeTypeEnum.MDX_SET);
		hierarchize.addChild(aSet);
		// One members set is built per level from 0 up to depth inclusive, so depth 2 yields three
		// sets for levels 0, 1 and 2.
		for (int i = 0; i <= depth; i++) {
			MDXMembers mdxMembersNode = (MDXMembers) nodeFactory.createNode(QueryNodeTypeEnum.MDX_MEMBERS, node);
			MDXLevels mdxLevelsNode = (MDXLevels) nodeFactory.createNode(QueryNodeTypeEnum.MDX_LEVELS, mdxMembersNode);
			mdxMembersNode.addChild(mdxLevelsNode);
			BaseHierarchy baseHierNode = (BaseHierarchy) nodeFactory.createNode(QueryNodeTypeEnum.MDX_BASE_HIERARCHY, mdxLevelsNode);
			baseHierNode.setHierarchyUniqueName(hierarchy.getUniqueName());
			// Members projection is suppressed on these hierarchy nodes, which only locate the
			// levels.
			baseHierNode.setPropertyValue(SUPPRESS_MEMBERS_PROJECTION, Boolean.TRUE);
			MDXNumericConstant depthConstNode = (MDXNumericConstant) nodeFactory.createNode(QueryNodeTypeEnum.MDX_NUMERIC_CONSTANT, mdxLevelsNode);
			depthConstNode.setConstantValue(i);
			mdxLevelsNode.addChild(baseHierNode);
			mdxLevelsNode.addChild(depthConstNode);
			aSet.addChild(mdxMembersNode);
		}
		// Hierarchize restores hierarchical order over the union of the per-level member sets.
		node.exchange(hierarchize);
		
		
	}
}

package com.norbevia.xqe.transformation.olap.projection;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXReportSummaryExpr;
import com.norbevia.xqe.ast.olap.MDXAscendants;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberDefinition;
import com.norbevia.xqe.ast.olap.MDXCalculatedMemberReference;
import com.norbevia.xqe.ast.olap.MDXDescendants;
import com.norbevia.xqe.ast.olap.MDXEdge;
import com.norbevia.xqe.ast.olap.MDXHierarchize;
import com.norbevia.xqe.ast.olap.MDXMembers;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.List;

/**
 * 
 * Replaces an MDXMembers expression applied to a level with a set built
 * around the current member of the projected hierarchy (ascendants and/or
 * descendants), so that the expression depends on the context in which it
 * is evaluated.
 * 
 * input:
 * 
 * [Time].[Time].[Year].MEMBERS
 * 
 */
public final class  MakeNestedGroupedMDXMemberOnHierarchyContextDependent 
				extends Transformation 
{

	public MakeNestedGroupedMDXMemberOnHierarchyContextDependent() 
	{
		mName = "Make Nested Grouped MDXMembers On Hierarchy Expressions Context Dependent.";
		mPassNumbers = new int[]{20}; 
		mTypes = new int[]{OLAPNodeTypeEnum.MDX_MEMBERS};
	}
	
	@Override
	public void apply(IXQEQueryNode targetNode, PlanningEnvironment env)
	{
	
		IXQENodeFactory nodeFactory = env.getNodeFactory();
		MDXHierInfo mdxMembersHierInfo = ((MDXMembers)targetNode).getHierarchyInfo();
		IHierarchy hierarchy = mdxMembersHierInfo.getProjectedHierarchy(0);
		MDXQuery mdxQuery = (MDXQuery)targetNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// Relies on passesNodeCondition having found a non-null context node for this same node.
		AbstractMDXNode nodeToFindContextFrom = getNodeToCheckContextFrom((MDXMembers)targetNode, mdxQuery);
		
		MDXLevelInfo contextLevelInfo = nodeToFindContextFrom.getContextLevelInfo();
		// With no projected level in context only the hierarchy itself is in context, so the set
		// combines the hierarchized ascendants and the descendants of the current member.
		if (contextLevelInfo.getNumProjectedLevels(hierarchy) == 0)
		{
			// there is only hierarchy normalization in context
			MDXAscendants mdxAscendants = MDXBuilder.buildMDXAscendantsExpr(nodeFactory, 
				MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy));
			MDXHierarchize mdxHierarchize = MDXBuilder.buildMDXHierarchizeExpr(nodeFactory, mdxAscendants);
			// The flag on each built node and on the enclosing set marks them as already processed
			// for removing invalid tuples from nested sets.
			mdxAscendants.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");

			MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(
						nodeFactory, 
						MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy),
						0,
						2);
			mdxDescendants.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");

			// set our flag 
			AbstractMDXNode[] children = new AbstractMDXNode[]{(AbstractMDXNode) mdxHierarchize, (AbstractMDXNode) mdxDescendants};
			IXQEQueryNode mdxSet = MDXBuilder.buildMDXSetExpr(nodeFactory, children);
			mdxSet.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
			
			// The replacement is swapped into the parent in place of the original MDXMembers node.
			targetNode.getParent().exchangeChildNode(targetNode, mdxSet, false);
		}
		else
		{
			int contextHighestLevelIndex = contextLevelInfo.getHighestProjectedLevel(hierarchy).getIndex();
			int contextLowestLevelIndex = contextLevelInfo.getLowestProjectedLevel(hierarchy).getIndex();
			
			createContextDependentSet(nodeFactory, targetNode, hierarchy, contextHighestLevelIndex, contextLowestLevelIndex, true);
		}
	}

	/**
	 * Builds a set that depends on the current member of the hierarchy, chosen by the range of
	 * context levels, where 0 is the top level.
	 */
	protected IXQEQueryNode createContextDependentSet(
								IXQENodeFactory nodeFactory,
								IXQEQueryNode targetNode,
								IHierarchy hierarchy, 
								int contextHighestLevelIndex, 
								int contextLowestLevelIndex,
								boolean bReplaceNode)
	{

		// Context only at level 0 needs just the descendants of the current member, with no
		// ascendants.
		if (contextHighestLevelIndex == contextLowestLevelIndex && contextHighestLevelIndex == 0)
		{
			MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(
					nodeFactory, 
					MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy),
					0,
					4);
			mdxDescendants.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
			if ( bReplaceNode )
				targetNode.getParent().exchangeChildNode(targetNode, mdxDescendants, false);
			return mdxDescendants;
		}
		else if (contextHighestLevelIndex == contextLowestLevelIndex && contextHighestLevelIndex == hierarchy.getLevelCount() - 1)
		{
			MDXAscendants mdxAscendants = MDXBuilder.buildMDXAscendantsExpr(
					nodeFactory, 
					MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy));
			MDXHierarchize mdxHierarchize = MDXBuilder.buildMDXHierarchizeExpr(nodeFactory, mdxAscendants);
			mdxAscendants.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
			if ( bReplaceNode )
			targetNode.getParent().exchangeChildNode(targetNode, mdxHierarchize, false);
			return mdxHierarchize;
		}
		else
		{
			MDXAscendants mdxAscendants = MDXBuilder.buildMDXAscendantsExpr(
					nodeFactory, 
					MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy));
			mdxAscendants.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
			MDXHierarchize mdxHierarchize = MDXBuilder.buildMDXHierarchizeExpr(nodeFactory, mdxAscendants);

			MDXDescendants mdxDescendants = MDXBuilder.buildMDXDescendantsExpr(
					nodeFactory, 
					MDXBuilder.buildMDXCurrentMemberExpr(nodeFactory, hierarchy),
					0,
					2);
			mdxDescendants.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
			
			// set our flag 
			AbstractMDXNode[] children = new AbstractMDXNode[]{(AbstractMDXNode) mdxHierarchize, (AbstractMDXNode) mdxDescendants};
			IXQEQueryNode mdxSet = MDXBuilder.buildMDXSetExpr(nodeFactory, children);
			mdxSet.setPropertyValue("RemoveInvalidTuplesFromNestedSetExpression", "applied");
			
			if ( bReplaceNode )
				targetNode.getParent().exchangeChildNode(targetNode, mdxSet, false);
			return mdxSet;
		}
	}
	
	/**
	 * For a calculated member reference treated as a report summary, and only when the starting
	 * node lies inside its definition, the hierarchy comes from the starting node instead of the
	 * reference.
	 */
	protected static IHierarchy getHierarchyForReportSummary(IXQEQueryNode nodeToCheck, AbstractMDXNode node)
	{
		if ( nodeToCheck.getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE )
		{
			MDXCalculatedMemberReference ref = (MDXCalculatedMemberReference)nodeToCheck;
			MDXCalculatedMemberDefinition def = ref.getDefinition();
			Boolean asReportSummay = (Boolean)def.getPropertyValue("treatedAsReportSummary");
			if ( asReportSummay != null && (asReportSummay.equals(true)))
			{
				// is the node we started at inside the definition of the calculated member reference?
				if ( node.isAncestor(def) )
				{
					MDXHierInfo  hierInfo = node.getHierarchyInfo();
					return hierInfo.getProjectedHierarchy(0);		
				}
			}
		}
		
		MDXHierInfo mdxMembersHierInfo = ((AbstractMDXNode)nodeToCheck).getHierarchyInfo();
		return mdxMembersHierInfo.getProjectedHierarchy(0);		
	}
	
	/**
	 * Returns the node whose context decides the hierarchy, or null when no context can be relied
	 * on; references may be followed recursively through calculated members.
	 */
	protected static AbstractMDXNode getNodeToCheckContextFrom(AbstractMDXNode node, MDXQuery mdxQuery)
	{
		// this node has context information that includes the hierarchy projected by the MDXMembers node
		// if calculated members get passed then we need to ensure that they are context independent.
		MDXHierInfo hierInfo = node.getHierarchyInfo();
		if (hierInfo.getNumProjectedHierarchies() == 0)
		{
			return null;
		}	
		MDXLevelInfo levelInfo = null;
		IHierarchy hierarchy = hierInfo.getProjectedHierarchy(0);
		// FYI we cannot use a grouped MDXMembers expression as the ReportSummary expresion does not perform a
		// context independent operation or within a calculated member attached to an MDXEdge (i.e. axis or filter)			
		
		CogMDXReportSummaryExpr reportSummary = (CogMDXReportSummaryExpr)node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_REPORTSUMMARYEXPR);
		// Inside a report summary only the node itself or the summary can provide context;
		// anything else gives null.
		if (reportSummary != null)
		{
			levelInfo = node.getContextLevelInfo(reportSummary);
			if (levelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
			{
				return node;
			}
			else if (reportSummary.getHierarchy() == hierarchy)
			{
				return reportSummary;
			}
			return null;
		}
		
		MDXCalculatedMemberDefinition calcDef = (MDXCalculatedMemberDefinition)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_CALC_MEMBER_DEFINITION);
		if (calcDef != null)
		{
			levelInfo = node.getContextLevelInfo(calcDef);
			Boolean bFoundReportSummary = null;
			if (levelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
			{
				return node;
			}
			else if ( !calcDef.getHierarchy().equals(hierarchy) )
			{
				// this is OK if this is coming from a report summary being treated as a calculatedNumber
				// if its not a report summary then fail
				bFoundReportSummary = (Boolean)calcDef.getPropertyValue("treatedAsReportSummary");
				if ( bFoundReportSummary == null || bFoundReportSummary.equals(false))
					return null;
			}
			List<IXQEQueryNode>references = mdxQuery.getCalcMemberRefForDefinition(calcDef);
			// A definition referenced more or less than once has no single context to follow.
			if ( references.size() != 1 )
				return null;
			MDXCalculatedMemberReference calcRef = (MDXCalculatedMemberReference)references.get(0);
			MDXEdge edge = (MDXEdge)calcRef.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
			if ( bFoundReportSummary != null && bFoundReportSummary.equals(true))
				return calcRef;		// we have a report summary in a calc member - good enough
			// A reference inside an edge must be a projected descendant of the edge's top set,
			// otherwise its context is not usable.
			if ( edge != null && !((AbstractMDXSet)edge.getChild(0)).isProjectedDescendant(calcRef) )
			{
				return null;	// not set aside as a calc member and not at the top level of the predicate - bad.
			}
			// Recursion continues from the reference, which may itself sit inside another
			// calculated member or report summary.
			return getNodeToCheckContextFrom((AbstractMDXNode)references.get(0), mdxQuery);
		}
		MDXEdge mdxEdge = (MDXEdge)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_EDGE);
		if (mdxEdge != null)
			return node;
		return null;	
	}
	
	/**
	 * This function tests whether the given node has information about the type 
	 * of expressions (i.e. 'context') that occur 
	 * above this node within the same statement (i.e. domain).
	 * @param node the target node to be tested.
	 * @param env the environment within which the operation is being performed.
	 * @return boolean indicating whether the transformation condition is satisfied.
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace trace = env.getTrace();
	
		if(((MDXMembers)node).isFlaggedContextIndependent())
		{
			traceNodeCondition(false,
					"The MDXMembers node is flagged as context independent.", trace);
			return false;
		}
		
		if(!(((MDXMembers)node).validateChildCategories()))
		{
			traceNodeCondition(false,
					"The operands of the MDXMembers node are invalid.", trace);
			return false;
		}
		
		if (!((MDXMembers)node).getChild(0).isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_HIERARCHY))
		{
			traceNodeCondition(false,
					"The MDXMembers expression is not applied to a level.", trace);
			return false;
		}

		// need to insure that the MDXMembers expression has context information that 
		// includes the hierarchy projected by the MDXMembers node.  
		IXQEQueryNode cogMDXNest = node.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_NEST);
		// Any nesting ancestor rejects the node; this check is separate from the context hierarchy
		// check below.
		if (cogMDXNest != null)
		{
			traceNodeCondition(false,
					"The MDXMembers expression is not part of a grouped expression.", trace);
			return false;			
		}
					
		MDXQuery mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		if (mdxQuery == null)
		{
			traceQueryCondition(false,
					"The target MDXMembers node is not a descendant of an MDXQuery node.", trace);		
			return false;
		}
		
		IXQEQueryNode nodeToCheck = getNodeToCheckContextFrom((MDXMembers)node,mdxQuery);
		
		if ( nodeToCheck == null)
		{
			return false;
		}

		IHierarchy hierarchy = getHierarchyForReportSummary(nodeToCheck, (AbstractMDXNode)node);
		MDXHierInfo contextHierInfo = ((AbstractMDXNode)nodeToCheck).getContextHierarchyInfo();
			
		if (!contextHierInfo.projectsHierarchy(hierarchy) )
		{
			traceNodeCondition(false,
			"The target MDXMembers expression does not have context information that includes the hierarchy projected by the MDXMembers expression.", trace);
			return false;
		}
		MDXLevelInfo contextLevelInfo =  ((AbstractMDXNode)nodeToCheck).getContextLevelInfo();
		// Levels without members are dropped before counting, so a context holding only such
		// levels is treated as having no projected level.
		contextLevelInfo.removeNoMemberLevels(hierarchy);
		if (contextLevelInfo.getNumProjectedLevels(hierarchy) == 0)
		{
			// there is only hierarchy normalization in context
			traceNodeCondition(false,
			"there is only hierarchy normalization in context fro this hierarchy.", trace);
			return false;
		}
		
		traceNodeCondition(true,
			"The target MDXMembers expression is a descendant of a CogMDXGroup node for which the context information includes the hierarchy projected by the MDXMembers expression.", trace);
		
		return true;
	}
}

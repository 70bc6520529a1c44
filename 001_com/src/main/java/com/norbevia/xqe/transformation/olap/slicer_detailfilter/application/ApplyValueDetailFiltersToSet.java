package com.norbevia.xqe.transformation.olap.slicer_detailfilter.application;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.XQENodeFactory;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.MDXComparisonOperator;
import com.norbevia.xqe.ast.olap.MDXCount;
import com.norbevia.xqe.ast.olap.MDXCrossjoin;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.TNodeApplyMDFOnSingleHierarchyToSet;
import com.norbevia.xqe.ast.olap.TNodeApplyVDFToSet;
import com.norbevia.xqe.ast.olap.TNodeMDFOnSingleHierarchy;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.ast.olap.util.MDXLevelInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.metadata.ILevel;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.util.MDXBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Transformation that applies the value detail filters listed on a TNodeApplyVDFToSet node to its
 * target set, by wrapping that set in a filter.
 */
public final class ApplyValueDetailFiltersToSet extends Transformation
{
	public ApplyValueDetailFiltersToSet()
	{
		mName = "Apply Value Detail Filter To Set.";
		mPassNumbers = new int[] { 18 };
		mTypes = new int[] { OLAPNodeTypeEnum.TNODE_APPLY_VDF_TO_SET };
	}
	
	@Override
	public void apply(IXQEQueryNode invocationNode, PlanningEnvironment context)
	{
		IXQENodeFactory factory = context.getNodeFactory();
		
		// The enclosing query node supplies the projected level information used to decide whether
		// a context set is needed.
		MDXQuery mdxQuery = (MDXQuery)invocationNode.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		
		// Must run before the filter is inserted: this call also empties the node's detail filter
		// id list, so passesNodeCondition rejects the node on any later pass.
		AbstractMDXBooleanExpression condition = combineVDFConditions(factory, mdxQuery, (TNodeApplyVDFToSet)invocationNode);
		
		AbstractMDXSet virtualCubeSet = constructVirtualCubeSet(factory, mdxQuery, (TNodeApplyVDFToSet) invocationNode, condition);
		
		IXQEQueryNode mdxFilter = factory.createNode(OLAPNodeTypeEnum.MDX_FILTER);
		// The filter node takes the target set's place in the tree, so the set becomes the
		// filter's first child and the condition is added after it.
		invocationNode.getChild(0).insertParent(mdxFilter);
		
		// With no context set, the combined condition is tested directly against each member of
		// the target set.
		if(virtualCubeSet == null)
		{
			mdxFilter.addChild(condition);
		}
		else
		{
			// Otherwise a member is kept when the count of tuples in the context set that pass the
			// condition is greater than 0. The filter of the context set is built after the
			// comparison so that it ends up inside the count.
			MDXCount mdxCount = (MDXCount)factory.createNode(OLAPNodeTypeEnum.MDX_COUNT);
			MDXComparisonOperator gtExpr = MDXBuilder
					.buildMDXComparisonExpr(factory,
							3, mdxCount,
							MDXBuilder.buildMDXNumericConstant(factory, 0));
			mdxFilter.addChild(gtExpr);
			
			// The filter variable is reused here for the inner filter, which is nested under the
			// count and not under the outer filter.
			mdxFilter = MDXBuilder.buildMDXFilterExpr(factory, virtualCubeSet, condition);
			mdxCount.addChild(mdxFilter);
		}	
	}
	
	/**
	 * Takes all of the conditions from the detail filters we have to apply to
	 * the target set and combines them into a single condition.
	 * 
	 * @param factory
	 *            The node factory to use.
	 * @param mdxQuery
	 *            The query node.
	 * @param tNode
	 *            The target node which contains the detail filter information
	 *            about the target set.
	 * 
	 * @return The combined condition for all of the detail filters which need
	 *         to be applied to the target set.
	 */
	private AbstractMDXBooleanExpression combineVDFConditions(
			IXQENodeFactory factory, MDXQuery mdxQuery,
			TNodeApplyVDFToSet tNode)
	{	
		AbstractMDXBooleanExpression result = null;
		
		List<Integer> dFIds = tNode.getDetailFilterIds();
		
		// The conditions are left-nested in list order, so ids [a, b, c] give And(And(a, b), c). A
		// single id gives that condition with no And, and an empty list returns null.
		for(Iterator<Integer> it = dFIds.iterator(); it.hasNext();)
		{
			Integer dfId = it.next();
			IXQEQueryNode tNodeMeasureDetailFilter = factory.getNodeIndex().getNodeByID(dfId);	
			IXQEQueryNode condition = tNodeMeasureDetailFilter.getChild(0);
			// Every referenced detail filter must hold a boolean expression as its first child.
			// Anything else is an internal error.
			if(!condition.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_BOOLEAN_EXPRESSION))
			{
				condition.throwInternalError("Invalid TNodeValueDetailFilter condition.");
			}
			
			if(result == null)
			{
				// Deep copies are used so that the original detail filter nodes stay in place in
				// the tree.
				result = (AbstractMDXBooleanExpression)factory.deepCopyNode(condition);
			}
			else
			{
				MDXAnd andExpr = (MDXAnd)factory.createNode(OLAPNodeTypeEnum.MDX_AND);
				andExpr.addChild(result);
				andExpr.addChild(factory.deepCopyNode(condition));
				result = andExpr;
			}		
		}	
		// Clearing the ids marks them as applied, so a later pass sees the list as empty.
		dFIds.clear();
		return result;
	}
	
	
	/**
	 * Builds the crossjoin of per-hierarchy member sets over which the condition is evaluated. It
	 * returns null when no projected hierarchy needs one.
	 */
	private AbstractMDXSet constructVirtualCubeSet(IXQENodeFactory factory, MDXQuery mdxQuery, TNodeApplyVDFToSet tNode, AbstractMDXBooleanExpression condition)
	{	
		AbstractMDXSet result = null;
		
		MDXLevelInfo queryProjLevelInfo = mdxQuery.getLevelInfo();
		List<IHierarchy> queryProjHiers = queryProjLevelInfo.getHierarchyInfo().getProjectedHierarchies();
		
		AbstractMDXSet targetSet = (AbstractMDXSet)tNode.getChild(0);
		MDXLevelInfo setLevelInfo = targetSet.getLevelInfo();
	
		Map<IHierarchy, AbstractMDXSet> hierSetMap = new HashMap<IHierarchy, AbstractMDXSet>();
		
		for (Iterator<IHierarchy> it = queryProjHiers.iterator(); it.hasNext();) 
		{
			IHierarchy hierarchy = it.next();
			
			// The measures dimension, and hierarchies that the condition does not depend on, add
			// no context.
			if(hierarchy.getDimension().isMeasuresDimension() || 
					!condition.isContextDependent(hierarchy))
			{
				continue;
			}
			
			ILevel lowestRefLevel = queryProjLevelInfo.getLowestProjectedLevel(hierarchy);
			
			if(setLevelInfo.getHierarchyInfo().projectsHierarchy(hierarchy))
			{		
				//if the set is complex and is the top node of a unbalanced composite
				//then the hier projected is by the un-balanced composite, in this case
				//we should use the level from un-balanced composite top node
				//as it is probably a lower level than the query
				if(tNode.getParent().getChildrenOfType(OLAPNodeTypeEnum.TNODE_UNB_COMPENSATION).length != 0)
				{
					AbstractMDXSet unbalancedCompTopNode = (AbstractMDXSet)tNode.getChild(0);
					MDXLevelInfo unbalancedCompTopLevelInfo = unbalancedCompTopNode.getLevelInfo();

					IHierarchy unbalancedCopTopHierarchy = unbalancedCompTopNode.getHierarchyInfo().getProjectedHierarchy(0);

					if(unbalancedCopTopHierarchy.equals(hierarchy))
						lowestRefLevel = unbalancedCompTopLevelInfo.getLowestProjectedLevel(hierarchy);
				}

				// A context set is needed only when the target set starts above the query's lowest
				// level, where a smaller index means a higher level. In that case the current
				// member is expanded down to that level.
				if(setLevelInfo.getHighestProjectedLevel(hierarchy).getIndex() < lowestRefLevel.getIndex())
				{
					AbstractMDXSet mdxDescendants = MDXBuilder.createLeafDescendantsOfCurrentMemberToLevel(factory, mdxQuery, lowestRefLevel);
					mdxDescendants = applyApplicableMDFs(factory, mdxQuery, mdxDescendants);
					hierSetMap.put(hierarchy, mdxDescendants);
				}					
			}
			else
			{
				// The list of levels runs from the root down to and including the lowest projected
				// level. For example, a lowest level at index 2 gives levels 0, 1 and 2.
				List<ILevel> currMemLevels = hierarchy.getLevels().subList(0, lowestRefLevel.getIndex() + 1);
				MDXLevelInfo levelInfo = new MDXLevelInfo();
				levelInfo.addProjectedLevels(currMemLevels);
				AbstractMDXSet memberSet = MDXBuilder.generateLeafMembersToLowestProjectedLevel(factory, mdxQuery, hierarchy, levelInfo);
				memberSet = applyApplicableMDFs(factory, mdxQuery, memberSet);
				hierSetMap.put(hierarchy, memberSet);
			}		
		}	
		
		Set<IHierarchy> hierSet = hierSetMap.keySet();
		
		// HashMap iteration order sets the order of the crossjoin operands, and that order is not
		// fixed.
		for(Iterator<IHierarchy> it = hierSet.iterator(); it.hasNext(); )
		{
			AbstractMDXSet set = hierSetMap.get(it.next());
			
			if(result == null)
			{
				result = set;
			}
			else
			{
				MDXCrossjoin mdxCrossjoin = (MDXCrossjoin)factory.createNode(OLAPNodeTypeEnum.MDX_CROSSJOIN);
				mdxCrossjoin.addChild(result);
				mdxCrossjoin.addChild(set);
				result = mdxCrossjoin;
			}
			
		}
		
		return result;	
	}
	
	/**
	 * Checks to see if we need to apply member detail filters for the target
	 * hierarchy. If we need to we will replace the target set node in the tree
	 * with a TNodeApplyMDFOnSingleHierarchyToSet node which contains the target
	 * set node. This will apply all of the applicable member detail filters to
	 * the target set.
	 * 
	 * @param factory
	 *            The node factory to use.
	 * @param mdxQuery
	 *            The query node.
	 * @param targetSet
	 *            The target set which has been combined with other sets using a
	 *            Cross Join.
	 * 
	 * @return Either the target set without wrapping it into a new node, or the
	 *         target set wrapped into a new node.
	 */
	protected static AbstractMDXSet applyApplicableMDFs(
			IXQENodeFactory factory, MDXQuery mdxQuery, AbstractMDXSet targetSet)
	{
		// Only the first projected hierarchy of the target set is used to match member detail
		// filters.
		IHierarchy hierarchy = targetSet.getHierarchyInfo().getProjectedHierarchy(0);
		
		IXQEQueryNode[] tNodes = mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_MDF_ON_SINGLE_HIERARCHY, false);
		
		List<TNodeMDFOnSingleHierarchy> applicableMDFs = new ArrayList<TNodeMDFOnSingleHierarchy>();
		
		for(int i = 0; i < tNodes.length; i++)
		{
			// A member detail filter applies when its first grandchild set projects the same
			// hierarchy.
			MDXHierInfo mdfHierInfo = ((AbstractMDXSet)tNodes[i].getChild(0).getChild(0)).getHierarchyInfo();
			
			if(mdfHierInfo.projectsHierarchy(hierarchy))
			{
				applicableMDFs.add((TNodeMDFOnSingleHierarchy)tNodes[i]);
			}
		}
		
		if(applicableMDFs.size() == 0)
		{
			return targetSet;
		}
		
		TNodeApplyMDFOnSingleHierarchyToSet result 
		   = (TNodeApplyMDFOnSingleHierarchyToSet)factory.createNode(OLAPNodeTypeEnum.TNODE_APPLY_MDF_ON_SINGLE_HIERARCHY_TO_SET);
		
		// Insert the node above the set we are applying the member detail
		// filters to.
		if(targetSet.getParent() != null)
		{
			targetSet.insertParent(result);
		}
		else
		{
			result.addChild(targetSet);
		}		
		
		for(Iterator<TNodeMDFOnSingleHierarchy> it = applicableMDFs.iterator(); it.hasNext(); )
		{
			result.addDetailFilterId(it.next().getId());
		}
		
		return result;
	}
	
	/**
	 * Check to see if we can apply the value detail filters to the target set.
	 * We can do it when:
	 * 
	 * 1) The detail filter ids list has a size > 0.
	 * 2) The target node has a child which is an AbstractMDXSet instance.
	 * 3) All of the TNodeValueDetailFilter nodes have been distributed 
	 *
	 * @return true if we can optimize the invocationNode, false otherwise
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode invocationNode,
			PlanningEnvironment context)
	{
		XQENodeFactory factory = context.getNodeFactory();
		
		XQETrace trace = context.getTrace();
		   
		List<Integer> detailFilterIds 
			= ((TNodeApplyVDFToSet) invocationNode).getDetailFilterIds();
		if(detailFilterIds.size() == 0)
		{
	        traceNodeCondition(false, "The TNodeApplyVDFToSet node has no remaining detail filter ids.", trace);
	        return false;
		}
		   
		IXQEQueryNode targetSet = invocationNode.getChild(0);
		
		if(!targetSet.isOfCategory(OLAPNodeTypeEnum.ABSTRACT_MDX_SET))
		{
			traceNodeCondition(false, "The target node is not an AbstractMDXSet instance.",
				         trace);
		     return false;
		}
			      
		IXQEQueryNode mdxQuery = invocationNode
		               .getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		      
		IXQEQueryNode[] tNodeVDFs 
			= mdxQuery.getDescendantsOfType(OLAPNodeTypeEnum.TNODE_VALUE_DETAIL_FILTER, false);
		
		for(int i = 0; i < tNodeVDFs.length; i++)
		{
			// The reference is compared by identity, so only Boolean.TRUE counts as distributed.
			// Null or a different Boolean instance blocks this node.
			if(tNodeVDFs[i].getPropertyValue("DistributeVDFToPreMDXFilteringSets") != Boolean.TRUE)
			{
				traceNodeCondition(false, "There are TNodeValueDetailFilter nodes "
						+ "that have not yet been distributed to all parts of the query.", trace);
				return false;
			}
		}
		
		for(Iterator<Integer> it = detailFilterIds.iterator(); it.hasNext();)
		{
			Integer dfId = it.next();
			IXQEQueryNode tNodeValueDetailFilter = factory.getNodeIndex().getNodeByID(dfId);	
			// Every id must resolve to a node inside this query. Otherwise an internal error is
			// raised on the detail filter, or on this node when the id does not resolve.
			if(tNodeValueDetailFilter == null || !tNodeValueDetailFilter.isAncestor(mdxQuery))
			{
				(tNodeValueDetailFilter == null ? invocationNode : tNodeValueDetailFilter)
						.throwInternalError("Invalid TNodeValueDetailFilter node id.");
			}
		}
		
		traceNodeCondition(true, "The TNodeApplyVDFToSet node has the ids for the detail filters "
				   + "that need to be applied to the target set, and all TNodeValueDetailFilter nodes"
				   + " have been distributed to the sets in the query.", trace);
		return true;
	}
}

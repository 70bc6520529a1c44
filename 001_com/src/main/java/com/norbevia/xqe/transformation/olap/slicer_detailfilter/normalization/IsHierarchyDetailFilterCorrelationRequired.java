package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.exception.XQEMessageKeys;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.ResponseMessage;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.olap.normalization.OrderCogMDXNestNodesByHierarchyAndLevel;

/**
 * Determine whether any correlation is required for a hierarchy detail filter
 * and record the correlated hierarchy (or none) on the CogMDXIn node.
 */
public final class IsHierarchyDetailFilterCorrelationRequired extends Transformation
{

	/**
	 * Return codes of allProjectHierPropertyOrMembers; apply only tests them for equality.
	 */
	public static final int HIERARCHY_NOT_PROJ	= -1;

	public static final int PROJ_ONLY_HIERARCHY_MEMBER_OR_PROP 	= 0;

	public static final int PROJ_OTHER_THAN_HIERARCHY_MEMBER_OR_PROP = 1;

	public IsHierarchyDetailFilterCorrelationRequired()
    {
		mName	= "Determines whether hierarchy detailFilter correlation is " +
			"required.";
        mPassNumbers = new int[]{ 7 };
        // CogMDXIn
        mTypes = new int[]{ OLAPNodeTypeEnum.COGMDX_IN };
	}

	/**
	 * Stores the correlated hierarchy on the CogMDXIn. Null means no correlation is needed; any
	 * other value is the hierarchy to correlate. Once a value is stored, passesNodeCondition no
	 * longer fires for this node.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		CogMDXIn				cogMDXIn;
		AbstractMDXSet			abstractMDXSet;
		IXQEQueryNode			firstChildCondition;
		IXQEQueryNode[]			projExpressions;
		IHierarchy				fadlHierarchy;
		boolean					scalar;
		boolean					isCogMDXProperty;
		boolean					isMembersFunctionLHSFADLCondition;
		MDXQuery				mdxQuery;
		int						filteredMemberProjStatus;

		cogMDXIn = ((CogMDXIn)node);

		//
		// Retrieve the hierarchy associated with the FADL.
		//

		// Setup the default information for the condition on the detail filter.
		firstChildCondition = cogMDXIn.getChild(0);
		// CogMDXProperty
		isCogMDXProperty = cogMDXIn.getChild(0).getType() ==
			OLAPNodeTypeEnum.COGMDX_PROPERTIES;
		// For a property filter the set operand is the property's second child; that set decides
		// both the hierarchy and whether the left-hand side is a plain members function.
		if( isCogMDXProperty )
			firstChildCondition = cogMDXIn.getChild(0).getChild(1);

		// MDXMembers of a BaseHierarchy
		isMembersFunctionLHSFADLCondition =
			firstChildCondition.getType() == OLAPNodeTypeEnum.MDX_MEMBERS
			&& firstChildCondition.getChild(0).getType() ==
				OLAPNodeTypeEnum.MDX_BASE_HIERARCHY;

		// Retrieve the hierarchy information for the first operand of the FADL
		// condition.
		abstractMDXSet = ((AbstractMDXSet)firstChildCondition);

		// Get the hierarchy associated with the FADL.
		fadlHierarchy = abstractMDXSet.getHierarchyInfo().
			getProjectedHierarchy(0);

		// If the condition is not based on the members of a hierarchy, then
		// we always need to correlate.
		if( !isMembersFunctionLHSFADLCondition )
		{
			// Anything other than MDXMembers over a BaseHierarchy is always correlated, without
			// checking what is projected.
			cogMDXIn.addCorrelatedHierarchy(fadlHierarchy);
			return;
		}

		// Check if any expressions have been projected of the hierarchy.
		// Look only within the MDXQuery node to find the nest and group
	 	// nodes.
	 	mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// Only nest (1027) and group (1026) nodes inside this MDXQuery are examined for
		// projections of the hierarchy.
		projExpressions = mdxQuery.getDescendantsOfTypes(
			new int[]{ OLAPNodeTypeEnum.COGMDX_GROUP, OLAPNodeTypeEnum.COGMDX_NEST }, false );

		// Are all the projected hierarchy properties or members projected from
		// the FADL hierarchy?
		filteredMemberProjStatus = allProjectHierPropertyOrMembers(projExpressions,
			fadlHierarchy, mdxQuery);
		// scalar is true for both projected outcomes, so the first branch must test
		// PROJ_OTHER_THAN_HIERARCHY_MEMBER_OR_PROP before scalar is checked.
		scalar = (filteredMemberProjStatus != HIERARCHY_NOT_PROJ);
		if( filteredMemberProjStatus == PROJ_OTHER_THAN_HIERARCHY_MEMBER_OR_PROP )
		{
			// If we have something projected other than a hierarchy member or
			// hierarchy property then we add the hierarchy as a correlated
			// hierarchy.
			cogMDXIn.addCorrelatedHierarchy( fadlHierarchy );
		}
		else if( scalar )
		{
			// Only members or properties of the hierarchy are projected, so
			// correlation is avoided altogether.
			cogMDXIn.addCorrelatedHierarchy( null );
			// Records a planning message naming the hierarchy whose filter was left uncorrelated.
			env.getResponseMessageFolder().appendPlanningResponseMessage(
			new ResponseMessage(
			1,
			ResponseMessage.ResponseMessageType.TYPE_PLAN_STAT_INT,
			XQEMessageKeys.WRN_doNotCorrelateHDF,
			fadlHierarchy.toString()));
		}
		else
		{
			// If we are here then nothing is projected from the hierarchy, so
			// we must correlate.
			cogMDXIn.addCorrelatedHierarchy( fadlHierarchy );
		}
	}

	/**
	 * Fires once per CogMDXIn under a detail filter. A null correlated-hierarchy list marks a node
	 * that has not been handled yet, so apply must always store a value or this would repeat.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace	trace;
		CogMDXIn	cogMDXIn;
		IXQEQueryNode	ancestorCogMDXDetailFilter;

		// Retrieve the trace utility object.
		trace = env.getTrace();

		cogMDXIn = ((CogMDXIn)node);

		// Check if the target node is within a detail filter.
		ancestorCogMDXDetailFilter =
			cogMDXIn.getAncestorOfType(OLAPNodeTypeEnum.COGMDX_DETAILFILTER);

		if( ancestorCogMDXDetailFilter == null )
		{
			traceNodeCondition(false,
				"The target node is not a descendant of a CogMDXDetailFilter " +
				"node.", trace);
			return false;
		}

		// Check if the decorator has been set.  If the decorator is not
		// set then we know we need to apply the transformation.
		if( cogMDXIn.getCorrelatedHierarchies() == null )
		{
			traceNodeCondition(true,
				"The transformation needs to be applied.", trace);
			return true;
		}

		traceNodeCondition(false,
			"The transformation has already been applied to this node.",
			trace);
		return false;
	}

	/**
	 * @return HIERARCHY_NOT_PROJ if the target hierarchy is not projected,
	 *			PROJ_OTHER_THAN_HIERARCHY_MEMBER_OR_PROP if something other than
	 *			its members or member properties is projected, otherwise
	 *			PROJ_ONLY_HIERARCHY_MEMBER_OR_PROP
	 */
	public static int allProjectHierPropertyOrMembers(
		IXQEQueryNode[] nestAndGroupList,
		IHierarchy targetHierarchy,
		MDXQuery mdxQuery)
	{
		AbstractMDXSet nodeMDXSet;
		boolean hierProj = false;

		// Each entry is cast to AbstractMDXSet, so callers must pass only set nodes.
		for(IXQEQueryNode node : nestAndGroupList) {
			nodeMDXSet = (AbstractMDXSet)node;

			if( OrderCogMDXNestNodesByHierarchyAndLevel.isProjected(nodeMDXSet) )
			{
				// The set is read from child 0 of the projected node; only sets that project the
				// target hierarchy and are projected descendants of the query count.
				nodeMDXSet = (AbstractMDXSet)nodeMDXSet.getChild(0);

				if( nodeMDXSet.getHierarchyInfo().projectsHierarchy(targetHierarchy) &&
					mdxQuery.isProjectedDescendant(nodeMDXSet) )
				{
					hierProj = true;

					// One wrapping layer of category 1058 or 1117 is peeled off before the shape
					// test.
					if( nodeMDXSet.isOfCategories(new int[] { OLAPNodeTypeEnum.MDX_ORDER, OLAPNodeTypeEnum.TNODE_SORT }) )
						nodeMDXSet = (AbstractMDXSet)nodeMDXSet.getChild(0);

					// An explicit set holding a single member property is
					// accepted.
					if ((nodeMDXSet.getType() == OLAPNodeTypeEnum.MDX_SET
					    && nodeMDXSet.getNumberChildren() == 1
					    && nodeMDXSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE))
					{
						// A projection that matches the hierarchy still sets hierProj before being
						// accepted.
						continue;
					}

					// If we have something projected other than the members
					// of the hierarchy then return immediately.
					if( !(nodeMDXSet.getType() == OLAPNodeTypeEnum.MDX_MEMBERS
						&& nodeMDXSet.getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY)
					)
 					{
						// One disallowed projection settles the result, so the loop does not need
						// to finish.
						return PROJ_OTHER_THAN_HIERARCHY_MEMBER_OR_PROP;
					}
				}
			}
		}
		// An empty list, or none matching the hierarchy, gives HIERARCHY_NOT_PROJ.
		return hierProj
			? IsHierarchyDetailFilterCorrelationRequired.PROJ_ONLY_HIERARCHY_MEMBER_OR_PROP
			: IsHierarchyDetailFilterCorrelationRequired.HIERARCHY_NOT_PROJ;
	}
}

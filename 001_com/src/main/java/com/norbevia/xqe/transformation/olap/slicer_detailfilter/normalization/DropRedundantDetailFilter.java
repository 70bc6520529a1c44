package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.BaseHierarchy;
import com.norbevia.xqe.ast.olap.BaseMember;
import com.norbevia.xqe.ast.olap.CogMDXDetailFilter;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXQuery;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

import java.util.HashSet;
import java.util.Set;

/**
 * Removes a detail filter of the form [Location].[Name] in {[a], [b], ...}
 * when another detail filter of the same query restricts the same hierarchy
 * to a single member that is contained in the target filter's member set.
 */
public class DropRedundantDetailFilter extends Transformation
{
	/**
	 * The transformation is registered only for pass 4 and only visits nodes of type 1010, so
	 * apply and passesNodeCondition always receive a CogMDXDetailFilter.
	 */
	public DropRedundantDetailFilter()
	{
		mName = "Drop Duplicate Detail Filter";
		mPassNumbers = new int[] { 4 };
		// CogMDXDetailFilter
		mTypes = new int[] { OLAPNodeTypeEnum.COGMDX_DETAILFILTER };
	}

	/**
	 * Remove the duplicate CogMDXDetailFilter from the AST.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		// Trivially, just detach the node from the AST.
		node.detach();
	}

	/**
	 * The target is dropped only when it is an IN over a base hierarchy with an explicit set of at
	 * least two distinct base members, and another unpushed detail filter on an equal hierarchy
	 * selects exactly one of those members. The single-member filter is kept, so the conjunction
	 * still restricts to that member.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node,
		PlanningEnvironment env)
    {
		XQETrace				trace;
		MDXQuery				mdxQuery;
		CogMDXDetailFilter		targetDetailFilter,
								currentDetailFilter;
		CogMDXIn				targetDetailFilterCondition,
								currentDetailFilterCondition;
		Set						targetDetailFilterMembers;
		IXQEQueryNode			cogMDXDetailFilters[];
		IHierarchy				targetDetailFilterHierarchy,
								currentDetailFilterHierarchy;
		String					currentDetailFilterMemberName;
		int						i;

        trace = env.getTrace();

        targetDetailFilter = (CogMDXDetailFilter)node;

        // Check if the detail filter has been pushed.
        if( targetDetailFilter.pushDetailFilterToRelationalProvider() )
        {
        	// Since the detail filter was pushed, it is not applicable for
        	// the transformation.
        	traceNodeCondition(false,
        		"Detail filter pushed to the relational query, not applicable.",
        		trace);
        	// A pushed filter is evaluated by the relational provider, so dropping it here would
        	// lose that restriction.
        	return false;
        }

        // Validate the types of the child nodes.
        if( !node.validateChildCategories() )
        {
			traceNodeCondition(false,
				"The child categories of the target CogMDXDetailFilter node are " +
				"invalid.", trace);
			return false;
        }

        // Retrieve the root MDXQuery node.
        mdxQuery = (MDXQuery)node.getAncestorOfType(OLAPNodeTypeEnum.MDX_QUERY);
		// A detail filter outside an MDXQuery breaks the AST invariant; throwInternalError is
		// expected not to return, so mdxQuery is not null below.
		if( mdxQuery == null )
			node.throwInternalError("Internal Error.");

		// Make sure the filter is in the form [Location].[Name] in
		// {[...]}.  The first child must be of type CogMDXIn.
		if( node.getChild(0).getType() != OLAPNodeTypeEnum.COGMDX_IN )
		{
			traceNodeCondition(false,
				"The first child of the filter is not a CogMDXIn expression.",
				trace);
			return false;
		}

		targetDetailFilterCondition = (CogMDXIn)node.getChild(0);

		// Make sure that the lhs filter is over a hierarchy (MDXMembers of a
		// BaseHierarchy).
		targetDetailFilterHierarchy = null;
		if( targetDetailFilterCondition.getChild(0).getType() ==
			OLAPNodeTypeEnum.MDX_MEMBERS &&
			targetDetailFilterCondition.getChild(0).getChild(0).getType() ==
			OLAPNodeTypeEnum.MDX_BASE_HIERARCHY )
		{
			// Only MDXMembers over a BaseHierarchy yields a hierarchy; any other left-hand side
			// leaves it null and the filter is rejected just below.
			targetDetailFilterHierarchy =
				((BaseHierarchy)targetDetailFilterCondition.getChild(0).
					getChild(0)).getHierarchy();
		}

		// The filter must be on a hierarchy.
		if( targetDetailFilterHierarchy == null )
		{
			traceNodeCondition(false,
				"The filter is not on a hierarchy", trace);
			return false;
		}

		// Members are compared by external name, so duplicates in the set count once.
		targetDetailFilterMembers = new HashSet();

		// Check the rhs of the in.  Record the member names.  They must be
		// base members.
		if( targetDetailFilterCondition.getChild(1).getType() !=
			OLAPNodeTypeEnum.MDX_SET )
		{
			traceNodeCondition(false,
				"The right-hand side of the filter is not an explicit member " +
				"set", trace);
			return false;
		}

		for( IXQEQueryNode member : targetDetailFilterCondition.getChild(1).getChildren() )
		{
			// BaseMember
			if( member.getType() != OLAPNodeTypeEnum.MDX_BASE_MEMBER )
			{
				traceNodeCondition(false,
					"The right-hand side of the filter contains something " +
					"other than BaseMembers", trace);
				return false;
			}

			targetDetailFilterMembers.add(((BaseMember)member).
				getExternalName());
		}

		// Two or more distinct names are required. A single-member filter is the kind that makes
		// others redundant; if two identical single-member filters each dropped the other, both
		// restrictions would be lost.
		if( targetDetailFilterMembers.size() < 2 )
		{
			traceNodeCondition(false,
				"The right-hand side of the filter only contains a single " +
				"member.", trace);
			return false;
		}

        // Get all the CogMDXDetailFilter nodes.
        cogMDXDetailFilters = mdxQuery.getDescendantsOfType(
            OLAPNodeTypeEnum.COGMDX_DETAILFILTER, false);

        // Look for another detail filter on the same hierarchy whose single
        // member is one of the target's members.
        for( i = 0; i < cogMDXDetailFilters.length; i++ )
        {
        	// Cast the node reference to the correct type.
            currentDetailFilter = ((CogMDXDetailFilter)cogMDXDetailFilters[i]);

            // If the current detail filter has been pushed then ignore it.
            if( currentDetailFilter.pushDetailFilterToRelationalProvider() )
            	continue;

            // Ignore the target detail filter.
			if( currentDetailFilter == node )
				continue;

            // Validate the types of the child nodes.
            if( !currentDetailFilter.validateChildCategories() )
            	continue;

            // The first child must be of type CogMDXIn.
            if( currentDetailFilter.getChild(0).getType() !=
                OLAPNodeTypeEnum.COGMDX_IN )
            	continue;

            // Candidate filters that fail any shape check are skipped rather than failing the
            // whole test, since only one matching filter is needed.
            currentDetailFilterCondition = (CogMDXIn)currentDetailFilter.getChild(0);

            // Make sure that the lhs filter is over a hierarchy.
            currentDetailFilterHierarchy = null;
            if( currentDetailFilterCondition.getChild(0).getType() ==
                OLAPNodeTypeEnum.MDX_MEMBERS &&
                currentDetailFilterCondition.getChild(0).getChild(0).getType() ==
                OLAPNodeTypeEnum.MDX_BASE_HIERARCHY )
            {
                currentDetailFilterHierarchy =
                    ((BaseHierarchy)currentDetailFilterCondition.getChild(0).
                        getChild(0)).getHierarchy();
            }

            // The filter must be on a hierarchy.
            if( currentDetailFilterHierarchy == null )
            	continue;

            // Check that the hierarchies are the same.
            if( !currentDetailFilterHierarchy.equals(targetDetailFilterHierarchy) )
            	continue;

            // Check that the rhs of the in contains a single BaseMember.
            currentDetailFilterMemberName = null;
            // Exactly one child is required, so getChild(0) is never evaluated on an empty set.
            if( currentDetailFilterCondition.getChild(1).getType() ==
                OLAPNodeTypeEnum.MDX_SET &&
                currentDetailFilterCondition.getChild(1).getNumberChildren() == 1 &&
                currentDetailFilterCondition.getChild(1).getChild(0).getType() ==
                OLAPNodeTypeEnum.MDX_BASE_MEMBER )
            {
                // Get the member name.
                currentDetailFilterMemberName = ((BaseMember)currentDetailFilterCondition.
                    getChild(1).getChild(0)).getExternalName();

                // Check if the member name matches a member of the target
                // detail filter.
                if( targetDetailFilterMembers.contains(currentDetailFilterMemberName) )
                {
					// If we are here then the detail filter must be removed.
					traceNodeCondition(true,
						"The CogMDXDetailFilter node is redundant.", trace);
					// The first match is enough; later filters are not examined.
					return true;
                }
            }
        }

		//
		// If we are here then we can not drop the detail filter from the AST.
		//

		traceNodeCondition(false,
			"The CogMDXDetailFilter node is not redundant.", trace);
		// Reached when no other filter on the same hierarchy selects a single member from the
		// target's set.
		return false;
    }
}

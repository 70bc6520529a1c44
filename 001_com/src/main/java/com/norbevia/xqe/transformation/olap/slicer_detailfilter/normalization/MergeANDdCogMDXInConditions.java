package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXAnd;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Merges an ANDd CogMDXIn condition with another one on the same hierarchy
 * into one IN predicate, combining sets.
 *
 */
public final class MergeANDdCogMDXInConditions
extends Transformation
{

	/**
	 * Runs in pass 7 on CogMDXIn nodes, alongside the OR variant and the correlation test.
	 */
	public MergeANDdCogMDXInConditions() {
		mName = "Merge ANDd CogMDXIn Conditions.";
        mPassNumbers = new int[]{ 7 };
        // CogMDXIn
        mTypes = new int[]{ OLAPNodeTypeEnum.COGMDX_IN };
	}

	/**
	 * Moves this node's right-hand set into another IN on the same hierarchy under the same
	 * MDXAnd, combined through a 1033 node whose logicalOperator is 1110. This node and its parent
	 * are then removed. The merge target must be found again here; it is not null only because
	 * passesNodeCondition already found one.
	 */
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{
		IXQENodeFactory	nf;
		MDXHierInfo	currentHierInfo;
		IHierarchy currentHierarchy;
		IXQEQueryNode	currentIntersectSet,
						currentDistinctExpression,
						currentMDXSetExpression;
		CogMDXIn targetDetailFilterCondition;
		// The right-hand set is detached before the search; the search reads only child 0, so the
		// result is unchanged.
		IXQEQueryNode	parent;

		nf = env.getNodeFactory();

		// Retrieve the hierarchy info and get the hierarchy.
		currentHierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
		currentHierarchy = currentHierInfo.
			getProjectedHierarchy(0);

        // Detach the rhs set of the target node.
		currentIntersectSet = node.detachChild( 1 );

        // Find a condition on the same hierarchy as this one.
        targetDetailFilterCondition =
            findMergeTargetForORdCogMDXInCondition( (CogMDXIn)node, currentHierarchy);

        // Create nodes to insert into the AST.
        currentDistinctExpression = nf.createNode( OLAPNodeTypeEnum.MDX_DISTINCT );
        currentDistinctExpression.setPropertyValue("logicalOperator",
        	OLAPNodeTypeEnum.MDX_AND);
        currentMDXSetExpression = nf.createNode( OLAPNodeTypeEnum.MDX_SET );

        //
        // Wrap the target's rhs set in the explicit set, then in the
        // distinct expression.
        //
        targetDetailFilterCondition.getChild(1).insertParent( currentMDXSetExpression );
        // Both inserts go onto child 1 in turn, so the final order is IN, then 1033, then 1039,
        // then the old set.
        targetDetailFilterCondition.getChild(1).insertParent( currentDistinctExpression );

        //
        // Add the detached set as a child of the explicit set too.
        //
       	currentMDXSetExpression.addChild( currentIntersectSet );

		//
		// Remove the merged condition: detach the target node, then
		// extract its parent.
		//
		parent = node.getParent();
		// After detaching, extract on the MDXAnd is relied on to put its remaining operand in its
		// place.
		node.detach();
		parent.extract();
	}

	/**
	 * Every CogMDXIn under the same detail filter must be normalized first, so the hierarchy read
	 * from child 0 is reliable for every operand that findMergeTarget compares.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace				trace;
		MDXHierInfo				currentHierInfo;
		IHierarchy 				currentHierarchy;
		IXQEQueryNode			ancestorCogMDXDetailFilter,
								targetDetailFilterCondition;
		CogMDXIn				targetDetailFilter;

        trace = env.getTrace();

		targetDetailFilter = (CogMDXIn)node;

		if( !targetDetailFilter.isNormalized() )
		{
			traceNodeCondition(false,
				"The target CogMDXIn node has has not yet been normalized by the " +
				"NormalizeCogMDXIn transformation.", trace);
			return false;
		}

		// MDXAnd
		if( node.getParent().getType() != OLAPNodeTypeEnum.MDX_AND )
		{
			traceNodeCondition(false,
				"The parent of the target CogMDXIn node is not an MDXAnd node.", trace);
			return false;
		}

        // Check if the target node is within a detail filter.
        ancestorCogMDXDetailFilter =
            node.getAncestorOfType( OLAPNodeTypeEnum.COGMDX_DETAILFILTER );

        if( ancestorCogMDXDetailFilter == null )
        {
        	traceNodeCondition(false,
        		"The CogMDXIn node is not a descendant of a CogMDXDetailFilter node.", trace);
        	return false;
        }

        // Verify that each CogMDXIn node condition in the detail filter node
        // has been normalized by the NormalizeCogMDXIn transformation.
        IXQEQueryNode[] cogMDXInNodes = ancestorCogMDXDetailFilter.
            getDescendantsOfType( OLAPNodeTypeEnum.COGMDX_IN, false );

        for( int i = 0; i < cogMDXInNodes.length; i++ )
        {
            if( !((CogMDXIn)cogMDXInNodes[i]).isNormalized() )
            {
                traceNodeCondition(false,
                    "The ancestor CogMDXDetailFilter node condition contains a " +
                    "CogMDXIn node that has not yet been normalized by the " +
                    "NormalizeCogMDXIn transformation.", trace);
                return false;
            }
        }

		if( !node.validateChildCategories() )
		{
			traceNodeCondition(false,
				"The child nodes of the target CogMDXIn node are invalid.", trace);
			return false;
		}

		// Validate that the first child is MDXMembers[BaseHierarchy]
		if( !(node.getChild(0).getType() == OLAPNodeTypeEnum.MDX_MEMBERS &&
			 node.getChild(0).getChild(0).getType() == OLAPNodeTypeEnum.MDX_BASE_HIERARCHY))
		{
		traceNodeCondition(false,
			"The first operand of the CogMDXIn node is not an MDXMembers " +
			"function on a base hierarchy.  NormalizeCogMDXIn must be " +
			"applied to the target CogMDXIn node before this" +
			"transformation can be applied.", trace);
		return false;
		}


		// Only projected hierarchy 0 is used; the target must project exactly one hierarchy, and
		// it must be the same instance.
		currentHierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
		currentHierarchy = currentHierInfo.
			getProjectedHierarchy(0);

		targetDetailFilterCondition =
			findMergeTargetForORdCogMDXInCondition( (CogMDXIn)node, currentHierarchy);

		if( targetDetailFilterCondition != null )
		{
			traceNodeCondition(true,
				"Located another CogMDXIn condition to merge the target node with " +
				"in the current AND condition chain.", trace);
			return true;
		}

		traceNodeCondition(false,
			"Unable to locate another CogMDXIn condition to merge the target " +
			"node with in the current AND condition chain.", trace);
		return false;
	}

	/**
	 * Returns the first other CogMDXIn among the associative operands of the parent MDXAnd whose
	 * single projected hierarchy is this one, compared by reference. Returns null when there is
	 * none.
	 */
	private CogMDXIn findMergeTargetForORdCogMDXInCondition(CogMDXIn cogMDXIn, IHierarchy hierarchy)
	{
		AbstractMDXBooleanExpression nodeBE;
		CogMDXIn targetCogMDXInNode;
		AbstractMDXBooleanExpression[] adjANDOperands;
		MDXAnd mdxAnd;
		MDXHierInfo targetHierInfo;

        //
        // First retrieve all the predicated nodes of the ANDd conjunction
        // chain.  We know we are a child of a MDXAnd from the case in
        // passesNodeCondition.
        //
        if( cogMDXIn.getParent().getType() != OLAPNodeTypeEnum.MDX_AND )
            cogMDXIn.getParent().throwInternalError(
                "Node is not of type MDXAnd.");

        // throwInternalError is expected not to return, so this cast holds.
        mdxAnd = ((MDXAnd)cogMDXIn.getParent());

        // Associative operands flatten nested MDXAnd chains, so a partner need not be a direct
        // sibling.
        adjANDOperands = mdxAnd.getAssociativeOperands(false);

        //
        // See if there is any CogMDXIn predicate that we can merge this with.
        //
		for( int i = 0; i < adjANDOperands.length; i++ )
		{
			nodeBE = adjANDOperands[i];

			if( (nodeBE != cogMDXIn) && nodeBE.getType() == OLAPNodeTypeEnum.COGMDX_IN )
			{
				targetHierInfo = ((AbstractMDXSet)nodeBE.getChild(0)).getHierarchyInfo();
				targetCogMDXInNode = (CogMDXIn)nodeBE;

				// We must project a single hierarchy and that hierarchy must be
				// equal to our hierarchy.
				if( targetHierInfo.getNumProjectedHierarchies() == 1 &&
					targetHierInfo.getProjectedHierarchy(0) == hierarchy )
				{
    	        	return targetCogMDXInNode;
        	    }
			}
		}
		return null;
	}
}

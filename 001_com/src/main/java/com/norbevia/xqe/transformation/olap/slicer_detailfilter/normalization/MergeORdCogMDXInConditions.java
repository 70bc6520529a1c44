package com.norbevia.xqe.transformation.olap.slicer_detailfilter.normalization;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.AbstractMDXBooleanExpression;
import com.norbevia.xqe.ast.olap.AbstractMDXSet;
import com.norbevia.xqe.ast.olap.CogMDXIn;
import com.norbevia.xqe.ast.olap.MDXOr;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.ast.olap.util.MDXHierInfo;
import com.norbevia.xqe.metadata.IHierarchy;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;
import com.norbevia.xqe.trace.XQETrace;

/**
 * Merges an ORd CogMDXIn condition with another one on the same hierarchy
 * into one IN predicate, combining sets.
 *
 */
public final class MergeORdCogMDXInConditions
extends Transformation
{

	/**
	 * Runs in pass 7 on CogMDXIn nodes, like the AND variant, but only under an MDXOr parent.
	 */
	public MergeORdCogMDXInConditions() {
		mName = "Merge ORd CogMDXIn Conditions.";
        mPassNumbers = new int[]{ 7 };
        // CogMDXIn
        mTypes = new int[]{ OLAPNodeTypeEnum.COGMDX_IN };
	}

	/**
	 * Moves this node's right-hand set into another IN on the same hierarchy under the same MDXOr,
	 * combined through a 1033 node whose logicalOperator is 1111. This node and its parent are
	 * then removed. The target is found again here; it is not null only because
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
        	OLAPNodeTypeEnum.MDX_OR);
        currentMDXSetExpression = nf.createNode( OLAPNodeTypeEnum.MDX_SET );

        //
        // Wrap the target's rhs set in the explicit set, then in the
        // distinct expression.
        //
        targetDetailFilterCondition.getChild(1).insertParent( currentMDXSetExpression );
        // Insert order matters: the 1039 node wraps the old set first and the 1033 node then wraps
        // the 1039, giving IN, then 1033, then 1039, then the old set.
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
		// extract on the MDXOr is relied on to splice in its remaining operand once this node is
		// gone.
		node.detach();
		parent.extract();
	}

	/**
	 * All CogMDXIn nodes in the enclosing detail filter must be normalized so that every child 0
	 * is MDXMembers over a base hierarchy before hierarchies are compared.
	 */
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		XQETrace				trace;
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

		// MDXOr
		if( node.getParent().getType() != OLAPNodeTypeEnum.MDX_OR )
		{
			traceNodeCondition(false,
				"The parent of the target CogMDXIn node is not an MDXOr node.", trace);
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

		// Hierarchy 0 of this node is matched by reference against a target that projects exactly
		// one hierarchy.
		MDXHierInfo currentHierInfo = ((AbstractMDXSet)node.getChild(0)).getHierarchyInfo();
		IHierarchy currentHierarchy = currentHierInfo.
			getProjectedHierarchy(0);

		targetDetailFilterCondition =
			findMergeTargetForORdCogMDXInCondition( (CogMDXIn)node, currentHierarchy);

		if( targetDetailFilterCondition != null )
		{
			traceNodeCondition(true,
				"Located another CogMDXIn condition to merge the target node with " +
				"in the current OR condition chain.", trace);
			return true;
		}

		traceNodeCondition(false,
			"Unable to locate another CogMDXIn condition to merge the target " +
			"node with in the current OR condition chain.", trace);
		return false;
	}

	/**
	 * Returns the first other CogMDXIn among the flattened MDXOr operands whose single projected
	 * hierarchy is this one, or null if there is none.
	 */
	private CogMDXIn findMergeTargetForORdCogMDXInCondition(CogMDXIn cogMDXIn, IHierarchy hierarchy)
	{
        //
        // First retrieve all the predicated nodes of the ORd disjunction
        // chain.  We know we are a child of a MDXOr from the case in
        // passesNodeCondition.
        //
        if( cogMDXIn.getParent().getType() != OLAPNodeTypeEnum.MDX_OR )
            cogMDXIn.getParent().throwInternalError(
                "Node is not of type MDXOr.");

        // Safe to cast, since the type check above throws otherwise.
        MDXOr mdxOr = ((MDXOr)cogMDXIn.getParent());

        AbstractMDXBooleanExpression[] adjOROperands =
        	mdxOr.getAssociativeOperands(false);

        //
        // See if there is any CogMDXIn predicate that we can merge this with.
        //
		for( int i = 0; i < adjOROperands.length; i++ )
		{
			AbstractMDXBooleanExpression nodeBE = adjOROperands[i];

			if( (nodeBE != cogMDXIn) && nodeBE.getType() == OLAPNodeTypeEnum.COGMDX_IN )
			{
				MDXHierInfo targetHierInfo = ((AbstractMDXSet)nodeBE.getChild(0)).getHierarchyInfo();
				CogMDXIn targetCogMDXInNode = (CogMDXIn)nodeBE;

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

/*
 * Adds an Ascendants node's argument member to a new set node and places that set above the
 * Ascendants node. apply then marks the node with the APPLIED property. passesNodeCondition
 * rejects any node that carries this mark, so each Ascendants node is wrapped at most once, even
 * though it still matches its type after the rewrite.
 */
package com.norbevia.xqe.transformation.olap.provider.essbase.direct;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;

/**
 * This transformation is wrapping ASCENDANTS into an MDXSET function together with
 * the argument member of ASCENDANTS.
 */
public class WrapAscendantsInSetIncludeSelf extends EssbaseDirectTransformation
{
	public static final String APPLIED = "isApplied";

	public WrapAscendantsInSetIncludeSelf()
	{
		mName		= "Wrap Ascendants Function into a Set Function.";
		mPassNumbers	= new int []{ 52 };
		mTypes		= new int []{ OLAPNodeTypeEnum.MDX_ASCENDANTS };
	}

	public void apply( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		IXQENodeFactory nodeFactory = planningEnvironment.getNodeFactory();

		IXQEQueryNode newNode = nodeFactory.createNode(OLAPNodeTypeEnum.MDX_SET);

		// Add argument member to the set
		IXQEQueryNode member = node.getChild(0);
		// The member is taken from child 0 of the Ascendants node, so that node must have at least
		// one child when apply runs.
		newNode.addChild(member);

		node.insertParent(newNode);

		// Without this marker, the wrapped node would still match MDX_ASCENDANTS and pass the node
		// condition on every later visit.
		node.setPropertyValue(APPLIED, Boolean.TRUE);
	}

	public boolean passesNodeCondition( IXQEQueryNode node, PlanningEnvironment planningEnvironment )
	{
		boolean	passed	= true;
		XQETrace	trace	= planningEnvironment.getTrace();

		if( !super.passesNodeCondition( node, planningEnvironment ) )
			return false;

		boolean applied = false;

		// A missing property counts as not applied, so a fresh node passes.
		Boolean p = (Boolean)node.getPropertyValue( APPLIED );
		if( p != null )
			applied = p;

		if( applied )
		{
			traceNodeCondition( passed, "The Ascendants function has already been resolved.", trace );
			passed = false;
		}
		else
			traceNodeCondition( passed, "The Ascendants function exists.", trace );

		return passed;
	}
}

package com.norbevia.xqe.transformation.olap.normalization;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.olap.OLAPNodeTypeEnum;
import com.norbevia.xqe.query.engine.PlanningEnvironment;
import com.norbevia.xqe.query.engine.Transformation;

/**
 * Seclude Calculations from Members in CogMDXGroup Nodes.
 * 
 * The transformation never passes its node condition and its apply does nothing.
 */

 public final class SecludeCalculationsFromMembersInCogMDXGroupNodes extends Transformation
 {
	/**
	 * Constructor
	 */
	public SecludeCalculationsFromMembersInCogMDXGroupNodes()
	{
		// This transformation is disabled: the node condition always fails, so the empty apply is
		// never reached.
		mName = "Seclude Calculations From CogMDXGroup Nodes.";
		mPassNumbers = new int[] {5};
		mTypes = new int[] {OLAPNodeTypeEnum.MDX_CALC_MEMBER_REFERENCE};
	}

	@Override
	public void apply(IXQEQueryNode node, PlanningEnvironment env)
	{ 

	}
	

	/**
	 * Check the conditions before transformation
	 * 
	 * @param node
	 * @param env
	 * @return always false
	 */
	@Override
	public boolean passesNodeCondition(IXQEQueryNode node, PlanningEnvironment env)
	{
		 return false;
	}
 }

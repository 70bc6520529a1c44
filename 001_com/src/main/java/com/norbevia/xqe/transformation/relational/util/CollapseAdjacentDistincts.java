/*
 * Removes a SQLDistinct node when its first child or its parent is also a SQLDistinct, because
 * applying distinct twice returns the same rows as applying it once. passesQueryCondition tests
 * adjacency in both directions, and apply extracts the matched node.
 */
package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * CollapseAdjacentDistincts transformation (RQE)
 * Condition : Two adjacent SQLDistinct nodes exist in the tree.
 * 
 * This transformation removes the matched SQLDistinct node.
 */
public final class CollapseAdjacentDistincts
	extends RQETransformation
{
	public CollapseAdjacentDistincts()
	{
		// The default constructor runs in pass 6.
		this(6);
	}

	public CollapseAdjacentDistincts(int passNumber)
	{
		mName = "Collapse adjacent SQLDistinct nodes.";
		mPassNumbers = new int[] {passNumber};
		mTypes = new int[] {SQLNodeTypeEnum.SQLDISTINCT};
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		node.extract();
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		boolean status = false;
		// Both directions are tested. For DISTINCT over DISTINCT over X, the outer node passes
		// through its child and the inner node through its parent. Whichever node is visited first
		// is removed, and the one left is no longer adjacent to another distinct.
		if (   (node.getChild(0).getType()     == SQLNodeTypeEnum.SQLDISTINCT)
		    || (node.getParent().getType() == SQLNodeTypeEnum.SQLDISTINCT))
			status = true;

		if (status)
			traceQueryCondition(status, "Distinct node is adjacent to another distinct node.", trace);
		else
			traceQueryCondition(status, "Distinct node is not adjacent to another distinct node.", trace);
		return status;
	}

}

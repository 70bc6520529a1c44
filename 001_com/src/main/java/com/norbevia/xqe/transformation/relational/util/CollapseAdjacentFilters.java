package com.norbevia.xqe.transformation.relational.util;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLLogical;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.ast.sql.SQLQueryBlock;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;

/**
 * CollapseAdjacentFilters transformation (RQE)
 * Condition : Two adjacent SQLFilter nodes exist in the tree.
 *             That is, the child of a SQLFilter node is also a SQLFilter node.
 * 
 * This transformation merges two SQLFilter nodes by merging their respective predicates into a single
 * logical-AND predicate.  The inner filter node is removed.
 */
public final class CollapseAdjacentFilters
	extends RQETransformation
{
	public CollapseAdjacentFilters()
	{
		// The no-argument form runs in pass 23.
		this(23);
	}

	public CollapseAdjacentFilters(int passNumber)
	{
		mName = "Collapse adjacent SQLFilter nodes.";
		mPassNumbers = new int[] {passNumber};
		mTypes = new int[] {SQLNodeTypeEnum.SQLFILTER};
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		IXQEQueryNode child = node.getChild(0);
		SQLLogical predicate = (SQLLogical)nodeFactory.createNode(SQLNodeTypeEnum.SQLLOGICAL);
		predicate.setSubType(SQLLogical.SubType.AND);
		// The outer predicate must be wrapped before the inner one is moved, so that the AND ends
		// up holding the outer predicate first and the inner one second.
		node.getChild(1).insertParent(predicate);	// Insert logical-AND predicate as new parent of outer predicate.
		child.getChild(1).move(predicate);			// Move inner predicate to be the second child of the new logical-AND.
		// Removing the inner filter joins its input to the outer filter, which now tests both
		// predicates.
		child.extract();
	}

	@Override
	public boolean passesQueryCondition(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		SQLQueryBlock qBlock = (SQLQueryBlock) node.getAncestorOfType(SQLNodeTypeEnum.SQLQUERYBLOCK);
		// Filters inside blocks of type 301014 or 301011 are not merged; outside any block they
		// are.
		boolean status =   ((qBlock == null)
						 || ((qBlock.getBlockType() != SQLNodeTypeEnum.SQLPRODUCT)
								 && (qBlock.getBlockType() != SQLNodeTypeEnum.SQLJOIN)))
						        && (node.getChild(0).getType()     == SQLNodeTypeEnum.SQLFILTER);
		if (status)
			traceQueryCondition(status, "Filter node is adjacent to another filter node.", trace);
		else
			traceQueryCondition(status, "Filter node is not adjacent to another filter node.", trace);
		return status;
	}

}

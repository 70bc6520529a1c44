/*
 * Flattens nested CROSS joins into a product node during a top-down pass whose number the caller
 * supplies. passesNodeCondition accepts a CROSS join whose parent is either a product or another
 * CROSS join. apply first replaces a join parent with a product node, then extracts the accepted
 * join node from the tree.
 */
package com.norbevia.xqe.transformation.v5.binding;

import com.norbevia.xqe.ast.IXQENodeFactory;
import com.norbevia.xqe.ast.IXQEQueryNode;
import com.norbevia.xqe.ast.sql.SQLJoin;
import com.norbevia.xqe.ast.sql.SQLNodeTypeEnum;
import com.norbevia.xqe.query.engine.IPlanningEnvironment;
import com.norbevia.xqe.trace.XQETrace;
import com.norbevia.xqe.transformation.relational.RQETransformation;
import com.norbevia.xqeqte.QTEAbstractTransformation;

/**
 * This relational query transformation replaces a SQLJoin of type CROSS by a
 * Product relational operator.
 */
public final class ExtractCrossJoinIntoProduct extends RQETransformation
{
	/**
	 * Constructor for ExtractCrossJoinIntoProduct.
	 * 
	 * @param passNumber
	 *            int
	 */
	public ExtractCrossJoinIntoProduct(int passNumber)
	{
		mName = "ExtractCrossJoinIntoProduct."; //$NON-NLS-1$
		mPassNumbers = new int[]
		{ passNumber };
		// Top-down mode visits an outer join before the joins nested inside it.
		mMode = QTEAbstractTransformation.Mode.TOP_DOWN;
		mTypes = new int[]
		{ SQLNodeTypeEnum.SQLJOIN };
	}

	@Override
	public void apply(IXQEQueryNode node, IPlanningEnvironment environment)
	{
		IXQENodeFactory nodeFactory = environment.getNodeFactory();
		// A join parent can only reach this point as a CROSS join, as passesNodeCondition
		// requires. Exchanging it for a product therefore keeps the cross-product meaning.
		if (node.getParent().getType() == SQLNodeTypeEnum.SQLJOIN)
		{
			IXQEQueryNode product = nodeFactory
					.createNode(SQLNodeTypeEnum.SQLPRODUCT);
			node.getParent().exchange(product, true);
		}

		// When the parent is already a product, only this step runs.
		node.extract();

	}

	@Override
	public boolean passesNodeCondition(IXQEQueryNode node,
			IPlanningEnvironment environment)
	{
		XQETrace trace = environment.getTrace();
		SQLJoin joinNode = (SQLJoin) node;
		boolean parentIsCrossProduct = false;
		// For example, in CROSS(CROSS(a,b),c) the inner join passes because its parent is a CROSS
		// join. An inner CROSS join under an INNER join fails, because that parent is neither a
		// product nor a CROSS join.
		if (node.getParent().getType() == SQLNodeTypeEnum.SQLJOIN && ((SQLJoin) node.getParent())
				.getJoinType() == SQLJoin.SubType.CROSS)
		{
			parentIsCrossProduct = true;
		}
		boolean status = joinNode.getJoinType() == SQLJoin.SubType.CROSS
				&& (node.getParent().getType() == SQLNodeTypeEnum.SQLPRODUCT || parentIsCrossProduct);

		if (status)
		{
			traceQueryCondition(true,
					"ExtractCrossJoinIntoProduct will be applied.", trace); //$NON-NLS-1$
		}
		else
		{
			traceQueryCondition(
					false,
					"ExtractCrossJoinIntoProduct is not applied", trace); //$NON-NLS-1$
		}

		return status;
	}

}
